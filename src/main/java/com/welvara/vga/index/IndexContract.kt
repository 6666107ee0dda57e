/*
 * Pairs the index screen's view callbacks with the presenter calls that load a level's units and
 * cancel that load.
 */
package com.welvara.vga.index

import com.welvara.vga.model.DidacticUnit

class IndexContract {
    interface ViewInterface {
        fun showProgress()
        fun hideProgress()
        fun displayError(message: String)
        fun displayIndex(index: List<DidacticUnit>)
    }

    interface PresenterInterface {
        fun getLevelIndex(level: String)
        fun stop()
    }
}
