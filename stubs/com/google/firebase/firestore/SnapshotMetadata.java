// Part of the small working replacement for Cloud Firestore (see FirebaseFirestore.kt).
// The store applies each write at once and keeps no cache, so no snapshot has pending writes or
// comes from a cache.
package com.google.firebase.firestore;

public class SnapshotMetadata {

    SnapshotMetadata() {
    }

    public boolean hasPendingWrites() {
        return false;
    }

    public boolean isFromCache() {
        return false;
    }
}
