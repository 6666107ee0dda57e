/*
 * Walks through a didactic unit's pages, opening each one in PageActivity and moving between pages
 * based on the result it returns. onCreate reads the level and the zero-based unit number from the
 * intent and turns the number into a 1-based one. It then either syncs resources into cacheDir
 * first or loads the unit directly. The presenter passes the pages to openDidacticUnit, which
 * opens the page at pageNumber. Each PageActivity result moves pageNumber, and once it leaves the
 * range 0 to count-1 this activity closes. onStop cancels the presenter's work, and onRestart
 * starts it again if no pages have arrived.
 */
package com.welvara.vga.didacticunit

import android.app.Dialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.welvara.vga.R
import com.welvara.vga.extensions.levelColor
import com.welvara.vga.extensions.levelDarkColor
import com.welvara.vga.extensions.setProgressDialog
import com.welvara.vga.model.Page
import com.welvara.vga.model.RemoteDataSource
import com.welvara.vga.model.RemoteFileSource
import com.welvara.vga.page.PageActivity

class DidacticUnitActivity : AppCompatActivity(), DidacticUnitContract.ViewInterface {

    private lateinit var didacticUnitPresenter: DidacticUnitContract.PresenterInterface
    /**
     * Stays empty until openDidacticUnit runs; onRestart uses that to tell whether loading
     * finished.
     */
    private var pages: List<Page> = emptyList()
    /**
     * Index into pages of the page on screen; onActivityResult moves it.
     */
    private var pageNumber = 0
    /**
     * -1 marks a missing extra. After onCreate it holds the 1-based number sent to the presenter
     * and to PageActivity.
     */
    private var didacticUnitNumber = -1

    private lateinit var level: String
    private lateinit var dialog: Dialog

    companion object {
        /**
         * Matched in onActivityResult to pick out replies from PageActivity.
         */
        const val REQUEST_CODE = 1
        const val ARG_LEVEL = "level"
        const val ARG_DIDACTIC_UNIT_NUMBER = "didactic_unit_number"
        const val ARG_PAGE = "page"
        const val ARG_PAGE_NAVIGATION_DIRECTION = "page_navigation_direction"
        const val NAVIGATION_DIRECTION_FORWARD = "f"
        const val NAVIGATION_DIRECTION_BACKWARD = "b"
        /**
         * Sets pageNumber to -1, which is out of range, so this activity closes and the index is
         * shown.
         */
        const val NAVIGATION_TO_INDEX = "i"
        const val ARG_DIDACTIC_UNIT_REQUIRES_RESOURCES = "didactic_unit_requires_resources"
    }

