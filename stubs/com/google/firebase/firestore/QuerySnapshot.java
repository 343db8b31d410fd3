// Part of the small working replacement for Cloud Firestore (see FirebaseFirestore.kt):
// a query's result count and the changes since its last snapshot.
package com.google.firebase.firestore;

import java.util.List;

public class QuerySnapshot {

    private final int size;
    private final List<DocumentChange> documentChanges;
    private final SnapshotMetadata metadata = new SnapshotMetadata();

    QuerySnapshot(int size, List<DocumentChange> documentChanges) {
        this.size = size;
        this.documentChanges = documentChanges;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public int size() {
        return size;
    }

    public List<DocumentChange> getDocumentChanges() {
        return documentChanges;
    }
}
