/*
 * Fetches the credits from RemoteDataSource on the IO scheduler and delivers them to the view on
 * the main thread. getCredits subscribes first and then shows progress. The observer hides
 * progress and then shows either the list or the error message. Every subscription goes into one
 * CompositeDisposable, so stop cancels all pending requests at once.
 */
package com.welvara.vga.credits

import com.welvara.vga.model.Credit
import com.welvara.vga.model.RemoteDataSource
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class CreditsPresenter(private var viewInterface: CreditsContract.ViewInterface,
                       private var remoteDataSource: RemoteDataSource) : CreditsContract.PresenterInterface {

    /**
     * clear() disposes the current subscriptions but leaves the container usable, so getCredits
     * still works after stop.
     */
    private val compositeDisposable = CompositeDisposable()

    override fun getCredits() {
        compositeDisposable.add(getCreditsObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(getCreditsObserver()))
        // Because results are observed on the main thread, a call made from that thread reaches
        // hideProgress only after this line has run.
        viewInterface.showProgress()
    }

    override fun stop() {
        compositeDisposable.clear()
    }

    private fun getCreditsObservable(): Observable<List<Credit>> {
        return remoteDataSource.getCredits()
    }

    private fun getCreditsObserver(): DisposableObserver<List<Credit>> {
        return object : DisposableObserver<List<Credit>>() {
            override fun onNext(credits: List<Credit>) {
                viewInterface.hideProgress()
                viewInterface.displayCredits(credits)
            }

            override fun onError(e: Throwable) {
                viewInterface.hideProgress()
                viewInterface.displayError(e.message.toString())
            }

            override fun onComplete() {
            }

        }
    }
}
