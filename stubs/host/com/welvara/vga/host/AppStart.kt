/*
 * The start command's driver (part of the host stand-in): launches the app through AppHost, then
 * reads one action a line from standard input and prints what the screen shows after each.
 * Actions: "type <view id> <text>", "tap <view id, shown text or description>" (option buttons have
 * the ids 1, 2, 3…), "back", "drawer" (opens the drawer, as a swipe would), "wait <ms>".
 */
package com.welvara.vga.host

import android.app.Activity
import android.app.Dialog
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val host = AppHost()
    private var shownToasts = 0
    private var shownExternal = 0

    @Test
    fun run() {
        host.launch()
        println(screen())
        System.`in`.bufferedReader().lineSequence().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
            .takeWhile { !host.closed }.forEach { line ->
            println("> $line")
            val (action, target, text) = (line.split(' ', limit = 3) + listOf("", "")).take(3)
            val rest = line.substringAfter(' ', "")
            // A "tap" goes to the nearest clickable view at or above the target and calls
            // performClick on it directly. A disabled one only prints "disabled", whereas on a
            // device a touch on a disabled clickable view is taken without any click or output.
            // "drawer" opens the first shown DrawerLayout's start drawer at once, with no slide
            // animation, unlike a real swipe.
            when (action) {
                "type" -> (find(target) as? EditText)?.setText(text)
                "tap" -> generateSequence(find(rest)) { it.parent as? View }.firstOrNull { it.isClickable }
                    ?.let { if (it.isEnabled) it.performClick() else println("disabled: $rest") }
                "back" -> host.current.onBackPressed()
                "drawer" -> shownViews(host.current.window.decorView).filterIsInstance<DrawerLayout>().firstOrNull()
                    ?.openDrawer(Gravity.START, false)
                "wait" -> host.settle(target.toLong())
                else -> println("unknown action: $action")
            } ?: println("no such view: ${if (action == "type") target else rest}")
            host.settle(SETTLE_MS)
            println(screen())
        }
    }

    private fun find(target: String): View? {
        val views = shownViews(host.current.window.decorView) + (dialog()?.let { shownViews(it.window!!.decorView) } ?: emptyList())
        return views.firstOrNull { idName(it) == target || it.id.toString() == target } ?: views.firstOrNull {
            (it as? TextView)?.text?.toString() == target || it.contentDescription?.toString() == target
        }
    }

    private fun screen(): String = if (host.closed) "== the app has closed ==" else buildString {
        val activity: Activity = host.current
        appendLine("== ${activity.javaClass.simpleName} ==")
        shownViews(activity.window.decorView).forEach { describe(it)?.let { line -> appendLine("  $line") } }
        dialog()?.let { dialog ->
            appendLine("  [dialog]")
            shownViews(dialog.window!!.decorView).forEach { describe(it)?.let { line -> appendLine("    $line") } }
        }
        if (ShadowToast.shownToastCount() > shownToasts) appendLine("  [toast] ${ShadowToast.getTextOfLatestToast()}")
        shownToasts = ShadowToast.shownToastCount()
        host.externalIntents.drop(shownExternal).forEach { appendLine("  [external] ${external(it)}") }
        shownExternal = host.externalIntents.size
    }

    /** The newest dialog, while it shows over the current activity. */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { dialog ->
        dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.any { it === host.current }
    }

    private fun external(intent: Intent): String {
        val inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: return "${intent.action} ${intent.data}"
        return "${intent.action} \"${intent.getCharSequenceExtra(Intent.EXTRA_TITLE)}\": ${inner.action} ${inner.data} " +
            "subject=\"${inner.getStringExtra(Intent.EXTRA_SUBJECT)}\" text=\"${inner.getStringExtra(Intent.EXTRA_TEXT)}\""
    }

    /** Views that are shown, leaving out a closed drawer. */
    private fun shownViews(view: View): List<View> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val parent = view.parent
        if (parent is DrawerLayout && (view.layoutParams as DrawerLayout.LayoutParams).gravity != Gravity.NO_GRAVITY &&
            !parent.isDrawerVisible(view)) return emptyList()
        val children = (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { shownViews(group.getChildAt(it)) } }
        return listOf(view) + children.orEmpty()
    }

    private fun describe(view: View): String? {
        val parts = mutableListOf<String>()
        when (view) {
            is TextView -> {
                if (view.text.isEmpty() && view !is EditText && view !is CompoundButton) return null
                parts += "${view.javaClass.simpleName} \"${view.text}\""
                if (view is EditText && view.hint != null) parts += "hint \"${view.hint}\""
                if (view is CompoundButton) parts += "text colour #%06X".format(view.currentTextColor and 0xFFFFFF)
            }
            is ImageView -> parts += "${view.javaClass.simpleName} \"${view.contentDescription ?: ""}\" " + when {
                view.drawable != null -> "showing ${view.drawable.javaClass.simpleName}"
                view.background is VectorDrawableCompat -> "showing a vector background"
                else -> "empty"
            }
            is androidx.appcompat.widget.Toolbar -> parts += "Toolbar \"${view.title ?: ""}\" \"${view.subtitle ?: ""}\""
            is androidx.cardview.widget.CardView -> parts += "CardView"
            else -> return null
        }
        (idName(view) ?: view.id.takeIf { it > 0 }?.toString())?.let { parts.add(0, it) }
        (view.background as? ColorDrawable)?.let { parts += "colour #%06X".format(it.color and 0xFFFFFF) }
        if (!view.isEnabled) parts += "disabled"
        return parts.joinToString(" ")
    }

    private fun idName(view: View): String? =
        if (view.id == View.NO_ID || view.id ushr 24 == 0) null else runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull()

    companion object {
        private const val SETTLE_MS = 300L
    }
}
