/*
 * Stand-in for the push vendor's service (the app names no vendor, and no push server can be
 * had here). When the app registers it hands out a token at once, as a vendor's service does;
 * it never delivers a message.
 */
package com.mivenex.pushservice;

import android.content.Context;

import java.util.UUID;

public class PushService {
    public static final String CHANNEL = "standin";

    public interface TokenListener {
        void onToken(String channel, String token);
    }

    public static void register(Context context, TokenListener listener) {
        listener.onToken(CHANNEL, "standin-" + UUID.randomUUID());
    }
}
