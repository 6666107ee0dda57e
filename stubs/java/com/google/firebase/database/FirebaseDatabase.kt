/*
 * Stand-in for the Firebase Realtime Database (a server that can't be had here): it serves the JSON
 * tree of the file named by the system property "vga.database" (default stubs/data/database.json),
 * mapping nodes into model classes with Gson. Listeners are called on the main thread, as Firebase
 * calls them, and only while they are attached.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.io.File
import java.lang.reflect.ParameterizedType
import java.util.concurrent.ConcurrentHashMap

private val attached = ConcurrentHashMap.newKeySet<ValueEventListener>()

class FirebaseDatabase private constructor() {
    val reference: DatabaseReference
        get() = DatabaseReference(emptyList())

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

class DatabaseReference internal constructor(private val path: List<String>) {
    fun child(pathString: String): DatabaseReference =
        DatabaseReference(path + pathString.split('/').filter { it.isNotEmpty() })

    /** Attaches [listener], reads the tree now and answers once with this node, or with the reason it can't be read. */
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        attached += listener
        val file = File(System.getProperty("vga.database", "stubs/data/database.json"))
        val answer = try {
            val node = path.fold<String, JsonElement?>(JsonParser.parseString(file.readText())) { node, key ->
                when {
                    node == null -> null
                    node.isJsonObject -> node.asJsonObject.get(key)
                    node.isJsonArray -> key.toIntOrNull()?.let { node.asJsonArray.takeIf { a -> it in 0 until a.size() }?.get(it) }
                    else -> null
                }
            }
            Runnable { listener.onDataChange(DataSnapshot(node)) }
        } catch (e: Exception) {
            Runnable { listener.onCancelled(DatabaseError("Can't read the database $file: ${e.message}")) }
        }
        Handler(Looper.getMainLooper()).post { if (listener in attached) answer.run() }
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        attached -= listener
    }
}

class DataSnapshot internal constructor(private val node: JsonElement?) {
    val childrenCount: Long
        get() = when {
            node == null -> 0
            node.isJsonObject -> node.asJsonObject.size().toLong()
            node.isJsonArray -> node.asJsonArray.size().toLong()
            else -> 0
        }

    fun <T> getValue(typeIndicator: GenericTypeIndicator<T>): T? {
        val type = (typeIndicator.javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
        return Gson().fromJson<T>(node, type)
    }
}

abstract class GenericTypeIndicator<T>

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(databaseError: DatabaseError)
}

class DatabaseException(message: String) : RuntimeException(message)

class DatabaseError internal constructor(private val message: String) {
    fun toException(): DatabaseException = DatabaseException(message)
}
