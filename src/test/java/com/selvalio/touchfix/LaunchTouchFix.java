/*
 * Asserts nothing and prints a timeline for a person to read. It launches at UI state 1 and moves
 * the clock 50 ms at a time for 200 steps, 10 s in all. It prints each new toast and each change
 * in whether the credits or the arrow panel show, then every log item the run produced.
 */
package com.selvalio.touchfix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.ShadowTouchFixNative;

/**
 * The start: launches TouchFixActivity as Android does, on the stand-in game at UI state 1, runs
 * it through startup and prints the app's log and the toasts it showed.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTouchFix extends TouchFixHarness {
    @Test
    public void start() {
        ShadowTouchFixNative.uiState = 1;
        launch();
        int toasts = 0;
        boolean credits = false, panel = false;
        for (int step = 0; step < 200; step++) {
            advance(50);
            // Only the latest toast is printed, so if two appear within one step the first is not
            // printed.
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("TOAST: " + ShadowToast.getTextOfLatestToast());
            }
            // Each flag mirrors the last visibility printed, so a line appears only when it
            // changes.
            if (credits().isShown() != credits) {
                credits = !credits;
                System.out.println("SCREEN: credits " + (credits ? "shown" : "ended"));
            }
            if (panel().isShown() != panel) {
                panel = !panel;
                System.out.println("SCREEN: arrow panel " + (panel ? "shown" : "hidden"));
            }
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println("LOG " + item.type + " " + item.tag + ": " + item.msg
                + (item.throwable != null ? " (" + item.throwable + ")" : ""));
        }
    }
}
