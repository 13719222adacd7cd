/*
 * Stand-in for Cloud Firestore (com.google.firebase.firestore), a server that cannot be had here:
 * collections of documents in memory, with values kept as Firestore keeps them (whole numbers as
 * Long, fractions as Double). Every call answers with a completed Task. Hooks: setOffline(offline),
 * under which every call fails as the server cannot be reached, and reset().
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    /** Documents by collection and id, in the order they were made. */
    static final Map<String, Map<String, Map<String, Object>>> store = new LinkedHashMap<>();
    static boolean offline;

    public static FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String name) {
        return new CollectionReference(name);
    }

    public static void setOffline(boolean offline) {
        FirebaseFirestore.offline = offline;
    }

    static <T> Task<T> unavailable() {
        return Tasks.forException(new Exception("UNAVAILABLE: the server cannot be reached"));
    }

    static Map<String, Map<String, Object>> documents(String collection) {
        return store.computeIfAbsent(collection, c -> new LinkedHashMap<>());
    }

    /** A stored copy: Integer becomes Long, Float becomes Double, maps and lists are copied. */
    @SuppressWarnings("unchecked")
    static Object stored(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Map) {
            Map<String, Object> copy = new LinkedHashMap<>();
            ((Map<String, Object>) value).forEach((k, v) -> copy.put(k, stored(v)));
            return copy;
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object v : (List<Object>) value) copy.add(stored(v));
            return copy;
        }
        return value;
    }

    public static void reset() {
        store.clear();
        offline = false;
        instance = null;
    }
}
