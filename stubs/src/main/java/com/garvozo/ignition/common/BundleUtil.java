// Stand-in for the host platform's text bundle registry: looks keys up in the registered
// java.util.ResourceBundles; a key that no bundle holds answers the key itself.
package com.garvozo.ignition.common;

import java.text.MessageFormat;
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

    /** Like getString; the stand-in answers a key that no bundle holds with the key itself either way. */
    public String getStringLenient(String key) {
        return getString(key);
    }

    /** The text of the key; with arguments it is a MessageFormat pattern ({0}, {1}...) filled with them. */
    public static String i18n(String key, Object... args) {
        String text = INSTANCE.getString(key);
        return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
    }
}
