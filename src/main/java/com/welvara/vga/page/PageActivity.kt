/*
 * Shows one page of a didactic unit. It takes the level, unit number and Page from the launching
 * intent, colours the status bar and toolbar for that level, and fills in the statement. It then
 * adds the content fragment that matches page.exerciseType. Fragments call back through
 * PageListener to resolve cache URIs, load SVGs, add an audio control, hide the keyboard or end
 * the page. Every exit stores a navigation direction in the activity's own intent, and finish()
 * returns that intent as the RESULT_OK result so the caller can read
 * ARG_PAGE_NAVIGATION_DIRECTION.
 */
package com.welvara.vga.page

import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.github.twocoffeesoneteam.glidetovectoryou.GlideToVectorYou
import com.welvara.vga.R
import com.welvara.vga.didacticunit.DidacticUnitActivity.Companion.ARG_DIDACTIC_UNIT_NUMBER
import com.welvara.vga.didacticunit.DidacticUnitActivity.Companion.ARG_LEVEL
import com.welvara.vga.didacticunit.DidacticUnitActivity.Companion.ARG_PAGE
import com.welvara.vga.didacticunit.DidacticUnitActivity.Companion.ARG_PAGE_NAVIGATION_DIRECTION
import com.welvara.vga.didacticunit.DidacticUnitActivity.Companion.NAVIGATION_DIRECTION_BACKWARD
import com.welvara.vga.didacticunit.DidacticUnitActivity.Companion.NAVIGATION_DIRECTION_FORWARD
import com.welvara.vga.didacticunit.DidacticUnitActivity.Companion.NAVIGATION_TO_INDEX
import com.welvara.vga.extensions.hideSoftKeyboard
import com.welvara.vga.extensions.levelColor
import com.welvara.vga.extensions.levelDarkColor
import com.welvara.vga.model.Page
import com.welvara.vga.page.fragments.audiocontrol.AudioControlFragment
import com.welvara.vga.page.fragments.correctoptions.CorrectOptionsFragment
import com.welvara.vga.page.fragments.listendynamicoptions.ListenDynamicOptionsFragment
import com.welvara.vga.page.fragments.listenstaticoptions.ListenStaticOptionsFragment
import com.welvara.vga.page.fragments.oralcomprehension.OralComprehensionFragment
import com.welvara.vga.page.fragments.readingcomprehension.ReadingComprehensionFragment
import com.welvara.vga.page.fragments.textwriting.TextWritingFragment
import com.welvara.vga.page.fragments.theory.TheoryImageFragment

class PageActivity : AppCompatActivity(), PageListener {
    /**
     * Values compared with page.exerciseType in initContent; a type not listed here leaves the
     * content container empty.
     */
    companion object {
        const val EXERCISE_TYPE_CORRECT_OPTIONS = "correct_options"
        const val EXERCISE_TYPE_LISTEN_DYNAMIC_OPTIONS = "listen_dynamic_options"
        const val EXERCISE_TYPE_LISTEN_STATIC_OPTIONS = "listen_static_options"
        const val EXERCISE_TYPE_ORAL_COMPREHENSION = "oral_comprehension"
        const val EXERCISE_TYPE_READING_COMPREHENSION = "reading_comprehension"
        const val EXERCISE_TYPE_TEXT_WRITING = "text_writing"
        const val EXERCISE_TYPE_THEORY_IMAGE = "theory_image"
    }

    private lateinit var level: String
    /**
     * Stays -1 if the extra is missing, and is then passed on as the text "-1" when cache paths
     * are built.
     */
    private var didacticUnitNumber = -1
    private lateinit var page: Page

