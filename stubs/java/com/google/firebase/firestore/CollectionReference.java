// Stand-in for Cloud Firestore's CollectionReference: a collection path in the in-memory tree.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

public class CollectionReference {

    private final FirebaseFirestore firestore;
    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = FirebaseFirestore.checkPath(path, false);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(firestore, path + "/" + documentPath);
    }

    public Task<QuerySnapshot> get() {
        return FirebaseFirestore.onMainLooper(() -> new QuerySnapshot(firestore.readCollection(path)));
    }
}
