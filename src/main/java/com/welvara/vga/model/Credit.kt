/*
 * Title and link pair; both default to empty strings.
 */
package com.welvara.vga.model

data class Credit(
    val title: String = "",
    val link: String = ""
)
