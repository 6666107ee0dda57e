/*
 * Stand-in for Firebase Cloud Storage (a server that can't be had here): the bucket is the local
 * folder named by the system property "vga.storage" (default stubs/data/storage). Answers through
 * play-services-tasks Tasks.
 */
package com.google.firebase.storage

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.FileNotFoundException

class FirebaseStorage private constructor() {
    val reference: StorageReference
        get() = StorageReference("")

    companion object {
        private val instance = FirebaseStorage()

        @JvmStatic
        fun getInstance(): FirebaseStorage = instance
    }
}

class StorageReference internal constructor(private val path: String) {
    val name: String
        get() = path.substringAfterLast('/')

    private val file: File
        get() = File(System.getProperty("vga.storage", "stubs/data/storage"), path)

    fun child(pathString: String): StorageReference =
        StorageReference((path.split('/') + pathString.split('/')).filter { it.isNotEmpty() }.joinToString("/"))

    /** The files directly inside this folder; an absent folder lists nothing. */
    fun listAll(): Task<ListResult> =
        Tasks.forResult(ListResult(file.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }.map { child(it.name) }))

    /** Copies the stored file to [destinationFile]. */
    fun getFile(destinationFile: File): Task<File> = whenStored { it.copyTo(destinationFile, overwrite = true) }

    val metadata: Task<StorageMetadata>
        get() = whenStored { StorageMetadata(it.lastModified(), it.length()) }

    private fun <T> whenStored(work: (File) -> T): Task<T> = try {
        if (!file.isFile) throw FileNotFoundException("Object does not exist at location: $path")
        Tasks.forResult(work(file))
    } catch (e: Exception) {
        Tasks.forException(e)
    }
}

class ListResult internal constructor(val items: List<StorageReference>)

class StorageMetadata internal constructor(val updatedTimeMillis: Long, val sizeBytes: Long)
