/*
 * Stand-in for Cloud Functions' HttpsCallableReference: answers with a Task completed by the
 * backend function's result, or failed by its error (an unknown name fails).
 */
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    @SuppressWarnings("unchecked")
    public Task<HttpsCallableResult> call(Object data) {
        try {
            return Tasks.forResult(new HttpsCallableResult(Backend.run(name, (Map<String, Object>) data)));
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
