/*
 * Drives the login screen by turning the view's login and password-reset requests into remote
 * calls that run on the IO scheduler, with results reported back to the view on the main thread.
 * Each request shows progress and subscribes an observer that hides it on the first result or
 * error. The request also registers its subscription so stop() can cancel every pending one.
 */
package com.welvara.vga.login

import com.welvara.vga.model.RemoteDataSource
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class LoginPresenter(
        private var viewInterface: LoginContract.ViewInterface,
        private var remoteDataSource: RemoteDataSource
) : LoginContract.PresenterInterface {

    /**
     * Holds every in-flight subscription; stop() clears it, disposing them while leaving it usable
     * for later requests.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * A function rather than a value, so each call builds a fresh observable for the given
     * credentials.
     */
    private val loginObservable: (String, String) -> Observable<Boolean> = { email: String, password: String ->
        remoteDataSource.login(email, password)
    }

    private val sendPasswordResetEmailObservable: (String) -> Observable<Boolean> = { email: String ->
        remoteDataSource.sendPasswordResetEmail(email)
    }

    /**
     * Any result hides progress; only a true one reports success.
     */
    private fun getLoginObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onComplete() {}

            override fun onNext(authenticated: Boolean) {
                viewInterface.hideProgress()
                if (authenticated) {
                    viewInterface.loginSuccessfully()
                }
            }

            override fun onError(e: Throwable) {
                viewInterface.hideProgress()
                // A null message reaches the view as the literal text "null" through toString().
                viewInterface.displayError(e.message.toString())
            }
        }
    }

    /**
     * Mirrors the login observer: a false result only hides progress, while a true one reports the
     * email as sent.
     */
    private fun getSendPasswordResetEmailObserver(): DisposableObserver<Boolean> {
        return object : DisposableObserver<Boolean>() {
            override fun onComplete() {}

            override fun onNext(sent: Boolean) {
                viewInterface.hideProgress()
                if (sent) {
                    viewInterface.passwordResetEmailSendSuccessfully()
                }
            }

            override fun onError(e: Throwable) {
                viewInterface.hideProgress()
                viewInterface.displayError(e.message.toString())
            }
        }
    }

    override fun stillAuthenticated(): Boolean {
        return remoteDataSource.stillAuthenticated()
    }

    override fun login(email: String, password: String) {
        // Results are posted through the main-thread scheduler rather than delivered inline, so a
        // call made on the main thread shows progress before any result can hide it.
        val observer = loginObservable(email, password).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(getLoginObserver())
        compositeDisposable.add(observer)
        viewInterface.showProgress()
    }

    override fun sendPasswordResetEmail(email: String) {
        val observer = sendPasswordResetEmailObservable(email).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith(getSendPasswordResetEmailObserver())
        compositeDisposable.add(observer)
        viewInterface.showProgress()
    }

    override fun stop() {
        // clear() rather than dispose(), so pending results are dropped and requests made after
        // stop() still subscribe normally.
        compositeDisposable.clear()
    }
}
