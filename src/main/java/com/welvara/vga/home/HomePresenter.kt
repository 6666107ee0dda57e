/*
 * Runs the home screen's remote work as RxJava streams taken from RemoteDataSource. Each call
 * subscribes on the io scheduler, delivers on the main thread and adds its subscription to one
 * shared CompositeDisposable. Caching results and errors are dropped, while the logout result
 * becomes a loggedOut or logoutFailed call on the view. stop clears the composite, after which no
 * pending callbacks reach the view.
 */
package com.welvara.vga.home

import com.welvara.vga.model.RemoteDataSource
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class HomePresenter(private var viewInterface: HomeContract.ViewInterface, private var remoteDataSource: RemoteDataSource) :
    HomeContract.PresenterInterface {

    /**
     * clear, unlike dispose, leaves the composite usable, so cacheIndexes or logout called after
     * stop are still tracked and run.
     */
    private val compositeDisposable: CompositeDisposable = CompositeDisposable()

    private fun getCacheIndexesObservable(): Observable<Boolean> = remoteDataSource.cacheIndexes()

    /**
     * All three callbacks are empty, so caching failures are swallowed here and never reach the
     * view or RxJava's global error handler.
     */
    private fun getCacheIndexesObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onNext(result: Boolean) {
            }

            override fun onComplete() {
            }

            override fun onError(e: Throwable) {
            }
        }
    }

    /**
     * Returns an observable to logout from the service.
     * @return Observable<Boolean>
     */
    private fun getLogoutObservable(): Observable<Boolean> = remoteDataSource.logout()

    /**
     * Return an observer to handle the logout result.
     * @return DisposableObserver<Boolean>
     */
    private fun getLogoutObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onNext(result: Boolean) {
                // Every emitted value is acted on, so a stream that emitted more than once would
                // call the view more than once.
                if (result)
                    viewInterface.loggedOut()
                else
                    viewInterface.logoutFailed()
            }

            override fun onComplete() {
            }

            /**
             * An error counts as a failed logout.
             */
            override fun onError(e: Throwable) {
                viewInterface.logoutFailed()
            }
        }
    }

    override fun cacheIndexes() {
        getCacheIndexesObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getCacheIndexesObserver())
            .apply { compositeDisposable.add(this) }
    }

    /**
     * Return the email of the current user.
     * @return String
     */
    override fun getCurrentUserEmail(): String = remoteDataSource.getCurrentUserEmail()

    /**
     * Logout from the app.
     */
    override fun logout() {
        // The remote call runs on the io scheduler and the result comes back on the main thread,
        // where the observer may start an activity or show a toast.
        getLogoutObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeWith(getLogoutObserver())
            .apply { compositeDisposable.add(this) }
    }

    override fun stop() {
        compositeDisposable.clear()
    }
}
