/*
 * Turns a create-account request into an RxJava stream and reports its outcome to the view. Each
 * createAccount call subscribes on the IO scheduler, observes on the Android main thread, and adds
 * the subscription to compositeDisposable so stop can cancel it. showProgress is called after
 * subscribing. Results are posted to the main thread queue, so hideProgress cannot run before
 * showProgress.
 */
package com.welvara.vga.registration

import com.welvara.vga.model.RemoteDataSource
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.observers.DisposableObserver
import io.reactivex.schedulers.Schedulers

class RegistrationPresenter(private var viewInterface: RegistrationContract.ViewInterface,
                            private var remoteDataSource: RemoteDataSource):
    RegistrationContract.PresenterInterface {


    // -----------------------------------------------------------------------------------------
    // PROPERTIES
    // -----------------------------------------------------------------------------------------
    private val compositeDisposable = CompositeDisposable()
    /**
     * Each call returns the data source's observable for that email and password pair, so every
     * request is a separate stream.
     */
    private val createAccountObservable: (String, String) -> Observable<Boolean> =
        { email, password -> remoteDataSource.createAccount(email, password) }

    /**
     * The getter builds a new observer on every access, so each createAccount call gets a fresh
     * one. This matters because a DisposableObserver can be subscribed only once.
     */
    private val createAccountObserver: DisposableObserver<Boolean>
        get() = object: DisposableObserver<Boolean>() {

            override fun onNext(value: Boolean) {
                // Any value hides the progress, so the screen can be used again; only true succeeds.
                viewInterface.hideProgress()
                if (value) {
                    viewInterface.registeredSuccessfully()
                }
            }

            override fun onError(e: Throwable) {
                viewInterface.hideProgress()
                // The toast text is the throwable's message.
                viewInterface.displayError(e.message.toString())
            }

            override fun onComplete() {}
        }





    // -----------------------------------------------------------------------------------------
    // METHODS
    // -----------------------------------------------------------------------------------------
    override fun createAccount(email: String, password: String) {

        // Create account
        compositeDisposable.add(

            createAccountObservable(email, password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(createAccountObserver)
        )

        // Show progress
        viewInterface.showProgress()
    }


    override fun stop() {
        // clear disposes every held subscription but leaves the container usable, so a later
        // createAccount can still add new ones.
        compositeDisposable.clear()
    }
}
