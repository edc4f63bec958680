// Stand-in for the host platform's text bundle registry: looks keys up in the registered
// java.util.ResourceBundles; a key that no bundle holds answers the key itself.
package com.garvozo.ignition.common;

import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BundleUtil {

    private static final BundleUtil INSTANCE = new BundleUtil();

    private final List<ResourceBundle> bundles = new CopyOnWriteArrayList<>();

    public static BundleUtil get() {
        return INSTANCE;
    }

    /** Registers the bundle {@code bundleName} of the loader if it exists; a missing bundle is skipped. */
    public void addBundle(String prefix, ClassLoader loader, String bundleName) {
        try {
            bundles.add(ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader));
        } catch (MissingResourceException ignored) {
            // no bundle of that name: keys fall back to themselves
        }
    }

    public String getString(String key) {
        for (ResourceBundle bundle : bundles) {
            if (bundle.containsKey(key)) {
                return bundle.getString(key);
            }
        }
        return key;
    }
}
