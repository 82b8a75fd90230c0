package com.selvalio.touchfix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Starts TouchFixActivity from the manifest's launcher entry, with window focus as the system
 * gives it, and runs its loopers.
 */
abstract class TouchFixHarness {
    ActivityController<TouchFixActivity> controller;
    TouchFixActivity activity;

    TouchFixActivity launch() {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent launcher =
            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(TouchFixActivity.class, launcher).setup()
            .windowFocusChanged(true);
        activity = controller.get();
        return activity;
    }

    /** The overlay that TouchFixActivity adds above the Unity player. */
    ViewGroup overlay() {
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
    }

    View credits() {
        return overlay().getChildAt(2);
    }

    ViewGroup panel() {
        return (ViewGroup) overlay().getChildAt(0);
    }

    /** Arrows by index: 0 left, 1 up, 2 down, 3 right. */
    Button arrow(int index) {
        final ViewGroup row = (ViewGroup) panel().getChildAt(index == 1 ? 0 : 1);
        return (Button) row.getChildAt(new int[]{0, 1, 1, 2}[index]);
    }

    Button sit() {
        return (Button) ((ViewGroup) overlay().getChildAt(1)).getChildAt(0);
    }

    /** Moves the clock on in 50 ms steps, letting the GL thread answer each step's events. */
    void advance(long millis) {
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - passed)));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
