/*
 * Declares the presenter that PageActivity uses: both methods turn a cache directory, level, unit
 * number and relative resource path into a Uri.
 */
package com.welvara.vga.page

import android.net.Uri

import java.io.File

class PageContract {
    interface PresenterInterface {
        fun getImageUri(
            cacheDirectory: File,
            level: String,
            didacticUnitNumber: Int,
            resourcePath: String
        ): Uri

        fun getAudioUri(
            cacheDirectory: File,
            level: String,
            didacticUnitNumber: Int,
            resourcePath: String
        ): Uri
    }
}
