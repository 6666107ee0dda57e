/*
 * Shows the didactic units of one level, read from the launching intent, with the status bar,
 * toolbar and list colored by that level. onCreate builds the views and an IndexPresenter over a
 * new RemoteDataSource, then asks the presenter for the index. The presenter answers through
 * showProgress, hideProgress, displayIndex and displayError. The list starts empty and is filled
 * only through displayIndex. The level and the dialog must both be set before the request, because
 * the init steps read the level and the presenter's first callback shows the dialog.
 */
package com.welvara.vga.index

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.welvara.vga.R
import com.welvara.vga.adapters.IndexRecyclerViewAdapter
import com.welvara.vga.extensions.levelColor
import com.welvara.vga.extensions.levelDarkColor
import com.welvara.vga.extensions.levelIcon
import com.welvara.vga.extensions.setProgressDialog
import com.welvara.vga.model.DidacticUnit
import com.welvara.vga.model.RemoteDataSource
import kotlinx.android.synthetic.main.activity_index.*

class IndexActivity : AppCompatActivity(), IndexContract.ViewInterface {
    companion object {
        /**
         * Intent extra key under which the caller passes the level string.
         */
        const val ARG_LEVEL = "level"
    }

    private lateinit var indexPresenter: IndexContract.PresenterInterface
    private lateinit var dialog: Dialog
    // Read once in onCreate and then used for the colors, the icon and the adapter, so it must be
    // set before any init step runs.
    private lateinit var level: String

    // Set in initRecyclerView, and used after that only through safe calls.
    private var adapter: IndexRecyclerViewAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_index)

        // A missing extra gives the text "null" here, not a null value, because toString is called
        // on the nullable result.
        level = intent.getStringExtra(ARG_LEVEL).toString()

        initStatusBar()
        initToolbar()
        initPresenter()
        initRecyclerView()

        val text = getString(R.string.loading_index)
        val colorPrimary = levelColor(level)

        // Assigned before getLevelIndex because that call runs showProgress, which reads this
        // lateinit field.
        dialog = setProgressDialog(this, colorPrimary, text)

        // The index is requested only here. The request goes on while the screen is stopped, and
        // onDestroy clears it.
        indexPresenter.getLevelIndex(level)
    }

    private fun initStatusBar() {
        // Only API 21 and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set color of the status bar
            window.statusBarColor = ContextCompat.getColor(this, levelDarkColor(level))
        }
    }

    private fun initToolbar() {
        // Defines the background
        tbIndex.setBackgroundColor(ContextCompat.getColor(this, levelColor(level)))

        tbIndex.navigationIcon = VectorDrawableCompat.create(resources, R.drawable.ic_navigate_before, null)

        // Defines the icon
        tbIndex.logo = VectorDrawableCompat.create(resources, levelIcon(level), null)

        setSupportActionBar(tbIndex)

        // Shows the navigation icon as the home button, which onOptionsItemSelected turns into a
        // back press.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initPresenter() {
        val remoteDataSource = RemoteDataSource()

        indexPresenter = IndexPresenter(this, remoteDataSource)
    }

    private fun initRecyclerView() {
        rvIndex.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        val linearLayoutManager = LinearLayoutManager(this)

        rvIndex.layoutManager = linearLayoutManager

        // Empty at first; displayIndex later hands the fetched units to the adapter.
        val index = ArrayList<DidacticUnit>()

        adapter = IndexRecyclerViewAdapter(level, index)

        rvIndex.adapter = adapter
    }

    override fun displayIndex(index: List<DidacticUnit>) {
        adapter?.setIndex(index)
    }

    override fun showProgress() {
        dialog.show()
    }

    override fun hideProgress() {
        dialog.dismiss()
    }

    override fun displayError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The up arrow acts like the back key, which ends in the finish override and its
                // animation; other items return false so the framework handles them.
                onBackPressed()
                true
            }
            else -> false
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, including the first start, so the adapter's flag is set to true
        // again each time the user comes back to this screen.
        adapter?.setCanStartDidacticUnit(true)
    }

    override fun finish() {
        super.finish()

        // Placed after super.finish so that every way of closing the screen, the up arrow
        // included, uses this slide instead of the default transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels any pending fetch so no callback reaches the view after it is destroyed. A
        // fetch still running when the screen stops goes on, so the index is there on return.
        indexPresenter.stop()
    }
}
