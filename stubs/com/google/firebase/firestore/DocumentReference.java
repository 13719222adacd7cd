/*
 * Stand-in for Cloud Firestore's DocumentReference: reads and writes one in-memory document.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final String collection;
    private final String id;

    DocumentReference(String collection, String id) {
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public Task<DocumentSnapshot> get() {
        if (FirebaseFirestore.offline) return FirebaseFirestore.unavailable();
        return Tasks.forResult(new DocumentSnapshot(id, FirebaseFirestore.documents(collection).get(id)));
    }

    public Task<Void> set(Map<String, Object> data) {
        if (FirebaseFirestore.offline) return FirebaseFirestore.unavailable();
        FirebaseFirestore.documents(collection).put(id, write(new LinkedHashMap<>(), data));
        return Tasks.forResult(null);
    }

    /**
     * The options are ignored: every call merges all given fields into the old document, as
     * SetOptions.merge() does in Firestore, with no mergeFields filtering.
     */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        if (FirebaseFirestore.offline) return FirebaseFirestore.unavailable();
        Map<String, Object> old = FirebaseFirestore.documents(collection).get(id);
        FirebaseFirestore.documents(collection).put(id, write(old == null ? new LinkedHashMap<>() : old, data));
        return Tasks.forResult(null);
    }

    public Task<Void> update(Map<String, Object> data) {
        if (FirebaseFirestore.offline) return FirebaseFirestore.unavailable();
        Map<String, Object> old = FirebaseFirestore.documents(collection).get(id);
        if (old == null) return Tasks.forException(new Exception("NOT_FOUND: No document to update: " + id));
        // Keys are written as given, while Firestore's update reads a dotted key as a path into
        // nested maps.
        write(old, data);
        return Tasks.forResult(null);
    }

    public Task<Void> update(String field, Object value) {
        return update(Collections.singletonMap(field, value));
    }

    public Task<Void> delete() {
        if (FirebaseFirestore.offline) return FirebaseFirestore.unavailable();
        FirebaseFirestore.documents(collection).remove(id);
        return Tasks.forResult(null);
    }

    private static Map<String, Object> write(Map<String, Object> document, Map<String, Object> data) {
        data.forEach((field, value) -> document.put(field, value instanceof FieldValue
                ? ((FieldValue) value).applyTo(document.get(field)) : FirebaseFirestore.stored(value)));
        return document;
    }
}
