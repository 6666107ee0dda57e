/*
 * Shows a list of credits that the presenter fetches remotely, with a progress dialog while the
 * request runs. onCreate sets up the status bar, toolbar, presenter and an empty list, then builds
 * the dialog and asks for the credits. The presenter answers through the ViewInterface methods:
 * showProgress, then hideProgress plus either displayCredits or displayError. The dialog has to be
 * built before getCredits is called, because that call runs showProgress straight away.
 */
package com.welvara.vga.credits

import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvara.vga.R
import com.welvara.vga.adapters.CreditsRecyclerViewAdapter
import com.welvara.vga.extensions.setProgressDialog
import com.welvara.vga.model.Credit
import com.welvara.vga.model.RemoteDataSource

class CreditsActivity : AppCompatActivity(), CreditsContract.ViewInterface {

    private lateinit var creditsPresenter: CreditsContract.PresenterInterface
    /**
     * Starts with an empty list, and displayCredits hands new data to it; the safe call does
     * nothing while it is null.
     */
    private var adapter: CreditsRecyclerViewAdapter? = null

    /**
     * Assigned in onCreate. showProgress or hideProgress would throw if either ran before that
     * assignment.
     */
    private lateinit var dialog: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_credits)

        initStatusBar()
        initToolbar()
        initPresenter()
        initRecyclerView()

        // Get credits
        val message = getString(R.string.loading_credits)
        // Must come before getCredits, which calls showProgress on this dialog in the same call.
        dialog = setProgressDialog(this, R.color.colorPrimary, message)
        creditsPresenter.getCredits()
    }

    private fun initStatusBar() {
        // statusBarColor exists from API 21 (Lollipop) on; older devices keep the theme's colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.window.statusBarColor = ContextCompat.getColor(this, R.color.colorPrimaryDark)
        }
    }

    private fun initToolbar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.tbCredits))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initPresenter() {
        val remoteDataSource = RemoteDataSource()
        creditsPresenter = CreditsPresenter(this, remoteDataSource)
    }

    private fun initRecyclerView() {
        // Create the vertical list.
        findViewById<RecyclerView>(R.id.rvCredits).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        val linearLayoutManager = LinearLayoutManager(this)
        val recyclerView = findViewById<RecyclerView>(R.id.rvCredits).apply {
            layoutManager = linearLayoutManager
        }
        // The list shows nothing until displayCredits replaces this empty list.
        adapter = CreditsRecyclerViewAdapter(arrayListOf())
        recyclerView.adapter = adapter
    }

    /**
     * Returning true for the toolbar's up arrow marks the tap as handled and goes back; any other
     * item returns false, so the activity does not consume it.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> {
            false
        }
    }

    // MARK: - Interface implementation

    override fun displayCredits(credits: List<Credit>) {
        adapter?.setCredits(credits)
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

    // MARK: - Lifecycle methods

    override fun finish() {
        super.finish()
        // Called after super.finish() so this slide replaces the default closing transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending request so no callback reaches a destroyed activity. A request still
        // running when the screen stops goes on, so the credits are there on return.
        creditsPresenter.stop()
    }
}
