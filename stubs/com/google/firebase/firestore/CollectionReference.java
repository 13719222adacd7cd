/*
 * Stand-in for Cloud Firestore's CollectionReference.
 */
package com.google.firebase.firestore;

import java.util.LinkedHashMap;
import java.util.UUID;

public class CollectionReference extends Query {
    CollectionReference(String collection) {
        super(collection, new LinkedHashMap<>());
    }

    /** A reference with a new, random id. */
    public DocumentReference document() {
        return document(UUID.randomUUID().toString().replace("-", "").substring(0, 20));
    }

    public DocumentReference document(String id) {
        return new DocumentReference(collection, id);
    }
}
