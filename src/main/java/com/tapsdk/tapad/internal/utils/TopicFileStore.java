/*
 * Static file store rooted at the app's files directory; init must run before any other call. Each
 * write replaces a topic's whole file, and each read returns the whole file.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * One file per topic under the app's files folder; a topic name with "/" makes sub-folders.
 */
public class TopicFileStore {
    private static File root;

    public static void init(Context context) {
        root = context.getApplicationContext().getFilesDir();
    }

    public static void write(byte[] data, String topic) {
        File file = new File(root, topic);
        // For a topic exp_topic/app1, this creates the exp_topic folder before the file is opened.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            // Failures are only logged, so callers cannot tell that a write was lost.
            TapADLogger.e("TopicFileStore write " + topic + " failed: " + e);
        }
    }

    public static byte[] read(String topic) throws IOException {
        File file = new File(root, topic);
        byte[] data = new byte[(int) file.length()];
        // A missing file throws FileNotFoundException when it is opened.
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return data;
    }

    public static void delete(String topic) {
        new File(root, topic).delete();
    }
}
