/*
 * Stand-in for Cloud Firestore's FieldValue: array union and removal on a stored list.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Only arrayUnion and arrayRemove exist here; the real FieldValue also offers delete,
 * serverTimestamp and increment.
 */
public class FieldValue {
    private final boolean union;
    private final List<Object> elements;

    private FieldValue(boolean union, Object... elements) {
        this.union = union;
        this.elements = new ArrayList<>();
        for (Object element : elements) this.elements.add(FirebaseFirestore.stored(element));
    }

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(true, elements);
    }

    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(false, elements);
    }

    @SuppressWarnings("unchecked")
    Object applyTo(Object old) {
        List<Object> list = old instanceof List ? new ArrayList<>((List<Object>) old) : new ArrayList<>();
        for (Object element : elements) {
            if (!union) list.removeAll(Arrays.asList(element));
            else if (!list.contains(element)) list.add(element);
        }
        return list;
    }
}
