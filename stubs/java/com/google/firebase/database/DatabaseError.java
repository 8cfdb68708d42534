// Stand-in for Firebase Realtime Database's DatabaseError: why a listener was cancelled; the
// in-memory database never cancels one.
package com.google.firebase.database;

public class DatabaseError {
}
