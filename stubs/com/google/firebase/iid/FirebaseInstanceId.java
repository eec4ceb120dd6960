// Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid), which no registry here
// serves: a push service is not rebuilt. The instance id is made once per process; a token is that
// id joined with the scope and sender id. getToken blocks, so on the main thread it fails.
package com.google.firebase.iid;

import android.os.Looper;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;

    private final String id = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken(String senderId, String scope) throws IOException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IOException("MAIN_THREAD");
        }
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return id + ":" + scope + ":" + senderId;
    }
}
