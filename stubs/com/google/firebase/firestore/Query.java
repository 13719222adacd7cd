/*
 * Stand-in for Cloud Firestore's Query: equality filters over one in-memory collection.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final String collection;
    private final Map<String, Object> filters;

    Query(String collection, Map<String, Object> filters) {
        this.collection = collection;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> more = new LinkedHashMap<>(filters);
        more.put(field, FirebaseFirestore.stored(value));
        return new Query(collection, more);
    }

    public Task<QuerySnapshot> get() {
        if (FirebaseFirestore.offline) return FirebaseFirestore.unavailable();
        List<DocumentSnapshot> found = new ArrayList<>();
        FirebaseFirestore.documents(collection).forEach((id, data) -> {
            for (Map.Entry<String, Object> filter : filters.entrySet())
                if (!Objects.equals(data.get(filter.getKey()), filter.getValue())) return;
            found.add(new DocumentSnapshot(id, data));
        });
        return Tasks.forResult(new QuerySnapshot(found));
    }
}
