/*
 * Stand-in for GlideToVectorYou (not served): parses the SVG file at a file uri with AndroidSVG and
 * sets it on the image view. A file that can't be read or parsed leaves the view as it was.
 */
package com.github.twocoffeesoneteam.glidetovectoryou

import android.app.Activity
import android.graphics.drawable.PictureDrawable
import android.net.Uri
import android.util.Log
import android.widget.ImageView
import com.caverock.androidsvg.SVG
import java.io.File

object GlideToVectorYou {
    @JvmStatic
    fun justLoadImage(activity: Activity, uri: Uri, imageView: ImageView) {
        try {
            val svg = File(uri.path.orEmpty()).inputStream().use { SVG.getFromInputStream(it) }
            imageView.setImageDrawable(PictureDrawable(svg.renderToPicture()))
        } catch (e: Exception) {
            Log.w("GlideToVectorYou", "Can't load $uri in ${activity.localClassName}", e)
        }
    }
}
