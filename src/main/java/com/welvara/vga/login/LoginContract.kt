/*
 * Pairs the login screen's callbacks with the presenter calls for logging in, sending a reset
 * email, checking an existing session and cancelling work.
 */
package com.welvara.vga.login

class LoginContract {
    interface ViewInterface {
        fun showProgress()
        fun hideProgress()
        fun loginSuccessfully()
        fun passwordResetEmailSendSuccessfully()
        fun displayError(message: String)
    }

    interface PresenterInterface {
        fun stop()
        fun stillAuthenticated(): Boolean
        fun login(email: String, password: String)
        fun sendPasswordResetEmail(email: String)
    }
}
