// Stand-in for Facebook's CallbackManager: hands a login or share screen's result to the callback registered for it.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class CallbackManager {
    private final Map<Integer, FacebookCallback<Object>> callbacks = new HashMap<>();
    private final Map<Integer, Function<Intent, Object>> successes = new HashMap<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    // success gives the callback's result for a RESULT_OK screen, or null when the screen gave none
    @SuppressWarnings("unchecked")
    public <T> void register(int requestCode, FacebookCallback<T> callback, Function<Intent, T> success) {
        callbacks.put(requestCode, (FacebookCallback<Object>) callback);
        successes.put(requestCode, (Function<Intent, Object>) success);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<Object> callback = callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        Object result = resultCode == Activity.RESULT_OK && data != null ? successes.get(requestCode).apply(data) : null;
        String error = data == null ? null : data.getStringExtra("error");
        if (result != null) {
            callback.onSuccess(result);
        } else if (error != null) {
            callback.onError(new FacebookException(error));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
