/*
 * Serializable record whose string fields and Option list all default to empty, allowing
 * no-argument construction.
 */
package com.welvara.vga.model

import java.io.Serializable

data class Content(
        val de: String = "",
        val type: String = "",
        val imagePath: String = "",
        val audioPath: String = "",
        val correctOptionSequence: String = "",
        val options: List<Option> = listOf()) : Serializable
