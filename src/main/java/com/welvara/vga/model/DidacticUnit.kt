/*
 * Unit record of titles, status fields and requiresResources, all empty by default.
 */
package com.welvara.vga.model

data class DidacticUnit(
        val titleDE: String = "",
        val titleES: String = "",
        val status: String = "",
        val statusMessage: String = "",
        val requiresResources: String = ""
)
