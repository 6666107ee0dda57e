/*
 * Handles login: it reads the email and password fields and sends login, password-reset and
 * register actions to a LoginPresenter or to the registration screen. When the presenter reports
 * that the user is still authenticated, onCreate opens HomeActivity at once and finishes this
 * screen. The presenter answers through the view methods, which show or dismiss one progress
 * dialog, open the home screen, confirm a sent reset email or show an error toast.
 */
package com.welvara.vga.login

import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.welvara.vga.R
import com.welvara.vga.extensions.hideSoftKeyboard
import com.welvara.vga.extensions.setProgressDialog
import com.welvara.vga.home.HomeActivity
import com.welvara.vga.model.RemoteDataSource
import com.welvara.vga.registration.RegistrationActivity
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : AppCompatActivity(), LoginContract.ViewInterface {
    private lateinit var remoteDataSource: RemoteDataSource
    private lateinit var loginPresenter: LoginContract.PresenterInterface
    private lateinit var dialog: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        // Must come before stillAuthenticated, which calls the presenter.
        initPresenter()

        // If this finishes the activity, onCreate still runs to the end, so the dialog and the
        // listeners are set up anyway.
        stillAuthenticated()

        val text = getString(R.string.loading)

        // Assigned before any click listener exists, so a presenter callback started by a button
        // finds the dialog already set.
        dialog = setProgressDialog(this, R.color.colorPrimary, text)

        clLogin.setOnFocusChangeListener { v: View, hasFocus: Boolean ->
            if (hasFocus) {
                // Hides the keyboard when the root layout takes focus.
                hideSoftKeyboard(v)
            }
        }

        tvRegister.setOnClickListener {
            val intent = Intent(this, RegistrationActivity::class.java)
            startActivity(intent)

            // Registration slides in from the left, the reverse of the slide this screen's finish
            // override uses.
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
        }

        buLogin.setOnClickListener {
            val email = etLoginEmailAddress.text.toString()
            val password = etLoginPassword.text.toString()

            loginPresenter.login(email, password)
        }

        tvforgottenPassword.setOnClickListener {
            // Only the email field is read, and the presenter gets whatever text is in it, even if
            // it is empty.
            val email = etLoginEmailAddress.text.toString()

            loginPresenter.sendPasswordResetEmail(email)
        }
    }

    private fun initPresenter() {
        remoteDataSource = RemoteDataSource()

        loginPresenter = LoginPresenter(this, remoteDataSource)
    }

    private fun stillAuthenticated() {
        if (loginPresenter.stillAuthenticated()) {val intent = Intent(this, HomeActivity::class.java)
            startActivity(intent)

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)

            finish()
        }
    }

    override fun showProgress() {
        dialog.show()
    }

    override fun hideProgress() {
        dialog.dismiss()
    }

    override fun loginSuccessfully() {
        val intent = Intent(this, HomeActivity::class.java)
        // This screen is not finished here, so going back from the home screen returns to it.
        startActivity(intent)

        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun passwordResetEmailSendSuccessfully() {
        AlertDialog.Builder(this).apply {
            setMessage(
                resources.getText(R.string.reset_password_email_send)
            )
            // The handler is empty, so the button only closes the dialog.
            setPositiveButton("Ok") { _, _ -> }
        }.show()
    }

    override fun displayError(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun finish() {
        super.finish()

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Cancels pending presenter work so no callback reaches the destroyed view. Work still
        // running when the screen stops goes on, so its result is there on return.
        loginPresenter.stop()
    }
}
