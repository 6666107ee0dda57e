/*
 * Stand-in for Firebase Authentication (a sign-in service, not rebuilt): one instance per process,
 * accounts kept in memory, answers through play-services-tasks Tasks.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser(val email: String?)

class FirebaseAuthException(message: String) : Exception(message)

class FirebaseAuth private constructor() {
    private val accounts = mutableMapOf<String, String>()

    var currentUser: FirebaseUser? = null
        private set

    @Synchronized
    fun createUserWithEmailAndPassword(email: String, password: String): Task<FirebaseUser> = when {
        // Only emptiness is checked here, while Firebase also refuses a badly formatted email
        // address or a password under six characters.
        email.isEmpty() || password.isEmpty() -> refuse("The email address and the password must not be empty.")
        accounts.containsKey(email) -> refuse("The email address is already in use by another account.")
        else -> {
            accounts[email] = password
            signIn(email)
        }
    }

    @Synchronized
    fun signInWithEmailAndPassword(email: String, password: String): Task<FirebaseUser> = when (accounts[email]) {
        null -> refuse("There is no user record corresponding to this email address.")
        password -> signIn(email)
        else -> refuse("The password is invalid.")
    }

    @Synchronized
    fun sendPasswordResetEmail(email: String): Task<Void> =
        if (accounts.containsKey(email)) Tasks.forResult(null)
        else refuse("There is no user record corresponding to this email address.")

    @Synchronized
    fun signOut() {
        currentUser = null
    }

    private fun signIn(email: String): Task<FirebaseUser> {
        val user = FirebaseUser(email)
        currentUser = user
        return Tasks.forResult(user)
    }

    private fun <T> refuse(message: String): Task<T> = Tasks.forException(FirebaseAuthException(message))

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
