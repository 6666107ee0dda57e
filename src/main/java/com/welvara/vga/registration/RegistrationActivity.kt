/*
 * Runs the account registration screen as the view half of an MVP pair. onCreate builds a
 * RegistrationPresenter over a new RemoteDataSource, sets up the toolbar, progress dialog and
 * keyboard hiding, then wires the create-account button to pass the typed email and password to
 * the presenter. The presenter answers through the ViewInterface methods: showProgress and
 * hideProgress toggle the dialog, registeredSuccessfully opens HomeActivity, and displayError
 * shows a toast. Leaving the screen plays a slide animation, and onDestroy tells the presenter to
 * stop.
 */
package com.welvara.vga.registration

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.welvara.vga.R
import com.welvara.vga.extensions.hideSoftKeyboard
import com.welvara.vga.extensions.setProgressDialog
import com.welvara.vga.home.HomeActivity
import com.welvara.vga.model.RemoteDataSource

class RegistrationActivity : AppCompatActivity(), RegistrationContract.ViewInterface {


    // -----------------------------------------------------------------------------------------
    // PROPERTIES
    // -----------------------------------------------------------------------------------------
    private lateinit var registrationPresenter: RegistrationContract.PresenterInterface
    /**
     * Built once in onCreate and reused by every showProgress and hideProgress call, so the
     * presenter must not report back before onCreate has run.
     */
    private lateinit var dialog: Dialog


    // -----------------------------------------------------------------------------------------
    // EVENT HANDLERS
    // -----------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_registration)

        // Runs before any listener is set, so registrationPresenter is initialized before a click
        // or onDestroy can reach it.
        initPresenter()
        initToolbar()

        // Progress dialog
        val message = getString(R.string.loading)
        dialog = setProgressDialog(this, R.color.colorPrimary, message)

        // Hide keyboard when the background gains focus
        val clRegistration = findViewById<ConstraintLayout>(R.id.clRegistration)
        // Only a gain of focus hides the keyboard; losing focus does nothing.
        clRegistration.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) hideSoftKeyboard(v)
            }

        // Create account button
        val buCreateAccount = findViewById<Button>(R.id.buCreateAccount)
        // Both fields are read at click time, so the current text is sent as typed, empty strings
        // included, with no checks here.
        buCreateAccount.setOnClickListener {

            // Get email address and password
            val emailAddress = findViewById<EditText>(R.id.etRegistrationEmailAddress)
                .text.toString()
            val password = findViewById<EditText>(R.id.etRegistrationPassword)
                .text.toString()

            // Create account
            registrationPresenter.createAccount(emailAddress, password)
        }
    }


    private fun initPresenter() {

        // Presenter
        val remoteDataSource = RemoteDataSource()
        registrationPresenter = RegistrationPresenter(this, remoteDataSource)
    }


    private fun initToolbar() {

        // Toolbar
        val tbRegistration = findViewById<Toolbar>(R.id.tbRegistration)

        setSupportActionBar(tbRegistration)
        // Shows the up arrow, which onOptionsItemSelected turns into a back press.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        when (item.itemId) {
            android.R.id.home -> {
                // Returning true marks the up arrow as handled; any other item returns false and
                // falls through to default handling.
                onBackPressed()
                true
            }
            else -> false
        }


    // -----------------------------------------------------------------------------------------
    // INTERFACE METHODS
    // -----------------------------------------------------------------------------------------
    override fun showProgress() {
        dialog.show()
    }


    override fun hideProgress() {
        dialog.dismiss()
    }


    override fun registeredSuccessfully() {

        // Go to the home page
        startActivity(Intent(this, HomeActivity::class.java))
        // Must follow startActivity to set the animation for that transition; this screen is not
        // finished, so it stays on the back stack beneath HomeActivity.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }


    override fun displayError(message: String) {
        // Each error is shown once as a short toast; nothing is kept on screen.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }


    // -----------------------------------------------------------------------------------------
    // OTHER METHODS
    // -----------------------------------------------------------------------------------------
    override fun finish() {
        super.finish()
        // Called after super.finish() so the slide applies to the closing transition.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Drops any pending account request so no callback reaches the dialog or toasts after the
        // screen is destroyed. A request still running when the screen stops goes on.
        registrationPresenter.stop()
    }
}
