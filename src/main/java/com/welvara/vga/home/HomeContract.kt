package com.welvara.vga.home

/**
 * Groups the home screen's view and presenter interfaces.
 */
class HomeContract {

    /**
     * Interface between the view and the presenter that outlines the operations the view can delegate to the presenter.
     */
    interface PresenterInterface {
        fun getCurrentUserEmail(): String
        fun cacheIndexes()
        fun logout()
        /**
         * Disposes pending work. HomeActivity calls it from onDestroy.
         */
        fun stop()
    }

    /**
     * Interface for communication between the home presenter and the view for delegating UI events to the view
     */
    interface ViewInterface {
        fun loggedOut()
        fun logoutFailed()
    }
}
