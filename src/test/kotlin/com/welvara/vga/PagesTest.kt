/*
 * Checks the exercise pages of the two a1 units. These cover titles and statements, the navigation
 * result a page sets, option buttons, audio playback, the listening games, reading and oral
 * comprehension, text feedback sent by email, and scoring. Most tests open a unit through the base
 * class and step forward with nextPage. They then read views by id and read fragment fields either
 * directly or by reflection. Audio is checked through ShadowMediaPlayer, with the media durations
 * AppHost supplies, and mail through the chooser intent the host records. The scoring test instead
 * builds PageActivity alone from Page and Content objects and drives the main looper clock itself.
 */
package com.welvara.vga

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.PictureDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.github.chrisbanes.photoview.PhotoView
import com.google.gson.JsonParser
import com.welvara.vga.model.Content
import com.welvara.vga.model.Option
import com.welvara.vga.model.Page
import com.welvara.vga.page.PageActivity
import com.welvara.vga.page.fragments.audiocontrol.AudioControlFragment
import com.welvara.vga.page.fragments.listendynamicoptions.ListenDynamicOptionsFragment
import com.welvara.vga.page.fragments.listenstaticoptions.ListenStaticOptionsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

class PagesTest : AppTest() {
    /**
     * Returns the first fragment of type T attached to the current page, and throws if there is
     * none.
     */
    private inline fun <reified T : Fragment> fragment(): T =
        (current as PageActivity).supportFragmentManager.fragments.filterIsInstance<T>().first()

    private fun title() = view<Toolbar>(R.id.tbPage).title.toString()

    /**
     * Expects the view's background to be a plain ColorDrawable; any other drawable throws
     * ClassCastException.
     */
    private fun background(view: View) = (view.background as ColorDrawable).color

    private fun playing(player: MediaPlayer, file: String) {
        // Asserts that the player is started and that its data source is the named file in unit
        // 2's cache directory, so audio plays from the downloaded copy.
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
        assertEquals(DataSource.toDataSource(current, Uri.fromFile(java.io.File(current.cacheDir, "levels/a1/didactic-units/2/$file"))),
            shadowOf(player).dataSource)
    }

    /** Touches the view as a finger does, which a disabled view ignores. */
    private fun press(id: Int) {
        // A down event and an up event at point (1,1), with event times of 0, then a settle so
        // that whatever the press asked for is applied.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { view<View>(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, it, 1f, 1f, 0)) }
        host.settle()
    }

    /**
     * The chooser carries the email intent in EXTRA_INTENT, and this returns that inner intent.
     */
    private fun email(): Intent = host.externalIntents.last().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    @Test
    fun pageShowsItsTitlesStatementAndReportsHowItWasLeft() {
        openUnit(0)
        val toolbar = view<Toolbar>(R.id.tbPage)
        assertEquals("¡Buenos días!", toolbar.subtitle)
        assertEquals(color(R.color.colorA1), background(toolbar))
        assertEquals("Wähle das richtige Wort.", view<TextView>(R.id.tvStatementDe).text)
        assertEquals("Elige la palabra correcta.", view<TextView>(R.id.tvStatementEs).text)
        // Both ways of leaving must set RESULT_OK, with direction f for next or b for back.
        for ((leave, direction) in listOf<Pair<() -> Unit, String>>(
            { view<View>(R.id.ibNavigationNext).performClick(); Unit } to "f", { current.onBackPressed() } to "b")) {
            val page = current
            leave()
            // The result is read from page, kept before leaving, because current changes once the
            // host settles.
            assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
            assertEquals(direction, shadowOf(page).resultIntent.getStringExtra("page_navigation_direction"))
            host.settle()
        }
        nextPage()
        assertEquals("Im Café", title())
        // The second page has no Spanish statement, so that view is gone.
        assertEquals(View.GONE, view<TextView>(R.id.tvStatementEs).visibility)
        val page = current
        view<View>(R.id.ibIndex).performClick()
        // There is no settle here, so the page still holds the result it set for the index button,
        // direction i.
        assertEquals("i", shadowOf(page).resultIntent.getStringExtra("page_navigation_direction"))
    }

