// Stand-in for Firebase Realtime Database's DatabaseReference: a node of a tree that holds no data, so a value
// listener gets one onDataChange with an empty snapshot, posted to the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class DatabaseReference {

    private final String path; // the node this refers to; every node of the empty tree is null
    private final Handler main = new Handler(Looper.getMainLooper());

    DatabaseReference(String path) {
        this.path = path;
    }

    public void keepSynced(boolean keepSynced) {
        // Nothing to keep: the tree is in memory.
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        main.postAtTime(() -> listener.onDataChange(new DataSnapshot(null)), listener, SystemClock.uptimeMillis());
        return listener;
    }

    /** A removed listener is not told of the value any more. */
    public void removeEventListener(ValueEventListener listener) {
        main.removeCallbacksAndMessages(listener);
    }
}
