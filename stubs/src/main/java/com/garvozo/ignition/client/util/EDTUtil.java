// Stand-in for the host client's event-thread helpers: delayed, coalesced and first-display runs on the
// Swing event thread.
package com.garvozo.ignition.client.util;

import java.awt.Component;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public final class EDTUtil {

    private static final Set<Runnable> pending = Collections.newSetFromMap(new IdentityHashMap<>());
    private static final Map<Runnable, Timer> timers = new IdentityHashMap<>();
    private static final Map<Runnable, Runnable> memoized = new WeakHashMap<>();

    private EDTUtil() {
    }

    /** Runs the runnable on the event thread; while a run of the same runnable is pending, no second one is queued. */
    public static void coalescingInvokeLater(Runnable runnable) {
        synchronized (pending) {
            if (!pending.add(runnable)) {
                return;
            }
        }
        SwingUtilities.invokeLater(() -> {
            synchronized (pending) {
                pending.remove(runnable);
            }
            runnable.run();
        });
    }

    /** Runs the runnable on the event thread once no further call for it came within the delay. */
    public static void coalescingInvokeLater(Runnable runnable, long delayMillis) {
        SwingUtilities.invokeLater(() -> {
            Timer timer = timers.get(runnable);
            if (timer == null) {
                timer = new Timer((int) delayMillis, e -> {
                    timers.remove(runnable);
                    runnable.run();
                });
                timer.setRepeats(false);
                timers.put(runnable, timer);
                timer.start();
            } else {
                timer.restart();
            }
        });
    }

    /** Runs the runnable on the event thread after the delay. */
    public static void invokeLater(Runnable runnable, long delayMillis) {
        Timer timer = new Timer((int) delayMillis, e -> runnable.run());
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Runs the runnable on the event thread once the component is first shown. When it is showing already, the run
     * is queued and no listener is returned; else the returned listener (removed after its run) may be removed by
     * the caller to cancel.
     */
    public static Optional<HierarchyListener> invokeAfterFirstDisplayed(Component component, Runnable runnable) {
        if (component.isShowing()) {
            SwingUtilities.invokeLater(runnable);
            return Optional.empty();
        }
        HierarchyListener listener = new HierarchyListener() {
            @Override
            public void hierarchyChanged(HierarchyEvent e) {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0 && component.isShowing()) {
                    component.removeHierarchyListener(this);
                    SwingUtilities.invokeLater(runnable);
                }
            }
        };
        component.addHierarchyListener(listener);
        return Optional.of(listener);
    }

    /** One wrapper per runnable, so that repeated coalescing calls with it collapse into one run. */
    public static Runnable memoize(Runnable runnable) {
        synchronized (memoized) {
            return memoized.computeIfAbsent(runnable, r -> r::run);
        }
    }
}
