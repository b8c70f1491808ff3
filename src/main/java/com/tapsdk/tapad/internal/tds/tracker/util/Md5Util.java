/*
 * Static MD5 helper built on okio's ByteString; callers needing upper case must convert.
 */
package com.tapsdk.tapad.internal.tds.tracker.util;

import okio.ByteString;

public class Md5Util {
    /**
     * The MD5 digest of the data in lower-case hex.
     */
    public static String md5Hex(byte[] data) {
        return ByteString.of(data).md5().hex();
    }
}
