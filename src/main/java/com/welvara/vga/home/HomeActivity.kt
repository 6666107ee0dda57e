/*
 * Home screen that lets the user pick one of four levels, open credits or log out through a side
 * drawer, and starts index caching on creation. onCreate builds the presenter first, reads the
 * user's email from it and only then builds the drawer, whose header shows that email. Level
 * buttons and drawer clicks start other activities with a slide animation. Logout goes through the
 * presenter, which answers through loggedOut or logoutFailed. The presenter's pending work is
 * cleared in onDestroy.
 */
package com.welvara.vga.home

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.welvara.vga.R
import com.welvara.vga.credits.CreditsActivity
import com.welvara.vga.index.IndexActivity
import com.welvara.vga.login.LoginActivity
import com.welvara.vga.model.RemoteDataSource
import com.mikepenz.materialdrawer.AccountHeaderBuilder
import com.mikepenz.materialdrawer.DrawerBuilder
import com.mikepenz.materialdrawer.model.DividerDrawerItem
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.model.ProfileDrawerItem

class HomeActivity : AppCompatActivity(), HomeContract.ViewInterface {

    /**
     * Each level string becomes the IndexActivity extra, and the same strings are the keys that
     * levelColor, levelIcon and the "levels/<level>/" remote and cache paths in the extensions
     * switch on, so renaming one changes all of these.
     */
    companion object {
        const val LEVEL_A1: String = "a1"
        const val LEVEL_A2: String = "a2"
        const val LEVEL_B1: String = "b1"
        const val LEVEL_B2: String = "b2"
        /**
         * These double as drawer identifiers, but option compares them with the click position, so
         * changing the item order or dropping the divider changes which entry each value matches.
         */
        private const val CREDITS: Int = 1
        private const val LOGOUT: Int = 3
    }

    private lateinit var homePresenter: HomeContract.PresenterInterface
    private lateinit var currentUserEmail: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        initBackground()
        // The presenter must exist before the email is read from it, and the email must be set
        // before initDrawer puts it in the account header; reading either lateinit field too early
        // throws UninitializedPropertyAccessException.
        initPresenter()
        currentUserEmail = homePresenter.getCurrentUserEmail()
        initDrawer()

        // Caching runs only here, and goes on until onDestroy clears it.
        homePresenter.cacheIndexes()

        findViewById<ImageButton>(R.id.ibA1).setOnClickListener { startLevel(LEVEL_A1) }
        findViewById<ImageButton>(R.id.ibA2).setOnClickListener { startLevel(LEVEL_A2) }
        findViewById<ImageButton>(R.id.ibB1).setOnClickListener { startLevel(LEVEL_B1) }
        findViewById<ImageButton>(R.id.ibB2).setOnClickListener { startLevel(LEVEL_B2) }
    }

    /**
     * Initialise the activity background.
     */
    private fun initBackground() {
        val background =
            VectorDrawableCompat.create(resources, R.drawable.background_home, null)
        findViewById<ConstraintLayout>(R.id.clHome).background = background
    }

    /**
     * Initialise the hamburger menu with the corresponding profile and its items.
     */
    private fun initDrawer() {
        val creditsItem = PrimaryDrawerItem().withIdentifier(CREDITS.toLong()).withName(R.string.drawer_menu_credits)
        val logoutItem = PrimaryDrawerItem().withIdentifier(LOGOUT.toLong()).withName(R.string.drawer_menu_logout)
        val headerResult = AccountHeaderBuilder()
            .withActivity(this)
            .addProfiles(
                ProfileDrawerItem().withName(R.string.app_name).withEmail(currentUserEmail)
                    .withIcon(VectorDrawableCompat.create(resources, R.drawable.logo, null))
            )
            .withOnAccountHeaderListener { _, _, _ ->
                false
            }
            .build()
        val result = DrawerBuilder()
            .withActivity(this)
            .withToolbar(findViewById(R.id.tbHome))
            .withAccountHeader(headerResult)
            .addDrawerItems(
                creditsItem,
                DividerDrawerItem(),
                logoutItem
            ).withOnDrawerItemClickListener { _, position, _ ->
                option(position)
                // Returning false leaves the click unconsumed, so the drawer library goes on with
                // its own handling after option runs.
                false
            }
            .build()

        // The safe calls skip the recolor when the drawer has no toggle; otherwise the drawer
        // arrow icon is tinted white.
        result.actionBarDrawerToggle?.drawerArrowDrawable?.color =
            ContextCompat.getColor(this, R.color.colorWhite)

        // No drawer item has identifier -1, so the drawer opens with nothing highlighted.
        result.setSelection(-1L)
    }

    /**
     * Initialise the view with its presenter.
     */
    private fun initPresenter() {
        val remoteDataSource = RemoteDataSource()
        homePresenter = HomePresenter(this, remoteDataSource)
    }

    /**
     * Load the activity with the index page of the level selected.
     * @param level String
     */
    private fun startLevel(level: String) {
        val i = Intent(this, IndexActivity::class.java)
        i.putExtra(IndexActivity.ARG_LEVEL, level)
        startActivity(i)
        // finish plays the mirrored pair of animations, so leaving slides the opposite way.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Show the credits.
     */
    private fun showCredits() {
        val i = Intent(this, CreditsActivity::class.java)
        startActivity(i)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Logout from the app.
     */
    private fun logout() {
        homePresenter.logout()
    }

    /**
     * Determine the option that has been clicked by the user and act accordingly.
     * @param position Int
     */
    private fun option(position: Int) {
        // A position that matches neither constant, such as the divider's, falls through and does
        // nothing.
        when(position) {
            CREDITS -> showCredits()
            LOGOUT -> logout()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            // Only the up/home button is handled, as a back press; every other item returns false
            // without reaching super.
            android.R.id.home -> {
                super.onBackPressed()
                return true
            }
        }
        return false
    }

    /**
     * Go to the login screen, clearing the task.
     */
    override fun loggedOut() {
        val intent = Intent(this, LoginActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the task before login starts, so Back from the
        // login screen cannot return here or to any earlier screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    override fun logoutFailed() {
        // Reached both for a false logout result and for an error from the logout stream.
        Toast.makeText(this, getString(R.string.logout_failed), Toast.LENGTH_SHORT).show()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing drops pending subscriptions, so nothing reaches a destroyed activity. Caching
        // and a logout still in flight go on while the screen is stopped.
        homePresenter.stop()
    }
}
