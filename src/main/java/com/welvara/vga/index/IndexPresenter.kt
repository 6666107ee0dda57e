/*
 * Loads a level's didactic units from RemoteDataSource on the IO scheduler and reports the result
 * to the view on the main thread. Each getLevelIndex call adds its subscription to one
 * CompositeDisposable, and stop clears it so no callback reaches the view after that.
 */
package com.welvara.vga.index

import com.welvara.vga.model.DidacticUnit
import com.welvara.vga.model.RemoteDataSource
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class IndexPresenter (
    private var viewInterface: IndexContract.ViewInterface,
    private var remoteDataSource: RemoteDataSource
): IndexContract.PresenterInterface {

    private val compositeDisposable = CompositeDisposable()

    /**
     * A function, so each call builds a new source for the level it is given.
     */
    private val indexObservable: (String) -> Observable<List<DidacticUnit>> =
        { level -> remoteDataSource.getLevelIndex(level) }

    private fun getIndexObserver(): DisposableObserver<List<DidacticUnit>> {
        return object: DisposableObserver<List<DidacticUnit>>() {
            override fun onError(e: Throwable) {
                viewInterface.hideProgress()

                // A Throwable with no message is shown as the text "null".
                viewInterface.displayError(e.message.toString())
            }

            override fun onNext(didacticUnits: List<DidacticUnit>) {
                // Runs for each emitted list; a second emission dismisses the dialog again and
                // replaces the shown index.
                viewInterface.hideProgress()

                viewInterface.displayIndex(didacticUnits)
            }

            override fun onComplete() {}
        }
    }

    override fun getLevelIndex(level: String) {
        val disposable = indexObservable(level)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getIndexObserver())

        compositeDisposable.add(disposable)

        // Called after subscribing; results come through the main-thread scheduler, which posts
        // them, so hideProgress cannot run before this line.
        viewInterface.showProgress()
    }

    override fun stop() {
        // clear disposes the current subscriptions but keeps the container usable, so
        // getLevelIndex can still be called afterwards.
        compositeDisposable.clear()
    }
}
