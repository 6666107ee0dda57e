/*
 * Defines the MVP contract for registration. The view forwards the user's input to the presenter
 * through createAccount and ends the presenter's work through stop. The presenter reports back
 * only through the view methods, so neither side depends on the other's concrete class.
 */
package com.welvara.vga.registration

// MVP interface
class RegistrationContract {


    // -----------------------------------------------------------------------------------------
    // PRESENTER
    // -----------------------------------------------------------------------------------------
    interface PresenterInterface {


        // -------------------------------------------------------------------------------------
        // METHODS
        // -------------------------------------------------------------------------------------
        fun createAccount(email: String, password: String)
        /**
         * Cancels outstanding requests; the view calls it from onDestroy.
         */
        fun stop()
    }


    // -----------------------------------------------------------------------------------------
    // VIEW
    // -----------------------------------------------------------------------------------------
    interface ViewInterface {


        // -------------------------------------------------------------------------------------
        // METHODS
        // -------------------------------------------------------------------------------------
        fun showProgress()
        /**
         * Paired with showProgress; the presenter calls it on both success and error so the screen
         * becomes usable again.
         */
        fun hideProgress()
        /**
         * Called only when the account request reports true.
         */
        fun registeredSuccessfully()
        fun displayError(message: String)
    }
}
