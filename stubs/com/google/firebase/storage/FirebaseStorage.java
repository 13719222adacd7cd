/*
 * Stand-in for Cloud Storage (com.google.firebase.storage), a server that cannot be had here:
 * files as bytes by path, in memory. Hook: reset().
 */
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static FirebaseStorage instance;
    static final Map<String, byte[]> files = new HashMap<>();

    public static FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(path);
    }

    public static void reset() {
        files.clear();
        instance = null;
    }
}
