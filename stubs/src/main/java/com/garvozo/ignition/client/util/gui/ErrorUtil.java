// Stand-in for the host client's error and confirmation dialogs.
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ErrorUtil {

    private static final Logger log = LoggerFactory.getLogger(ErrorUtil.class);

    private ErrorUtil() {
    }

    public static void showError(String message) {
        showError(message, BundleUtil.i18n("words.error"));
    }

    public static void showError(Throwable error) {
        showError(null, error);
    }

    public static void showError(String message, Throwable error) {
        log.error(message == null ? "Error" : message, error);
        String text = error == null ? message
            : message == null ? String.valueOf(error.getMessage() == null ? error : error.getMessage())
            : message + "\n" + (error.getMessage() == null ? error : error.getMessage());
        showError(text, BundleUtil.i18n("words.error"));
    }

    public static void showError(String message, String title) {
        JOptionPane.showMessageDialog(activeWindow(), message, title, JOptionPane.ERROR_MESSAGE);
    }

    public static boolean showConfirm(String message, String title) {
        return showConfirm(activeWindow(), message, title);
    }

    public static boolean showConfirm(Component parent, String message, String title) {
        return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION)
            == JOptionPane.YES_OPTION;
    }

    private static Component activeWindow() {
        return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    }
}
