/*
 * Sets out the calls between the didactic-unit screen and its presenter: loading pages, syncing
 * resources into a cache directory, checking readiness, progress, results and errors.
 */
package com.welvara.vga.didacticunit

import com.welvara.vga.model.Page
import java.io.File

class DidacticUnitContract {
    interface ViewInterface {
        fun openDidacticUnit(pages: List<Page>)
        fun showProgress()
        fun hideProgress()
        fun didacticUnitSynchronizationResult(success: Boolean)
        fun displayError(message: String)
    }

    interface PresenterInterface {
        fun loadDidacticUnit(level: String, didacticUnitNumber: Int)
        fun synchronizeResources(level: String, didacticUnitNumber: Int, cacheDirectory: File)
        /**
         * Here the unit number is passed as text, while the other methods take it as an Int.
         */
        fun didacticUnitReady(cacheDirectory: File, level: String, didacticUnit: String): Boolean
        fun stop()
    }
}
