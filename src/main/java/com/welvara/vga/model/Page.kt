/*
 * Holds one lesson page, with German and Spanish title and statement text, and its contents.
 */
package com.welvara.vga.model

import java.io.Serializable

data class Page(val titleDE: String, val titleES: String, val exerciseType: String, val statementDE: String, val statementES: String, val contents: List<Content>) : Serializable {
    /**
     * Firebase needs a no-argument constructor to build a Page from a snapshot.
     */
    constructor() : this("", "", "", "", "", emptyList())
}
