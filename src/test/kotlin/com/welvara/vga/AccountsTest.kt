/*
 * Checks the account flows end to end through AppHost: registration, login, password reset,
 * automatic sign-in, the Home drawer and level buttons, and the refusal messages shown as toasts.
 * Each test starts signed out, from the base class setup. It creates any account it needs directly
 * through FirebaseAuth, then launches the host and drives views by id with type and tap. tap
 * settles the host, so the screen reached can be checked through current. The last test builds
 * HomePresenter on its own, with a RemoteDataSource whose cacheIndexes only records that it was
 * subscribed.
 */
package com.welvara.vga

import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.welvara.vga.credits.CreditsActivity
import com.welvara.vga.home.HomeActivity
import com.welvara.vga.home.HomeContract
import com.welvara.vga.home.HomePresenter
import com.welvara.vga.index.IndexActivity
import com.welvara.vga.login.LoginActivity
import com.welvara.vga.model.RemoteDataSource
import com.welvara.vga.registration.RegistrationActivity
import io.reactivex.Observable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf

class AccountsTest : AppTest() {
    /**
     * Registers the address and signs straight out, so the launcher still opens the login screen.
     * The password is always "secret", which the tests then type back.
     */
    private fun account(email: String = newEmail()): String {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret")
        FirebaseAuth.getInstance().signOut()
        return email
    }

    /**
     * Fills both fields before tapping. tap settles the host, so the screen that login leads to is
     * already current when this returns.
     */
    private fun login(email: String, password: String) {
        type(R.id.etLoginEmailAddress, email)
        type(R.id.etLoginPassword, password)
        tap(R.id.buLogin)
    }

    @Test
    fun registeringOpensHomeWithProgressShownWhileTheRequestRuns() {
        host.launch()
        tap(R.id.tvRegister)
        assertTrue(current is RegistrationActivity)
        type(R.id.etRegistrationEmailAddress, newEmail())
        type(R.id.etRegistrationPassword, "secret")
        // Clicks without tap so the host has not settled yet, and the progress dialog opened for
        // the request can be caught while it shows. settle then lets the request finish.
        view<android.view.View>(R.id.buCreateAccount).performClick()
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)
        host.settle()
        assertFalse(progress.isShowing)
        assertTrue(current is HomeActivity)
    }

    @Test
    fun rightPasswordOpensHome() {
        val email = account()
        host.launch()
        login(email, "secret")
        assertTrue(current is HomeActivity)
    }

    @Test
    fun signedInUserGoesFromTheLauncherStraightHome() {
        // Creating the user leaves it signed in, so launch must land on Home. Back from Home must
        // then empty the task, which shows that no login screen sits beneath it.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(newEmail(), "secret")
        host.launch()
        assertTrue(current is HomeActivity)
        current.onBackPressed()
        host.settle()
        assertTrue(host.closed)
    }

    @Test
    fun forgottenPasswordOfAKnownEmailShowsTheSentDialog() {
        val email = account()
        host.launch()
        type(R.id.etLoginEmailAddress, email)
        tap(R.id.tvforgottenPassword)
        // Compares the latest alert dialog's message, read as text, with the
        // reset_password_email_send resource.
        assertEquals(current.getString(R.string.reset_password_email_send), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun loginScreenRefusalsShowTheirMessageInAToast() {
        val email = account()
        host.launch()
        // Each toast() call also resets the toast record, so each check sees only the toast from
        // the step just before it.
        login(email, "wrong")
        assertTrue(toast()!!.contains("password is invalid"))
        login(newEmail(), "secret")
        assertTrue(toast()!!.contains("no user record"))
        // An unknown address and an empty one must give the same toast. The alert record is reset
        // first, so the null check sees only a dialog opened in this round.
        for (unknown in listOf(newEmail(), "")) {
            ShadowAlertDialog.reset()
            type(R.id.etLoginEmailAddress, unknown)
            tap(R.id.tvforgottenPassword)
            assertTrue(toast()!!.contains("no user record"))
            assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        }
        assertTrue(current is LoginActivity)
    }

    @Test
    fun registrationRefusalsShowTheirMessageInAToast() {
        val taken = account()
        host.launch()
        tap(R.id.tvRegister)
        // Each triple holds an email, a password and the toast fragment expected: empty email,
        // empty password, and an address already registered by account().
        for ((email, password, message) in listOf(
            Triple("", "secret", "must not be empty"), Triple(newEmail(), "", "must not be empty"), Triple(taken, "secret", "already in use"))) {
            type(R.id.etRegistrationEmailAddress, email)
            type(R.id.etRegistrationPassword, password)
            tap(R.id.buCreateAccount)
            assertTrue(toast()!!.contains(message))
            // After every refusal the progress dialog must be closed and the screen must stay on
            // registration.
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
            assertTrue(current is RegistrationActivity)
        }
    }

    @Test
    fun homeShowsTheEmailInTheDrawerAndOpensEachLevel() {
        val email = startSignedIn()
        // Searches the whole view tree, starting at the decor view, for a TextView that shows the
        // registered address.
        assertTrue(views(current.window.decorView).any { (it as? TextView)?.text == email })
        // Each level button must open IndexActivity with its level name in the "level" extra. Back
        // must return to Home before the next button is tried.
        mapOf(R.id.ibA1 to "a1", R.id.ibA2 to "a2", R.id.ibB1 to "b1", R.id.ibB2 to "b2").forEach { (button, level) ->
            tap(button)
            assertTrue(current is IndexActivity)
            assertEquals(level, current.intent.getStringExtra("level"))
            current.onBackPressed()
            host.settle()
            assertTrue(current is HomeActivity)
        }
    }

    @Test
    fun drawerOpensCreditsAndLogsOutToLoginWithTheTaskCleared() {
        startSignedIn()
        // tapText finds the menu entry by its text and taps its nearest clickable ancestor.
        tapText(current.getString(R.string.drawer_menu_credits))
        assertTrue(current is CreditsActivity)
        current.onBackPressed()
        host.settle()
        tapText(current.getString(R.string.drawer_menu_logout))
        assertTrue(current is LoginActivity)
        // Logout must sign out of FirebaseAuth and also clear the task, so back from login closes
        // the host.
        assertEquals(null, FirebaseAuth.getInstance().currentUser)
        current.onBackPressed()
        host.settle()
        assertTrue(host.closed)
    }

    @Test
    fun homePresenterStartsCachingTheIndexes() {
        var subscribed = false
        val source = object : RemoteDataSource() {
            // never() emits nothing, so the only thing the test learns is whether cacheIndexes
            // subscribed to the source.
            override fun cacheIndexes(): Observable<Boolean> = Observable.never<Boolean>().doOnSubscribe { subscribed = true }
        }
        HomePresenter(object : HomeContract.ViewInterface {
            override fun loggedOut() {}
            override fun logoutFailed() {}
        }, source).cacheIndexes()
        // Waits 200 ms before reading the flag, so a subscription made asynchronously is still
        // counted.
        Thread.sleep(200)
        assertTrue(subscribed)
    }
}
