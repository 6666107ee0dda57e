/*
 * Lists the calls between the credits screen and its presenter: showing results, progress and
 * errors, and loading or cancelling.
 */
package com.welvara.vga.credits

import com.welvara.vga.model.Credit

class CreditsContract {
    interface ViewInterface {
        fun displayCredits(credits: List<Credit>)
        fun showProgress()
        fun hideProgress()
        fun displayError(message: String)
    }

    interface PresenterInterface {
        fun getCredits()
        fun stop()
    }
}
