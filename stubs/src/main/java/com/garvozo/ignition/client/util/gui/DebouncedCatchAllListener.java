// Stand-in for the host client's debounced text listener: runs the callback once typing pauses.
package com.garvozo.ignition.client.util.gui;

import javax.swing.Timer;
import javax.swing.text.JTextComponent;

public final class DebouncedCatchAllListener {

    private static final int DELAY_MILLIS = 300;

    private DebouncedCatchAllListener() {
    }

    public static void install(JTextComponent field, Runnable callback) {
        Timer timer = new Timer(DELAY_MILLIS, e -> callback.run());
        timer.setRepeats(false);
        field.getDocument().addDocumentListener(new CatchAllListener() {
            @Override
            protected void onChange() {
                timer.restart();
            }
        });
    }
}
