package com.garvozo.reporting.common.util;

import com.garvozo.rm.editor.RMEditor;
import com.garvozo.rm.shape.RMShape;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Helpers for the data keys that report shapes show ({@code @key@}) and bind to.
 */
public final class DataKeyUtils {

    private DataKeyUtils() {
    }

    /** The key as it stands in report text: {@code @key@}. */
    public static String getKey(String key) {
        return "@" + key + "@";
    }

    /**
     * The dataset key that drives the main editor's selected shape: the key of the selected shape itself (e.g. a
     * table) or else of its nearest ancestor that has one. Null when nothing is selected or no shape has a key.
     */
    public static String getSelectedDataKey() {
        RMEditor editor = RMEditor.getMainEditor();
        RMShape shape = editor == null ? null : editor.getSelectedOrSuperSelectedShape();
        for (; shape != null; shape = shape.getParent()) {
            String datasetKey = shape.getDatasetKey();
            if (datasetKey != null && !datasetKey.isBlank()) {
                return datasetKey;
            }
        }
        return null;
    }

    /**
     * Makes a key relative to the datasets the shape sits in: for a shape in a table over "orders", the key
     * "orders.amount" becomes "amount". The dataset keys of the shape's ancestors are joined from the outermost
     * one; the longest of these paths that prefixes the key is removed. Surrounding '@' are kept.
     */
    public static String getRelativizedKey(RMShape shape, String key) {
        if (key == null || shape == null) {
            return key;
        }
        boolean wrapped = key.length() > 1 && key.startsWith("@") && key.endsWith("@");
        String bare = wrapped ? key.substring(1, key.length() - 1) : key;

        Deque<String> datasetKeys = new ArrayDeque<>();
        for (RMShape parent = shape.getParent(); parent != null; parent = parent.getParent()) {
            String datasetKey = parent.getDatasetKey();
            if (datasetKey != null && !datasetKey.isBlank()) {
                datasetKeys.addFirst(datasetKey);
            }
        }
        String relative = bare;
        String path = null;
        for (String datasetKey : datasetKeys) {
            path = path == null ? datasetKey : path + "." + datasetKey;
            if (bare.startsWith(path + ".")) {
                relative = bare.substring(path.length() + 1);
            } else if (bare.startsWith(datasetKey + ".")) {
                relative = bare.substring(datasetKey.length() + 1);
            }
        }
        return wrapped ? "@" + relative + "@" : relative;
    }
}
