// Stand-in for Cloud Firestore's DocumentReference: a document path in the in-memory tree; set() writes it at once.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.Map;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = FirebaseFirestore.checkPath(path, true);
    }

    public String getId() {
        return FirebaseFirestore.lastSegment(path);
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, path + "/" + collectionPath);
    }

    public Task<DocumentSnapshot> get() {
        return FirebaseFirestore.onMainLooper(() -> firestore.read(path));
    }

    public Task<Void> set(Map<String, Object> data) {
        firestore.write(path, data);
        return FirebaseFirestore.onMainLooper(() -> null);
    }
}