    /**
     * Keeps the last direction received; openPage uses it to choose the slide.
     */
    private var navigationDirection = NAVIGATION_DIRECTION_FORWARD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_didactic_unit)

        // Get intent data
        level = intent.getStringExtra(ARG_LEVEL).toString()
        if (level == "") {
            // finish() only marks the activity to close, so onCreate goes on with the steps below.
            errorLoadingPage()
        }

        val defaultDidacticUnitNumber = -1
        didacticUnitNumber = intent.getIntExtra(ARG_DIDACTIC_UNIT_NUMBER, defaultDidacticUnitNumber)
        if (didacticUnitNumber == -1) {
            errorLoadingPage()
        } else {
            // For example, an extra of 0 becomes unit 1.
            didacticUnitNumber += 1 // Show the number from 1 to n (instead of 0 to n-1)
        }

        val defaultDidacticUnitRequiresResources = false
        val didacticUnitRequiresResources = intent.getBooleanExtra(ARG_DIDACTIC_UNIT_REQUIRES_RESOURCES, defaultDidacticUnitRequiresResources)

        // Init presenter
        initPresenter()

        // Init UI
        initStatusBar(level)
        val color = levelColor(level)
        val message = getString(R.string.loading_didactic_unit)
        // Built before any load starts, because showProgress and hideProgress use this field.
        dialog = setProgressDialog(this, color, message)

        // Load didactic unit
        if (didacticUnitRequiresResources) {
            // After syncing, loading continues in didacticUnitSynchronizationResult once the cache
            // is checked.
            didacticUnitPresenter.synchronizeResources(level, didacticUnitNumber, cacheDir)
        } else {
            didacticUnitPresenter.loadDidacticUnit(level, didacticUnitNumber)
        }
    }

    private fun initPresenter() {
        val remoteDataSource = RemoteDataSource()
        val remoteFileSource = RemoteFileSource()
        didacticUnitPresenter = DidacticUnitPresenter(this, remoteDataSource, remoteFileSource)
    }

    private fun initStatusBar(level: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val color = levelDarkColor(level)
            this.window.statusBarColor = ContextCompat.getColor(this, color)
        }
    }

    /**
     * The reply comes back to onActivityResult under REQUEST_CODE.
     */
    private fun openPage(page: Page) {
        val intent = Intent(this, PageActivity::class.java)
        intent.putExtra(ARG_PAGE, page)
        intent.putExtra(ARG_LEVEL, level)
        intent.putExtra(ARG_DIDACTIC_UNIT_NUMBER, didacticUnitNumber)
        startActivityForResult(intent, REQUEST_CODE)

        // Animation
        if (navigationDirection != NAVIGATION_DIRECTION_BACKWARD) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }

    private fun errorLoadingPage() {
        Toast.makeText(this, R.string.error_loading_page, Toast.LENGTH_SHORT).show()
        finish()
    }

    // MARK: - Receive messages from PageActivity

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled result or one without data is treated as a navigation error, which closes
        // this activity without opening another page.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            // Change the page number to open the correct activity
            if (data.hasExtra(ARG_PAGE_NAVIGATION_DIRECTION)) {
                navigationDirection = data.getStringExtra(ARG_PAGE_NAVIGATION_DIRECTION).toString()
                // Example with three pages on index 1: forward gives 2 and opens pages[2], and a
                // second forward gives 3, which is out of range, so the activity finishes. An
                // unknown value leaves pageNumber as it is and opens the same page again.
                when (navigationDirection) {
                    NAVIGATION_DIRECTION_FORWARD -> pageNumber++
                    NAVIGATION_DIRECTION_BACKWARD -> pageNumber--
                    NAVIGATION_TO_INDEX -> pageNumber = -1
                }
            }
        } else {
            // Navigation failed
            errorLoadingPage()
            return
        }

        // If first or last page has been reached, close the activity.
        if (pageNumber >= 0 && pageNumber < pages.count()) {
            // Open the page
            openPage(pages[pageNumber])
        } else {
            finish()
        }
    }

    // MARK: - Interface implementation

    override fun openDidacticUnit(pages: List<Page>) {
        // Kept so onActivityResult, finish and onRestart can check the count.
        this.pages = pages
        // pageNumber is 0 on first load. A unit without pages can't be opened.
        if (pages.isEmpty()) {
            errorLoadingPage()
        } else {
            openPage(pages[pageNumber])
        }
    }

    override fun showProgress() {
        dialog.show()
    }

    override fun hideProgress() {
        dialog.dismiss()
    }

    override fun didacticUnitSynchronizationResult(success: Boolean) {
        // A failed sync does not end the flow by itself; the cache check below decides.
        if (success) {
            Toast.makeText(this, R.string.didactic_unit_synchronized, Toast.LENGTH_SHORT).show()
        }
        // The unit number is passed here as its 1-based text.
        val ready = didacticUnitPresenter.didacticUnitReady(cacheDir, level, didacticUnitNumber.toString())
        if (ready) {
            // Load didactic unit
            didacticUnitPresenter.loadDidacticUnit(level, didacticUnitNumber)
        } else {
            Toast.makeText(this, R.string.didactic_unit_not_downloaded, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun displayError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    // MARK: - Lifecycle methods

    override fun onBackPressed() {
        // To override the original animation
        finish()
    }

    /** Override finish() method to also change the animation */
    override fun finish() {
        super.finish()
        // Moving past the last page slides one way; any other close, such as back or -1, slides
        // the other. Before the pages load, both values are 0, so this branch applies.
        if (pageNumber >= pages.count()) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        } else {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
        }
    }

    override fun onStop() {
        super.onStop()
        // If this cancels a load before the pages arrive, pages stays empty and onRestart starts
        // it again.
        didacticUnitPresenter.stop()
    }

    override fun onRestart() {
        super.onRestart()
        // A load that onStop cancelled before the unit opened starts again.
        if (pages.isEmpty()) {
            // Read from the intent again because the flag is not kept in a field.
            if (intent.getBooleanExtra(ARG_DIDACTIC_UNIT_REQUIRES_RESOURCES, false)) {
                didacticUnitPresenter.synchronizeResources(level, didacticUnitNumber, cacheDir)
            } else {
                didacticUnitPresenter.loadDidacticUnit(level, didacticUnitNumber)
            }
        }
    }
}
