/*
 * Singleton around android.util.Base64 that uses the same flag to encode and decode.
 */
package com.tapsdk.tapad.internal.y;

import android.util.Base64;

/**
 * Base64 without line breaks, for cipher text.
 */
public class ByteCodec {
    private static final ByteCodec INSTANCE = new ByteCodec();

    public static ByteCodec getInstance() {
        return INSTANCE;
    }

    public String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public byte[] decode(String text) {
        // Input that is not valid Base64 throws IllegalArgumentException.
        return Base64.decode(text, Base64.NO_WRAP);
    }
}
