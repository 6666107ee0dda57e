/*
 * Checks the content screens reached from Home: credits, a level's unit index, syncing a unit into
 * the cache directory, and paging through a unit. Some tests set vga.database or vga.storage
 * before launching, pointing them at a temporary JSON tree via serveDatabase, at a copied
 * directory or at an empty one. The base class clears these properties afterwards. Expected titles
 * and file lists come from the files under stubs/data. One test routes io work through a
 * TestScheduler, which controls when background loading finishes while the app is in the
 * background.
 */
package com.welvara.vga

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.welvara.vga.didacticunit.DidacticUnitActivity
import com.welvara.vga.index.IndexActivity
import com.welvara.vga.page.PageActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files

class ContentTest : AppTest() {
    private fun openCredits() {
        startSignedIn()
        tapText(current.getString(R.string.drawer_menu_credits))
    }

    private fun pageTitle() = (current as PageActivity).supportActionBar!!.title.toString()

    /**
     * The place in the app's cache where unit n of level a1 is expected. Units are numbered from
     * 1, so list position 1 is unit 2.
     */
    private fun unitCache(n: Int) = File(current.cacheDir, "levels/a1/didactic-units/$n")

    @Test
    fun creditsListTheirTitlesAndOpenTheLicenceLink() {
        openCredits()
        val rows = view<RecyclerView>(R.id.rvCredits)
        // Reads the titles in list order from the rows attached to the RecyclerView.
        val titles = (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
        assertEquals(listOf("Iconos de los niveles", "Grabaciones de ejemplo"), titles)
        tap(rows.getChildAt(1).findViewById<View>(R.id.tvLicense))
        // The licence link leaves the app, so the host only records its intent.
        val link = host.externalIntents.last()
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://creativecommons.org/publicdomain/zero/1.0/", link.dataString)
    }

    @Test
    fun creditsFromATreeThatCantBeReadShowTheErrorAndHideTheProgress() {
        // A relative path the test expects not to exist, so loading fails and the toast names the
        // file.
        System.setProperty("vga.database", "stubs/data/missing.json")
        openCredits()
        assertTrue(toast()!!.contains("missing.json"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun levelIndexListsTheUnitsInTheLevelColoursAndDisablesComingSoon() {
        startSignedIn()
        tap(R.id.ibA1)
        // Positions 0 to 2 are units 1 to 3. In the default data the third unit is coming soon and
        // disabled.
        val rows = (0..2).map { unitRow(it) }
        assertEquals(listOf("1", "2", "3"), rows.map { it.findViewById<TextView>(R.id.tvOrder).text.toString() })
        assertEquals("Begrüßungen", rows[0].findViewById<TextView>(R.id.tvTitleDe).text)
        assertEquals("Saludos", rows[0].findViewById<TextView>(R.id.tvTitleEs).text)
        assertEquals(color(R.color.colorA1), rows[0].findViewById<TextView>(R.id.tvOrder).currentTextColor)
        assertTrue(rows[0].isEnabled)
        assertFalse(rows[2].isEnabled)
        val status = rows[2].findViewById<TextView>(R.id.tvStatusMessage)
        assertEquals(View.VISIBLE, status.visibility)
        assertEquals("Próximamente", status.text)
        assertNotEquals(View.VISIBLE, rows[0].findViewById<TextView>(R.id.tvStatusMessage).visibility)
    }

    @Test
    fun levelIndexRowsShownAgainForAnotherUnitTakeThatUnitsState() {
        // Builds 40 units, the first 10 coming soon, so that scrolling makes rows get reused. Each
        // title is the unit's number, which lets the loop below work out which state a row should
        // show.
        val units = (1..40).joinToString(",") {
            "{\"titleDE\":\"$it\",\"status\":\"${if (it <= 10) "coming_soon" else "ready"}\",\"statusMessage\":\"Pronto\"}"
        }
        serveDatabase("{\"indexes\":{\"levels\":{\"a1\":{\"didacticUnits\":[$units]}}}}")
        startSignedIn()
        tap(R.id.ibA1)
        val list = view<RecyclerView>(R.id.rvIndex)
        // Twenty scrolls of 100 pixels move past the first rows, so reused holders are bound again
        // to units in the other state.
        repeat(20) { list.scrollBy(0, 100) }
        for (row in (0 until list.childCount).map { list.getChildAt(it) as CardView }) {
            val comingSoon = row.findViewById<TextView>(R.id.tvTitleDe).text.toString().toInt() <= 10
            assertEquals(!comingSoon, row.isEnabled)
            assertEquals(comingSoon, row.findViewById<TextView>(R.id.tvStatusMessage).visibility == View.VISIBLE)
            // Coming-soon rows must use the status background and ready rows the default card
            // colour. Together with the two checks above, this shows rebinding resets all three
            // properties.
            assertEquals(color(if (comingSoon) R.color.didacticUnitStatusBackground else R.color.cardview_light_background),
                row.cardBackgroundColor.defaultColor)
        }
    }

    @Test
    fun screensLeftWhileLoadingShowWhatTheyLoadedOnReturn() {
        startSignedIn()
        // Replaces the io scheduler, so background work runs only when triggerActions is called.
        // The base class resets the handler after the test.
        val io = TestScheduler()
        RxJavaPlugins.setIoSchedulerHandler { io }
        // Each round runs the queued io work and then settles the main looper, so results posted
        // back to it are applied.
        fun work(rounds: Int) = repeat(rounds) { io.triggerActions(); host.settle() }
        fun leaveAndReturn() {
            // Backgrounds the screen before any io work has run, lets one round run while it is
            // stopped, then resumes and runs six more. After that the progress dialog must be
            // closed.
            host.background()
            work(1)
            host.foreground()
            work(6)
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
        tapText(current.getString(R.string.drawer_menu_credits))
        leaveAndReturn()
        assertEquals(2, view<RecyclerView>(R.id.rvCredits).childCount)
        current.onBackPressed()
        host.settle()
        tap(R.id.ibA1)
        leaveAndReturn()
        assertEquals(3, view<RecyclerView>(R.id.rvIndex).childCount)
        // Unit 2 has resources, so opening it starts a download. Its completion toast is checked
        // before the screen is left.
        tap(unitRow(1))
        work(3)
        assertEquals(current.getString(R.string.didactic_unit_synchronized), toast())
        leaveAndReturn()
        assertEquals("Das Alphabet", pageTitle())
    }

    @Test
    fun aUnitOpensOnceAndAgainAfterComingBack() {
        startSignedIn()
        tap(R.id.ibA1)
        // A plain click followed by a tapped click. ibIndex must then return straight to
        // IndexActivity, so the two taps must have stacked only one page.
        unitRow(0).performClick()
        tap(unitRow(0))
        assertTrue(current is PageActivity)
        tap(R.id.ibIndex)
        assertTrue(current is IndexActivity)
        tap(unitRow(0))
        assertEquals("Guten Tag!", pageTitle())
    }

    @Test
    fun pagesOfAUnitWithoutResourcesMoveAndLeaveAtEitherEnd() {
        openUnit(0)
        assertEquals("Guten Tag!", pageTitle())
        nextPage()
        assertEquals("Im Café", pageTitle())
        current.onBackPressed()
        host.settle()
        assertEquals("Guten Tag!", pageTitle())
        current.onBackPressed()
        host.settle()
        assertTrue(current is IndexActivity)
        tap(unitRow(0))
        // Unit 1 has three pages, the third being the one PagesTest reaches as "Stell dich vor".
        // Starting again from the first page, three next taps go past the last page and back to
        // the index.
        repeat(3) { nextPage() }
        assertTrue(current is IndexActivity)
    }

    @Test
    fun aUnitWithResourcesDownloadsThemMarksItAndOpens() {
        openUnit(1)
        assertEquals("Das Alphabet", pageTitle())
        assertEquals(current.getString(R.string.didactic_unit_synchronized), toast())
        // The cache must hold exactly the bucket's files plus the download-completed marker file.
        val stored = File("stubs/data/storage/levels/a1/didactic-units/2").list()!!.sorted()
        assertEquals((stored + "didactic_unit_download_completed").sorted(), unitCache(2).list()!!.sorted())
        assertEquals(File("stubs/data/storage/levels/a1/didactic-units/2/a.svg").readText(), File(unitCache(2), "a.svg").readText())
    }

    @Test
    fun synchronisationKeepsUnchangedFilesFetchesChangedOnesAndDeletesStaleOnes() {
        // Copies the bucket to a temporary directory, so the test can change the remote side
        // without touching stubs/data.
        val bucket = Files.createTempDirectory("bucket").toFile()
        File("stubs/data/storage").copyRecursively(bucket)
        System.setProperty("vga.storage", bucket.path)
        val remote = File(bucket, "levels/a1/didactic-units/2")
        openUnit(1)
        val cache = unitCache(2)
        // Alters only the cached a.svg. The remote copy is unchanged, so the later contains check
        // expects the sync to leave this file as it is.
        File(cache, "a.svg").writeText(File(cache, "a.svg").readText().replace("E53935", "000000"))
        // The remote b.svg changes, so it must be fetched again. old.svg exists only in the cache,
        // so it must be deleted.
        File(remote, "b.svg").writeText("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\"/>")
        File(cache, "old.svg").writeText("stale")
        tap(R.id.ibIndex)
        tap(unitRow(1))
        assertEquals("Das Alphabet", pageTitle())
        assertTrue(File(cache, "a.svg").readText().contains("000000"))
        assertEquals(File(remote, "b.svg").readText(), File(cache, "b.svg").readText())
        assertFalse(File(cache, "old.svg").exists())
        assertTrue(File(cache, "didactic_unit_download_completed").exists())
    }

    @Test
    fun anEmptyListingSaysNotDownloadedAndReturnsToTheIndex() {
        // An empty temporary directory used as storage leaves unit 2 with no files to list.
        System.setProperty("vga.storage", Files.createTempDirectory("empty-bucket").toString())
        startSignedIn()
        tap(R.id.ibA1)
        tap(unitRow(1))
        assertEquals(current.getString(R.string.didactic_unit_not_downloaded), toast())
        assertTrue(current is IndexActivity)
        // A download that did not complete must not write the marker file.
        assertFalse(File(unitCache(2), "didactic_unit_download_completed").exists())
    }
}
