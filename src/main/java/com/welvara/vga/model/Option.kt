/*
 * Serializable so that Content, which holds a list of these, can serialize; fields default to
 * empty.
 */
package com.welvara.vga.model

import java.io.Serializable

data class Option(
    val de: String = "",
    val imagePath: String = "",
    val audioPath: String = ""
) : Serializable