    @Test
    fun theoryImageShowsItsSvgWithoutAStatement() {
        openUnit(1)
        assertEquals(View.GONE, view<View>(R.id.llStatement).visibility)
        // The theory image comes from an SVG and must load as a PictureDrawable.
        assertTrue(view<PhotoView>(R.id.pvTheory).drawable is PictureDrawable)
    }

    @Test
    fun correctOptionsGoThroughEachContentAndMoveForward() {
        openUnit(0)
        val table = view<TableLayout>(R.id.tlOptions)
        // The three options of the first content form one row of three buttons.
        assertEquals(1, table.childCount)
        assertEquals(3, (table.getChildAt(0) as ViewGroup).childCount)
        // Buttons are found by the ids 1 to 3. Option 2 is the correct one for the first content.
        tap(view<Button>(2))
        assertEquals(color(R.color.correctAnswerColor), background(view<Button>(2)))
        // The next content appears only after a 1000 ms pause.
        host.settle(1000)
        assertEquals("___ Abend!", view<TextView>(R.id.tvContent).text)
        // The table now holds rows of 3 and 1 buttons.
        assertEquals(listOf(3, 1), (0 until table.childCount).map { (table.getChildAt(it) as ViewGroup).childCount })
        // Option 1 answers the second content. After the delay the unit moves on to the next page.
        tap(view<Button>(1), 1000)
        assertEquals("Im Café", title())
    }

    @Test
    fun listenStaticOptionsShowImagesPlayEachOptionAndAddTheAudioControl() {
        openUnit(1)
        nextPage()
        val rows = view<LinearLayout>(R.id.llStaticOptions)
        assertEquals(1, rows.childCount)
        // The four option images sit in the first row of the static options layout.
        val buttons = (0 until 4).map { (rows.getChildAt(0) as ViewGroup).getChildAt(it) as ImageView }
        assertTrue(buttons.all { it.drawable is PictureDrawable })
        assertTrue(view<Button>(R.id.buPlay).isShown)
        tap(buttons[1])
        // mpSingle is read by reflection. Tapping the second image must play b.wav.
        playing(ReflectionHelpers.getField(fragment<ListenStaticOptionsFragment>(), "mpSingle"), "b.wav")
    }

