/*
 * Stand-in for the push-service client that the app uses: there is no push service here, so it
 * only keeps, in memory, that the app subscribed, enabled push and registered with its sender id.
 */
package com.push;

import android.content.Context;

public final class PushManager {

    static boolean subscribed;
    static boolean enabled;
    static String senderId;

    private PushManager() {
    }

    public static void subscribe(Context context) {
        subscribed = true;
    }

    public static void enable(Context context) {
        enabled = true;
    }

    public static void register(Context context, String sender) {
        senderId = sender;
    }
}
