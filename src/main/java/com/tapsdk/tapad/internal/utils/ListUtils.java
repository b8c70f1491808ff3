/*
 * List helper that always returns a fresh ArrayList.
 */
package com.tapsdk.tapad.internal.utils;

import java.util.ArrayList;
import java.util.List;

public class ListUtils {
    /**
     * The first n items, or an empty list for null.
     */
    public static <T> List<T> limit(List<T> list, int n) {
        if (list == null) {
            return new ArrayList<>();
        }
        // A copy, not a view: a size-3 list with n 5 gives all 3 items, and a negative n makes
        // subList throw.
        return new ArrayList<>(list.subList(0, Math.min(n, list.size())));
    }
}