    @Test
    fun listenDynamicOptionsAppearPlayATargetJudgeTapsAndStop() {
        openUnit(1)
        repeat(2) { nextPage() }
        val frame = view<FrameLayout>(R.id.flListenDynamicOptions)
        tap(R.id.buStart)
        // While a round runs, Start is disabled and Stop is enabled.
        assertFalse(view<Button>(R.id.buStart).isEnabled)
        assertTrue(view<Button>(R.id.buStop).isEnabled)
        // After 4100 ms at least three options must be shown, each an SVG drawable with an
        // intrinsic width of 100.
        host.settle(4100)
        val shown = (0 until frame.childCount).map { frame.getChildAt(it) as ImageView }
        assertTrue(shown.size >= 3)
        assertTrue(shown.all { (it.drawable as PictureDrawable).intrinsicWidth == 100 })
        val game = fragment<ListenDynamicOptionsFragment>()
        // Each image's tag is its letter. One of them must match the target the game picked and is
        // playing.
        assertTrue(shown.any { it.tag == game.targetLetter })
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(game.mpSingle).state)
        val target = game.targetLetter
        shown.forEach { it.performClick() }
        // After every image is tapped, the target must have width 96 and every other image width
        // 80.
        shown.forEach { assertEquals(if (it.tag == target) 96 else 80, it.drawable.intrinsicWidth) }
        tap(R.id.buStop)
        // Stop removes every image and swaps the button states back.
        assertEquals(0, frame.childCount)
        assertTrue(view<Button>(R.id.buStart).isEnabled)
        assertFalse(view<Button>(R.id.buStop).isEnabled)
        // Starting again and running for 7400 ms must leave the frame in step with the game's
        // visibleOptions list.
        tap(R.id.buStart, 7400)
        assertEquals(frame.childCount, game.visibleOptions.size)
    }

    @Test
    fun listenDynamicOptionsWithASingleLetterStillCallsATarget() {
        // Parses the default database file and takes the options of unit 2's third page, third
        // content. It trims them and serves the edited tree.
        val tree = JsonParser.parseString(java.io.File("stubs/data/database.json").readText()).asJsonObject
        val options = tree.getAsJsonObject("stuff").getAsJsonObject("levels").getAsJsonObject("a1").getAsJsonArray("didacticUnits")[1]
            .asJsonObject.getAsJsonArray("pages")[2].asJsonObject.getAsJsonArray("contents")[2].asJsonObject.getAsJsonArray("options")
        // Removing index 1 three times drops the entries that were originally at 1 to 3, leaving
        // only the first, which the test expects to be A.
        repeat(3) { options.remove(1) }
        serveDatabase(tree.toString())
        openUnit(1)
        repeat(2) { nextPage() }
        tap(R.id.buStart, 4100)
        val game = fragment<ListenDynamicOptionsFragment>()
        // With a single letter left, the game must still pick it as the target and play it.
        assertEquals("A", game.targetLetter)
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(game.mpSingle).state)
    }

    @Test
    fun readingComprehensionShowsTheTextThenEachStatementAndMovesForward() {
        openUnit(0)
        nextPage()
        assertTrue(view<TextView>(R.id.tvText).text.startsWith("Anna trifft Ben"))
        assertEquals("Anna trinkt Kaffee.", view<TextView>(R.id.tvContent).text)
        // Each answer takes 1500 ms to move on. False answers the first statement and True the
        // second, after which the next page opens.
        tap(R.id.buFalse, 1500)
        assertEquals("Ben ist im Café.", view<TextView>(R.id.tvContent).text)
        tap(R.id.buTrue, 1500)
        assertEquals("Stell dich vor", title())
    }

    @Test
    fun oralComprehensionPlaysItsAudioJudgesOptionsAndSendsTheAnswers() {
        openUnit(1)
        repeat(3) { nextPage() }
        // The audio control fragment receives the file as an audio_path Uri argument, which must
        // point at dialog.wav in unit 2.
        val audio = fragment<AudioControlFragment>().requireArguments().getParcelable("audio_path", Uri::class.java)
        assertTrue(audio.toString().endsWith("didactic-units/2/dialog.wav"))
        // Picking wrong option 2 colours its text with the incorrect colour. Option 1 then
        // answers, and after 1000 ms the next question shows.
        tap(view<RadioButton>(2))
        assertEquals(color(R.color.incorrectAnswerColor), view<RadioButton>(2).currentTextColor)
        tap(view<RadioButton>(1), 1000)
        assertEquals("Woher kommt sie?", view<TextView>(R.id.tvContent2).text)
        tap(R.id.buFeedback)
        // Sending an empty answer shows the empty_text dialog instead of sending anything.
        assertEquals(current.getString(R.string.empty_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        type(R.id.etText, "Aus Spanien.")
        // Pressed twice by touch. The email body later holds this answer only once, so the second
        // press must not add it again.
        repeat(2) { press(R.id.buFeedback) }
        host.settle(1000)
        type(R.id.etText, "Tee.")
        tap(R.id.buFeedback)
        assertEquals(Intent.ACTION_SENDTO, email().action)
        // The body lists each question and its answer, each followed by a blank line.
        assertEquals("Woher kommt sie?\n\nAus Spanien.\n\nWas trinkt sie?\n\nTee.\n\n", email().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun oralComprehensionLeftRightAfterAnAnswerStaysLeft() {
        openUnit(1)
        repeat(3) { nextPage() }
        // After one answer is sent, back and a 1000 ms settle must leave a screen whose Start
        // button is shown.
        tap(view<RadioButton>(1), 1000)
        type(R.id.etText, "Aus Spanien.")
        tap(R.id.buFeedback)
        current.onBackPressed()
        host.settle(1000)
        assertTrue(view<Button>(R.id.buStart).isShown)
    }

    @Test
    fun textWritingSendsTheTextWithThePageSubjectOrAsksForText() {
        openUnit(0)
        repeat(2) { nextPage() }
        tap(R.id.buFeedback)
        assertEquals(current.getString(R.string.empty_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        // Empty text must send nothing out of the app.
        assertTrue(host.externalIntents.isEmpty())
        type(R.id.etText, "Ich heiße Ana.")
        tap(R.id.buFeedback)
        assertEquals(Intent.ACTION_CHOOSER, host.externalIntents.last().action)
        // The subject joins the upper-case level, the page title and its statement.
        assertEquals("A1: Stell dich vor - Schreib drei Sätze über dich.", email().getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals("Ich heiße Ana.", email().getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun audioControlPlaysPausesAndStops() {
        openUnit(1)
        nextPage()
        // Destructures the three buttons. states() pairs each button's enabled flag with its
        // background: the level colour when enabled, dark gray when not.
        val (play, pause, stop) = listOf(R.id.buPlay, R.id.buPause, R.id.buStop).map { view<Button>(it) }
        val level = color(R.color.colorA1)
        val gray = color(R.color.colorDarkGray)
        fun states() = listOf(play, pause, stop).map { it.isEnabled to background(it) }
        tap(play)
        assertEquals(listOf(false to gray, true to level, true to level), states())
        val player: MediaPlayer = ReflectionHelpers.getField(fragment<AudioControlFragment>(), "mpSingle")
        playing(player, "alphabet.wav")
        tap(pause)
        assertEquals(listOf(true to level, false to gray, true to level), states())
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).state)
        tap(stop)
        assertEquals(listOf(true to level, false to gray, false to gray), states())
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).state)
        // After going to the background and back, tapping play leaves the old player in END, and a
        // new mpSingle plays the file.
        host.background()
        host.foreground()
        tap(play)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        val again: MediaPlayer = ReflectionHelpers.getField(fragment<AudioControlFragment>(), "mpSingle")
        playing(again, "alphabet.wav")
        // AppHost gives every source 2000 ms of media, so 2100 ms runs past the end. The player
        // ends and the buttons return to their stopped states.
        host.settle(2100)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(again).state)
        assertEquals(listOf(true to level, false to gray, false to gray), states())
    }

    @Test
    fun scoringOfRightPicksEveryWrongPickAndTrueFalse() {
        // Builds PageActivity outside the host from page and level extras, so leaving the page
        // shows only as isFinishing.
        fun start(page: Page) = Robolectric.buildActivity(PageActivity::class.java,
            Intent(org.robolectric.RuntimeEnvironment.getApplication(), PageActivity::class.java)
                .putExtra("page", page).putExtra("level", "a1")).setup().get()
        // Advances the main looper clock directly, without the host's settle rounds.
        fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        val options = listOf(Option("eins"), Option("zwei"), Option("drei"))
        // The first content has the correct sequence "2"; the second has no sequence and only the
        // first two options.
        val picks = start(Page("T", "T", "correct_options", "", "", listOf(
            Content("Zwei?", correctOptionSequence = "2", options = options), Content("Keine?", options = options.take(2)))))
        idle()
        // A wrong pick is marked incorrect and leaves the other buttons enabled. The right pick is
        // then marked correct and moves on after 1000 ms.
        picks.findViewById<Button>(1).performClick()
        assertEquals(color(R.color.incorrectAnswerColor), background(picks.findViewById(1)))
        assertTrue(picks.findViewById<Button>(2).isEnabled)
        picks.findViewById<Button>(2).performClick()
        assertEquals(color(R.color.correctAnswerColor), background(picks.findViewById(2)))
        idle(1000)
        // On the second content, one pick leaves the content shown. The page finishes only once
        // both options have been picked.
        picks.findViewById<Button>(1).performClick()
        idle(1000)
        assertEquals("Keine?", picks.findViewById<TextView>(R.id.tvContent).text)
        picks.findViewById<Button>(2).performClick()
        idle(1000)
        assertTrue(picks.isFinishing)

        val statements = start(Page("R", "R", "reading_comprehension", "", "", listOf(
            Content("Text"), Content("Wahr?", correctOptionSequence = "true"), Content("Falsch?", correctOptionSequence = "false"))))
        idle()
        // The first item is the text. True is right for the first statement and wrong for the
        // second, each moving on after 1500 ms, and the page finishes after the last one.
        for ((button, color) in listOf(R.id.buTrue to R.color.correctAnswerColor, R.id.buTrue to R.color.incorrectAnswerColor)) {
            statements.findViewById<Button>(button).performClick()
            assertEquals(color(color), background(statements.findViewById(button)))
            idle(1500)
        }
        assertTrue(statements.isFinishing)
    }
}