    private lateinit var pagePresenter: PageContract.PresenterInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_page)

        // toString() on a null extra gives the text "null" instead of throwing, so level is never
        // null.
        level = intent.getStringExtra(ARG_LEVEL).toString()
        didacticUnitNumber = intent.getIntExtra(ARG_DIDACTIC_UNIT_NUMBER, -1)
        // The caller must supply a Page; a missing or different extra makes this cast throw.
        page = intent.getSerializableExtra(ARG_PAGE) as Page

        // These run after the fields above are set, because each one reads level or page.
        initStatusBar(level)
        initToolbar(level, page)
        initPresenter()
        initStatement()

        // initialization for first load of activity
        if (savedInstanceState == null) {
            // After recreation the fragment manager restores fragments that were already added, so
            // adding again here would stack a second copy.
            initContent()
        }

        // Hides the keyboard when the page layout takes focus, for example after a text field
        // loses it.
        findViewById<LinearLayout>(R.id.llPage).setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus) {
                this.hideSoftKeyboard(view)
            }
        }

        // Records the direction before finish(), because the finish override sends this intent
        // back as the result.
        findViewById<ImageButton>(R.id.ibIndex).setOnClickListener {
            intent.putExtra(ARG_PAGE_NAVIGATION_DIRECTION, NAVIGATION_TO_INDEX)
            finish()
        }

        findViewById<ImageButton>(R.id.ibNavigationNext).setOnClickListener {
            intent.putExtra(ARG_PAGE_NAVIGATION_DIRECTION, NAVIGATION_DIRECTION_FORWARD)
            finish()
        }

    }

    private fun initStatusBar(level: String) {
        // statusBarColor exists only from Lollipop on; older devices keep the theme colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = ContextCompat.getColor(this, levelDarkColor(level))
        }
    }

    private fun initToolbar(level: String, page: Page) {
        findViewById<Toolbar>(R.id.tbPage).setBackgroundColor(
            ContextCompat.getColor(this, levelColor(level))
        )
        findViewById<Toolbar>(R.id.tbPage).title = page.titleDE
        findViewById<Toolbar>(R.id.tbPage).subtitle = page.titleES

        // Tapping this icon arrives as android.R.id.home in onOptionsItemSelected and leads to
        // onBackPressed.
        findViewById<Toolbar>(R.id.tbPage).navigationIcon = VectorDrawableCompat.create(
            resources, R.drawable.ic_navigate_before, null
        )

        val ibIndexBackground =
            VectorDrawableCompat.create(resources, R.drawable.ic_menu, null)
        findViewById<ImageButton>(R.id.ibIndex).background = ibIndexBackground

        val ibNavigationNextBackground =
            VectorDrawableCompat.create(resources, R.drawable.ic_navigate_next, null)
        findViewById<ImageButton>(R.id.ibNavigationNext).background = ibNavigationNextBackground


        setSupportActionBar(findViewById(R.id.tbPage))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun initPresenter() {
        pagePresenter = PagePresenter()
    }

    private fun initStatement() {
        // If both texts are empty the whole statement block is hidden; otherwise only the empty
        // line is hidden, e.g. DE "Hör zu" with ES "" shows just the German line.
        if (page.statementDE.isEmpty() && page.statementES.isEmpty()) {
            findViewById<LinearLayout>(R.id.llStatement).visibility = View.GONE
        } else {
            if (page.statementDE.isEmpty()) {
                findViewById<TextView>(R.id.tvStatementDe).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tvStatementDe).text = page.statementDE
            }

            if (page.statementES.isEmpty()) {
                findViewById<TextView>(R.id.tvStatementEs).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.tvStatementEs).text = page.statementES
            }
        }
    }

    private fun initContent() {
        // TextWritingFragment is the only one built from level alone, without the page.
        val contentFragment = when (page.exerciseType) {
            EXERCISE_TYPE_THEORY_IMAGE ->
                TheoryImageFragment.newInstance(level, page)
            EXERCISE_TYPE_CORRECT_OPTIONS ->
                CorrectOptionsFragment.newInstance(level, page)
            EXERCISE_TYPE_LISTEN_STATIC_OPTIONS ->
                ListenStaticOptionsFragment.newInstance(level, page)
            EXERCISE_TYPE_LISTEN_DYNAMIC_OPTIONS ->
                ListenDynamicOptionsFragment.newInstance(level, page)
            EXERCISE_TYPE_TEXT_WRITING ->
                TextWritingFragment.newInstance(level)
            EXERCISE_TYPE_READING_COMPREHENSION ->
                ReadingComprehensionFragment.newInstance(level, page)
            EXERCISE_TYPE_ORAL_COMPREHENSION ->
                OralComprehensionFragment.newInstance(level, page)
            else -> null
        }
        // An unknown exercise type gives null, and the page then shows only toolbar and statement.
        if (contentFragment != null) {
            supportFragmentManager
                .beginTransaction()
                .add(R.id.flFragmentContainer2, contentFragment)
                .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up in the toolbar behaves like the back button, so it also reports a backward
            // direction.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        // Every other menu item is left unhandled.
        return false
    }

    override fun onBackPressed() {
        // super.onBackPressed() is not called, so going back always passes through the overridden
        // finish() with a direction set.
        intent.putExtra(ARG_PAGE_NAVIGATION_DIRECTION, NAVIGATION_DIRECTION_BACKWARD)
        finish()
    }

    override fun finish() {
        // Every exit path ends here. The result is the launching intent itself, so besides the
        // direction it still holds the original level, unit and page extras.
        setResult(RESULT_OK, intent)
        super.finish()
    }

    /**
     * Runs for each attached fragment, restored ones included, so a fragment recreated after a
     * configuration change gets its listener again. AudioControlFragment matches no case and gets
     * no listener.
     */
    override fun onAttachFragment(fragment: Fragment) {
        when (fragment) {
            is CorrectOptionsFragment ->
                fragment.setPageListener(this)
            is ListenDynamicOptionsFragment ->
                fragment.setPageListener(this)
            is ListenStaticOptionsFragment ->
                fragment.setPageListener(this)
            is OralComprehensionFragment ->
                fragment.setPageListener(this)
            is ReadingComprehensionFragment ->
                fragment.setPageListener(this)
            is TextWritingFragment ->
                fragment.setPageListener(this)
            is TheoryImageFragment ->
                fragment.setPageListener(this)
        }
    }

    override fun getImageUri(resourcePath: String): Uri {
        // Resolves against this activity's cacheDir, using the unit and level taken from the
        // intent.
        return pagePresenter.getImageUri(cacheDir, level, didacticUnitNumber, resourcePath)
    }

    override fun getAudioUri(resourcePath: String): Uri {
        return pagePresenter.getAudioUri(cacheDir, level, didacticUnitNumber, resourcePath)
    }

    override fun getFeedbackEmailSubject(level: String): String {
        // Builds "LEVEL: title - German statement" from the views on screen; e.g. level "a1",
        // title "Lektion 1", statement "Hör zu" gives "A1: Lektion 1 - Hör zu". The level comes
        // from the parameter, not the field.
        return "${level.uppercase()}: " + "${findViewById<Toolbar>(R.id.tbPage)?.title} - " +
                "${findViewById<TextView>(R.id.tvStatementDe)?.text}"
    }

    override fun loadSvgImage(uri: Uri, imageView: ImageView) {
        // The loader fills imageView asynchronously, not before this call returns.
        GlideToVectorYou.justLoadImage(this, uri, imageView)
    }

    override fun addAudioFragment(level: String, audioPath: String) {
        // audioPath is resolved with getAudioUri, so it is relative to the same cache folder as
        // images.
        val audioControlFragment =
            AudioControlFragment.newInstance(level, getAudioUri(audioPath))

        // The audio control goes into container 1, above the exercise content in container 2.
        supportFragmentManager
            .beginTransaction()
            .add(R.id.flFragmentContainer1, audioControlFragment)
            .commit()
    }

    override fun onHideSoftKeyboard(view: View) {
        this.hideSoftKeyboard(view)
    }

    override fun onContentFinished() {
        // Finishing an exercise moves forward, exactly like the next button.
        intent.putExtra(ARG_PAGE_NAVIGATION_DIRECTION, NAVIGATION_DIRECTION_FORWARD)
        finish()
    }
}
