/*
 * Wraps Firebase Authentication and Realtime Database calls in RxJava Observables. The account
 * methods turn one completion callback into a single true value or an error. The data methods
 * instead attach a value listener to a fixed database path and emit the decoded list each time
 * that node changes. They remove the listener when the subscriber disposes. All of them share the
 * singleton auth and database instances held in the two fields.
 */
package com.welvara.vga.model

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.GenericTypeIndicator
import com.google.firebase.database.ValueEventListener
import io.reactivex.Observable

open class RemoteDataSource {

    private val auth = FirebaseAuth.getInstance()
    private val database = FirebaseDatabase.getInstance()

    /**
     * Returns true if account was successfully created
     */
    open fun createAccount(email: String, password: String): Observable<Boolean> {
        return Observable.create { emitter ->
            auth.createUserWithEmailAndPassword(email, password)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            emitter.onNext(true)
                        } else {
                            // The task's exception is wrapped, so subscribers receive a
                            // RuntimeException whose cause is the Firebase failure.
                            emitter.onError(RuntimeException(task.exception))
                        }
                        // Runs after both branches, but RxJava's create emitter ignores it after
                        // onError, so a subscriber sees either true then completion or only the
                        // error.
                        emitter.onComplete()
                    }
        }
    }

    /**
     * If login successful returns true, or an exception otherwise.
     */
    open fun login(email: String, password: String): Observable<Boolean> {
        return Observable.create { emitter ->
            auth.signInWithEmailAndPassword(email, password)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            emitter.onNext(true)
                        } else {
                            emitter.onError(RuntimeException(task.exception))
                        }
                        emitter.onComplete()
                    }
        }
    }

    /**
     * Returns true if current user is still authenticated
     */
    open fun stillAuthenticated(): Boolean {
        // A null current user means nobody is signed in; this reads the same singleton the auth
        // field holds.
        return FirebaseAuth.getInstance().currentUser != null
    }

    /**
     * Logout. Returns true if successful, false otherwise.
     */
    open fun logout(): Observable<Boolean> {
        return Observable.create { emitter ->
            auth.signOut()
            // signOut acts at once, so checking straight after it reports whether the sign-out
            // took effect rather than waiting for a callback.
            emitter.onNext(!stillAuthenticated())
            emitter.onComplete()
        }
    }

    /**
     * Method to send a password reset email to the user specified by [email]. If successful,
     * returns true or an exception otherwise.
     */
    open fun sendPasswordResetEmail(email: String): Observable<Boolean> {
        return Observable.create { emitter ->
            auth.sendPasswordResetEmail(email)
                    .addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            emitter.onNext(true)
                        } else {
                            emitter.onError(RuntimeException(task.exception))
                        }
                        emitter.onComplete()
                    }
        }
    }

    /**
     * Returns the current user email
     */
    open fun getCurrentUserEmail(): String {
        // With no user, or no email, the safe call gives null and toString turns it into the text
        // "null", not an empty string.
        return FirebaseAuth.getInstance().currentUser?.email.toString()
    }

    /**
     * Returns a list of [Credit]
     */
    open fun getCredits(): Observable<List<Credit>> {
        return Observable.create { emitter ->
            val listener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // A missing or empty node has zero children, so nothing is emitted and the
                    // subscriber simply waits for a later change.
                    if (dataSnapshot.childrenCount > 0) {
                        // The anonymous GenericTypeIndicator subclass keeps the List<Credit> type
                        // at runtime, so Firebase can map each child to a Credit.
                        val credits = dataSnapshot.getValue(object : GenericTypeIndicator<List<Credit>>() {})
                        emitter.onNext(credits!!)
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    // Errors are only pushed to a live subscriber; after disposal RxJava would
                    // otherwise route them to its global undeliverable-error handler.
                    if (!emitter.isDisposed) {
                        emitter.onError(databaseError.toException())
                    }
                }
            }
            // The listener stays attached until the subscription is disposed, so the stream emits
            // again on every change to credits and never completes.
            val reference = database.reference.child("credits")
            reference.addValueEventListener(listener)
            // The cancellable runs when the subscriber disposes, detaching the listener so no
            // further snapshots reach a dead emitter.
            emitter.setCancellable { reference.removeEventListener(listener) }
        }
    }

    /**
     * Listens to the indexes node and emits true whenever it has children
     */
    open fun cacheIndexes(): Observable<Boolean> {
        return Observable.create { emitter ->
            val listener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Only a signal is emitted and the snapshot content is discarded; it fires
                    // again on every change while the node stays non-empty.
                    if (dataSnapshot.childrenCount > 0) {
                        emitter.onNext(true)
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    if (!emitter.isDisposed) {
                        emitter.onError(databaseError.toException())
                    }
                }
            }
            val reference = database.reference.child("indexes")
            reference.addValueEventListener(listener)
            emitter.setCancellable { reference.removeEventListener(listener) }
        }
    }

    /**
     * Returns a list of didactic units for the given level specified by [level]
     */
    open fun getLevelIndex(level: String): Observable<List<DidacticUnit>> {
        return Observable.create { emitter ->
            val listener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.childrenCount > 0) {
                        val didacticUnitsList = dataSnapshot.getValue(object : GenericTypeIndicator<List<DidacticUnit>>() {})
                        emitter.onNext(didacticUnitsList!!)
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    if (!emitter.isDisposed) {
                        emitter.onError(databaseError.toException())
                    }
                }
            }
            // For level L this reads indexes/levels/L/didacticUnits, the same subtree that
            // cacheIndexes watches as a whole.
            val reference = database.reference.child("indexes").child("levels").child(level).child("didacticUnits")
            reference.addValueEventListener(listener)
            emitter.setCancellable { reference.removeEventListener(listener) }
        }
    }


    /**
     * Returns a list of pages for a single didactic unit
     */
    open fun getDidacticUnitPages(level: String, didacticUnitNumber: Int): Observable<List<Page>> {
        return Observable.create { emitter ->
            val listener = object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    if (dataSnapshot.childrenCount > 0) {
                        // Each child is built into a Page through its no-argument constructor and
                        // matching property names.
                        val pagesList = dataSnapshot.getValue(object : GenericTypeIndicator<List<Page>>() {})
                        emitter.onNext(pagesList!!)
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    if (!emitter.isDisposed) {
                        emitter.onError(databaseError.toException())
                    }
                }
            }
            // Didactic units are numbered from 1, but stored zero-based
            val reference = database.reference.child("stuff").child("levels").child(level).child("didacticUnits").child((didacticUnitNumber - 1).toString()).child("pages")
            // For example, unit 3 of level L reads stuff/levels/L/didacticUnits/2/pages, under a
            // different root from the index paths.
            reference.addValueEventListener(listener)
            emitter.setCancellable { reference.removeEventListener(listener) }
        }
    }

}
