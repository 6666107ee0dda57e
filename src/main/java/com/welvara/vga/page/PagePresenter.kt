/*
 * Maps image and audio resource paths to file URIs under the cache directory. Both methods build
 * the path the same way, so images and audio share one folder per level and unit.
 */
package com.welvara.vga.page

import android.net.Uri

import com.welvara.vga.extensions.buildCachePath

import java.io.File

class PagePresenter : PageContract.PresenterInterface {
    override fun getImageUri(
        cacheDirectory: File,
        level: String,
        didacticUnitNumber: Int,
        resourcePath: String
    ): Uri {
        // resourcePath is appended to the result of buildCachePath as plain text, with no
        // separator added here; the unit number goes in as decimal text, e.g. 3 becomes "3".
        return Uri.fromFile(File("${buildCachePath(cacheDirectory, level, didacticUnitNumber.toString())}${resourcePath}"))
    }

    override fun getAudioUri(
        cacheDirectory: File,
        level: String,
        didacticUnitNumber: Int,
        resourcePath: String
    ): Uri {
        return Uri.fromFile(File("${buildCachePath(cacheDirectory, level, didacticUnitNumber.toString())}${resourcePath}"))
    }
}
