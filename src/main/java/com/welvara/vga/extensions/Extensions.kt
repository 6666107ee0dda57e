package com.welvara.vga.extensions

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.welvara.vga.R
import com.welvara.vga.home.HomeActivity
import java.io.File

/**
 * Get the color for a specific level.
 * @param level String
 * @return Int
 */
@ColorRes
fun levelColor(level: String) = when (level) {
    // A level outside the four constants falls back to the primary color.
    HomeActivity.LEVEL_A1 -> R.color.colorA1
    HomeActivity.LEVEL_A2 -> R.color.colorA2
    HomeActivity.LEVEL_B1 -> R.color.colorB1
    HomeActivity.LEVEL_B2 -> R.color.colorB2
    else -> R.color.colorPrimary
}

/**
 * Get the color dark for a specific level.
 * @param level String
 * @return Int
 */
@ColorRes
fun levelDarkColor(level: String) = when (level) {
    // A level outside the four constants falls back to the primary dark color.
    HomeActivity.LEVEL_A1 -> R.color.colorA1Dark
    HomeActivity.LEVEL_A2 -> R.color.colorA2Dark
    HomeActivity.LEVEL_B1 -> R.color.colorB1Dark
    HomeActivity.LEVEL_B2 -> R.color.colorB2Dark
    else -> R.color.colorPrimaryDark
}

/**
 * Get the icon for a specific level.
 * @param level String
 * @return Int
 */
@DrawableRes
fun levelIcon(level: String) = when (level) {
    // A level outside the four constants falls back to the A1 icon.
    HomeActivity.LEVEL_A1 -> R.drawable.ic_a1
    HomeActivity.LEVEL_A2 -> R.drawable.ic_a2
    HomeActivity.LEVEL_B1 -> R.drawable.ic_b1
    HomeActivity.LEVEL_B2 -> R.drawable.ic_b2
    else -> R.drawable.ic_a1
}

/**
 * Create the directory for a didactic unit.
 * @param path String
 */
fun createDidacticUnitDirectory(path: String) {
    // mkdirs also creates any missing parent directories, and an existing directory is left
    // untouched.
    File(path).apply {
        if (!exists())
            mkdirs()
    }
}

/**
 * Build the remote path of a specific didactic unit.
 * @param level String
 * @param didacticUnitNumber String
 * @return String
 */
fun buildDidacticUnitRemotePath(
    level: String,
    didacticUnitNumber: String
): String {
    // The result always ends with a slash. For example, level "a1" and unit "3" give
    // "levels/a1/didactic-units/3/".
    return "levels/$level/didactic-units/$didacticUnitNumber/"
}

/**
 * Build the cache path of a specific didactic unit.
 * @param cacheDirectory File
 * @param level String
 * @param didacticUnitNumber String
 * @return String
 */
fun buildCachePath(
    cacheDirectory: File,
    level: String,
    didacticUnitNumber: String
): String {
    // For example, cache dir "/data/cache", level "a1" and unit "3" give
    // "/data/cache/levels/a1/didactic-units/3/". Appending "/name" to that yields a doubled
    // separator, which java.io.File collapses.
    return cacheDirectory.toString() + "/" + buildDidacticUnitRemotePath(
        level,
        didacticUnitNumber
    )
}

/**
 * Delete the completed file of a didactic unit.
 * @param cachePath String
 */
fun didacticUnitDeleteDownloadCompletedFile(cachePath: String) {
    // The file name must match the one in didacticUnitDownloadCompletedFile, or
    // didacticUnitDownloaded keeps returning true after this call.
    File("$cachePath/didactic_unit_download_completed").apply {
        if (exists())
            delete()
    }
}

/**
 * Returns the completed file of a didactic unit.
 * @param cachePath String
 * @return File
 */
fun didacticUnitDownloadCompletedFile(
    cachePath: String
): File {
    // This marker file's name is shared with didacticUnitDeleteDownloadCompletedFile.
    return File("$cachePath/didactic_unit_download_completed")
}

/**
 * Return if a didactic unit is downloaded.
 * @param cacheDirectory File
 * @param level String
 * @param didacticUnitNumber String
 * @return Boolean
 */
fun didacticUnitDownloaded(
    cacheDirectory: File,
    level: String,
    didacticUnitNumber: String
): Boolean {
    val cachePath = buildCachePath(
        cacheDirectory,
        level,
        didacticUnitNumber
    )
    val didacticUnitDownloadCompletedFile = didacticUnitDownloadCompletedFile(cachePath)
    // A unit counts as downloaded only when the marker file exists. The unit's other files are
    // never checked.
    return didacticUnitDownloadCompletedFile.exists()
}

/**
 * Returns a progress dialog showing the given message.
 * @param context Context
 * @param progressColor Int
 * @param message String
 * @return AlertDialog
 */
fun setProgressDialog(
    context: Context,
    @ColorRes progressColor: Int,
    message: String
): AlertDialog {

    // The padding is in raw pixels, not dp, so its visual size varies with screen density.
    val llPadding = 30
    val ll = LinearLayout(context)
    ll.orientation = LinearLayout.HORIZONTAL
    ll.setPadding(llPadding, llPadding, llPadding, llPadding)
    ll.gravity = Gravity.CENTER
    var llParam = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    llParam.gravity = Gravity.CENTER
    ll.layoutParams = llParam

    val progressBar = ProgressBar(context)
    progressBar.isIndeterminate = true
    progressBar.setPadding(0, 0, llPadding, 0)
    progressBar.layoutParams = llParam
    // The tint is only applied from API 21 onward. Older devices show the default indeterminate
    // color.
    if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
        progressBar.indeterminateTintList =
            ColorStateList.valueOf(ContextCompat.getColor(context, progressColor))
    }

    // The text view gets a fresh params object so it does not share the progress bar's instance.
    llParam = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    llParam.gravity = Gravity.CENTER
    val tvText = TextView(context)
    tvText.text = message
    // The message text is always black, whatever the dialog theme.
    tvText.setTextColor(Color.BLACK)
    tvText.textSize = 20f
    tvText.layoutParams = llParam

    ll.addView(progressBar)
    ll.addView(tvText)

    val builder = AlertDialog.Builder(context)
    // Back or an outside touch dismisses the dialog.
    builder.setCancelable(true)
    builder.setView(ll)

    val dialog = builder.create()
    // The window is resized to wrap the content instead of the builder's default width.
    dialog.window?.let {
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window?.attributes)
        layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
        layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
        dialog.window?.attributes = layoutParams
    }
    return dialog
}

/**
 * Send an email to feedback.
 * @param context Context
 * @param subject String
 * @param body String
 * @param emailClientChooserTitle String
 */
fun sendFeedbackEmail(context: Context, subject: String, body: String, emailClientChooserTitle: String) {
    val intent = Intent(Intent.ACTION_SENDTO).apply {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        data = Uri.parse("mailto:feedback@mail.example")
        putExtra(Intent.EXTRA_SUBJECT, subject)
        putExtra(Intent.EXTRA_TEXT, body)
    }
    ContextCompat.startActivity(context, Intent.createChooser(intent, emailClientChooserTitle), null)
}

/**
 * Hide the android keyboard on screen.
 * @receiver Activity
 * @param view View
 */
fun Activity.hideSoftKeyboard(view: View) {
    val imm = getSystemService(AppCompatActivity.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.hideSoftInputFromWindow(view.windowToken, 0)
}
