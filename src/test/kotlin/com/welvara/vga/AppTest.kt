/*
 * Base class for the Robolectric UI tests. Before each test it signs out and creates a fresh
 * AppHost; after each test it clears the content properties and the Rx scheduler hooks. The
 * helpers act on host.current, the top activity. tap clicks and then settles the host, so
 * activities that were started or finished are applied. type sets a field's text, and toast reads
 * the latest toast and clears it. startSignedIn and openUnit chain these helpers into the common
 * path from the launcher, through registration, to Home, a level index and a unit's first page.
 */
package com.welvara.vga

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.FirebaseAuth
import com.welvara.vga.host.AppHost
import com.welvara.vga.page.PageActivity
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

/** Drives the app from its launcher through the host, as a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Replaced before every test, so no activity stack carries over from the previous one.
     */
    protected lateinit var host: AppHost

    @Before
    fun signedOut() {
        // Signing out first makes launch start at the login screen unless a test signs in itself.
        FirebaseAuth.getInstance().signOut()
        host = AppHost()
    }

    @After
    fun defaultContent() {
        // Clears any database or storage path that serveDatabase or a test set, so it does not
        // reach the next test. Resetting RxJavaPlugins drops scheduler handlers such as a
        // TestScheduler.
        System.clearProperty("vga.database")
        System.clearProperty("vga.storage")
        RxJavaPlugins.reset()
    }

    /** Points the database stand-in at a tree of [json] of its own. */
    protected fun serveDatabase(json: String) {
        // Writes the JSON to a new temporary file and passes that file's path in the vga.database
        // system property.
        System.setProperty("vga.database", File.createTempFile("database", ".json").apply { writeText(json) }.path)
    }

    protected val current: Activity get() = host.current

    protected fun <T : View> view(id: Int): T = current.findViewById(id)

    /**
     * settleMillis is passed on to host.settle, which advances the main looper clock so that
     * delayed steps can run.
     */
    protected fun tap(id: Int, settleMillis: Long = 0) = tap(view<View>(id), settleMillis)

    protected fun tap(view: View, settleMillis: Long = 0) {
        view.performClick()
        host.settle(settleMillis)
    }

    protected fun tapText(text: String) =
        tap(generateSequence(views(current.window.decorView).first { (it as? TextView)?.text?.toString() == text }) { it.parent as? View }.first { it.isClickable })

    protected fun type(id: Int, text: String) = view<EditText>(id).setText(text)

    /** The toast shown since the last call, if any. */
    protected fun toast(): String? = ShadowToast.getTextOfLatestToast().also { ShadowToast.reset() }

    protected fun newEmail() = "user${emails.incrementAndGet()}@example.com"

    /** Registers a new account from the login screen, which opens Home. */
    protected fun startSignedIn(email: String = newEmail()): String {
        host.launch()
        tap(R.id.tvRegister)
        type(R.id.etRegistrationEmailAddress, email)
        type(R.id.etRegistrationPassword, "secret")
        // Nothing is checked here; callers rely on registration having opened Home.
        tap(R.id.buCreateAccount)
        return email
    }

    /** Opens the unit at [position] of level A1 and returns its first page. */
    protected fun openUnit(position: Int): PageActivity {
        startSignedIn()
        tap(R.id.ibA1)
        tap(unitRow(position))
        return current as PageActivity
    }

    /**
     * Works only for rows that are laid out. findViewHolderForAdapterPosition returns null for any
     * other row, and !! then throws.
     */
    protected fun unitRow(position: Int): View =
        view<RecyclerView>(R.id.rvIndex).findViewHolderForAdapterPosition(position)!!.itemView

    protected fun nextPage() = tap(R.id.ibNavigationNext)

    protected fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    protected fun color(id: Int) = org.robolectric.RuntimeEnvironment.getApplication().getColor(id)

    companion object {
        private val emails = AtomicInteger()
    }
}
