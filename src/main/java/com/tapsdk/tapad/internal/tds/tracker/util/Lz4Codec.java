/*
 * Static helpers around one shared LZ4Factory, chosen once.
 */
package com.tapsdk.tapad.internal.tds.tracker.util;

import net.jpountz.lz4.LZ4Factory;

/**
 * LZ4 block compression, as the log service takes it and as topic files are stored.
 */
public class Lz4Codec {
    private static final LZ4Factory FACTORY = LZ4Factory.fastestInstance();

    public static byte[] compress(byte[] data) {
        return FACTORY.fastCompressor().compress(data);
    }

    /**
     * An LZ4 block does not record its original size, so callers must keep rawLength beside the
     * compressed bytes.
     */
    public static byte[] decompress(byte[] data, int rawLength) {
        return FACTORY.safeDecompressor().decompress(data, rawLength);
    }
}
