/*
 * Mirrors a remote Firebase Storage folder into a local cache directory, with each step wrapped in
 * an RxJava Observable. Listing yields the bare file names of the remote folder. Synchronizing a
 * name downloads it when the cached copy is missing, older or a different size. Pruning deletes
 * cached files whose names are not in a given list and then writes a completion marker. Each
 * Observable emits a single value from a Storage task callback, and all remote paths resolve
 * against one shared root reference.
 */
package com.welvara.vga.model

import com.google.firebase.ktx.Firebase
import com.google.firebase.storage.ktx.storage
import com.welvara.vga.extensions.didacticUnitDownloadCompletedFile
import io.reactivex.Observable
import java.io.File

open class RemoteFileSource {
    private val storageReference = Firebase.storage.reference

    /**
     * Emits only item names, not full paths; listAll reports subfolders separately, so their
     * contents are not included.
     */
    open fun getDidacticUnitResourcesList(didacticUnitRemotePath: String): Observable<List<String>> {
        return Observable.create { subscriber ->
            storageReference.child(didacticUnitRemotePath).listAll()
                .addOnSuccessListener { result ->
                    subscriber.onNext(result.items.map { it.name })
                }
                .addOnFailureListener {
                    // A disposed emitter would pass the error to RxJava's global error handler
                    // instead.
                    if (!subscriber.isDisposed) {
                        subscriber.onError(it)
                    }
                }
        }
    }

    open fun synchronizeResource(
        resourceName: String,
        cachePath: String,
        remotePath: String
    ): Observable<Boolean> {
        return Observable.create { subscriber ->
            val resourceFile = File(cachePath, resourceName)
            // A missing file is downloaded straight into the cache, and the task's success flag is
            // emitted.
            if (!resourceFile.exists()) {
                storageReference.child("$remotePath/$resourceName").getFile(resourceFile)
                    .addOnCompleteListener {
                        subscriber.onNext(it.isSuccessful)
                    }
            } else {
                val resourceReference = storageReference.child("$remotePath/$resourceName")
                // A metadata failure emits false rather than an error.
                resourceReference.metadata.addOnSuccessListener {
                    // Download again when the remote copy is newer or its size differs from the cached file
                    if (it.updatedTimeMillis > resourceFile.lastModified() || it.sizeBytes != resourceFile.length()) {
                        storageReference.child("$remotePath/$resourceName").getFile(resourceFile)
                            .addOnCompleteListener {
                                subscriber.onNext(it.isSuccessful)
                            }
                    } else {
                        // The file is already current, so this counts as success without any
                        // transfer.
                        subscriber.onNext(true)
                    }
                }.addOnFailureListener {
                    subscriber.onNext(false)
                }
            }
        }
    }

    open fun postSynchronizeResources(cachePath: String, resourceList: List<String>): Observable<Boolean> {
        return Observable.create { subscriber ->
            // Remove cached files that are no longer part of the resource list
            File(cachePath).walkTopDown().forEach {
                if (it.isFile && !resourceList.contains(it.name)) {
                    it.delete()
                }
            }

            // The marker is created after pruning so the loop cannot delete it; createNewFile
            // leaves an existing marker unchanged.
            val downloadCompleteFile = didacticUnitDownloadCompletedFile(cachePath)
            downloadCompleteFile.createNewFile()

            // Emits true whether or not each delete succeeded.
            subscriber.onNext(true)
        }
    }
}
