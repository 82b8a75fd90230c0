/*
 * Base for the activity tests. It launches the activity from the launcher intent, keeps every
 * event that reaches the player view, and finds overlay views by their place in the view tree, so
 * the view helpers only work after launch has run. It also builds multi-pointer MotionEvents and
 * drives the clock and all loopers. Any throwable handed to the default handler during a test
 * fails it in noThreadDied.
 */
package com.selvalio.touchfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.ShadowTouchFixNative;

/**
 * Starts TouchFixActivity from the manifest's launcher entry, with window focus as the system
 * gives it, and runs its loopers.
 */
abstract class TouchFixHarness {
    /**
     * Events are copied with obtain, since the framework may recycle a dispatched event once the
     * listener returns.
     */
    final List<MotionEvent> unityEvents = new ArrayList<>();
    ActivityController<TouchFixActivity> controller;
    TouchFixActivity activity;

    /** What the app's crash recorder handed on: no thread may die during a test. */
    private final List<Throwable> uncaught = new ArrayList<>();

    @Before
    public void resetGame() {
        // reset clears the records and the fields of ShadowTouchFixNative before each test.
        ShadowTouchFixNative.reset();
        // The app's crash recorder is expected to wrap this handler, so anything it passes on
        // lands in uncaught.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> uncaught.add(throwable));
    }

    @After
    public void noThreadDied() {
        assertEquals(List.of(), uncaught);
    }

    void launch() {
        final Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the launcher activity from the manifest, so the test
        // starts it the same way the launcher does.
        final Intent launcher =
            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // setup runs create, start and resume; window focus is then given, since the system gives
        // it after resume.
        controller = Robolectric.buildActivity(TouchFixActivity.class, launcher).setup()
            .windowFocusChanged(true);
        activity = controller.get();
        // ArrayList.add always returns true, so the listener consumes every event and the view's
        // own touch handling never runs.
        unity().setOnTouchListener((view, event) -> unityEvents.add(MotionEvent.obtain(event)));
    }

    /** A point on the game, away from every control. */
    static final float[] GAME = {160f, 100f};

    void ready(int uiState) {
        ShadowTouchFixNative.uiState = uiState;
        launch();
        // One second lets the startup steps run before the test goes on.
        advance(1_000);
    }

    /** Lets the credits end, so the controls below them take input. */
    void readyPastCredits(int uiState) {
        ready(uiState);
        // The tap on the game starts the credits' end, and 500 ms lets them close.
        touch(MotionEvent.ACTION_DOWN, 0, GAME);
        touch(MotionEvent.ACTION_UP, 0, GAME);
        advance(500);
        // reset drops the tap's records and also clears uiState, so the state is set again and one
        // more step applies it.
        ShadowTouchFixNative.reset();
        ShadowTouchFixNative.uiState = uiState;
        advance(100);
    }

    /** The Unity player view; the events that reach it are kept in unityEvents. */
    ViewGroup unity() {
        // The player view is child 0 of the content view, and the overlay is child 1.
        return (ViewGroup) content().getChildAt(0);
    }

    private ViewGroup content() {
        return activity.findViewById(android.R.id.content);
    }

    /** The centre of a view on the screen. */
    static float[] center(View view) {
        final int[] origin = new int[2];
        view.getLocationOnScreen(origin);
        // The centre is the on-screen origin plus half the size; a 100 by 60 view at 20,40 gives
        // 70,70.
        return new float[]{origin[0] + view.getWidth() * 0.5f, origin[1] + view.getHeight() * 0.5f};
    }

    /**
     * Dispatches a touch event to the activity with one finger per x,y pair, finger n having
     * pointer id n; index is the pointer that the action is about.
     */
    boolean touch(int action, int index, float... xy) {
        // The pointer index is shifted into the action's index bits; POINTER_DOWN for index 1
        // becomes 0x0105.
        return activity.dispatchTouchEvent(event(MotionEvent.TOOL_TYPE_FINGER,
            action | index << MotionEvent.ACTION_POINTER_INDEX_SHIFT, xy));
    }

    static MotionEvent event(int toolType, int action, float... xy) {
        // Integer division drops an odd trailing value.
        final int count = xy.length / 2;
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        final MotionEvent.PointerCoords[] coordinates = new MotionEvent.PointerCoords[count];
        for (int pointer = 0; pointer < count; pointer++) {
            properties[pointer] = new MotionEvent.PointerProperties();
            properties[pointer].id = pointer;
            properties[pointer].toolType = toolType;
            coordinates[pointer] = new MotionEvent.PointerCoords();
            coordinates[pointer].x = xy[2 * pointer];
            coordinates[pointer].y = xy[2 * pointer + 1];
            coordinates[pointer].pressure = 1f;
            coordinates[pointer].size = 1f;
        }
        final long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; the source follows the tool type, so a mouse
        // event claims a mouse device and every other event a touchscreen.
        return MotionEvent.obtain(now, now, action, count, properties, coordinates, 0, 0, 1f, 1f,
            0, 0, toolType == MotionEvent.TOOL_TYPE_MOUSE
                ? InputDevice.SOURCE_MOUSE : InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    /** The overlay that TouchFixActivity adds above the Unity player. */
    ViewGroup overlay() {
        return (ViewGroup) content().getChildAt(1);
    }

    View credits() {
        // The credits are the overlay's child 2, above the panel at 0 and the sit container at 1.
        return overlay().getChildAt(2);
    }

    ViewGroup panel() {
        return (ViewGroup) overlay().getChildAt(0);
    }

    /** Arrows by index: 0 left, 1 up, 2 down, 3 right. */
    Button arrow(int index) {
        // Up is child 1 of row 0; left, down and right are children 0, 1 and 2 of row 1.
        final ViewGroup row = (ViewGroup) panel().getChildAt(index == 1 ? 0 : 1);
        return (Button) row.getChildAt(new int[]{0, 1, 1, 2}[index]);
    }

    Button sit() {
        return (Button) ((ViewGroup) overlay().getChildAt(1)).getChildAt(0);
    }

    /** The views of a type under root, depth first. */
    static <T extends View> List<T> find(View root, Class<T> type) {
        final List<T> found = new ArrayList<>();
        // The root itself counts, and children follow in child order, so the result is in
        // pre-order.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) root).getChildCount(); index++) {
                found.addAll(find(((ViewGroup) root).getChildAt(index), type));
            }
        }
        return found;
    }

    File folder() {
        // The folder lies under the app's external files directory, so tests see the files the app
        // writes there.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
            "touchfix-diagnostics");
    }

    /** A file of the diagnostics folder, read once no report is being written. */
    String read(String name) throws Exception {
        // The lock only holds off writers that lock the same activity object.
        synchronized (activity) {
            return new String(Files.readAllBytes(new File(folder(), name).toPath()),
                StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper until the condition holds, while other threads do their work. */
    void await(BooleanSupplier condition) throws Exception {
        // It polls up to 200 times at 25 ms, about 5 s; the final assert turns a timeout into a
        // test failure.
        for (int wait = 0; wait < 200 && !condition.getAsBoolean(); wait++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Moves the clock on in 50 ms steps, letting the GL thread answer each step's events. */
    void advance(long millis) {
        // The last step is shorter: advance(1_234) runs 24 steps of 50 ms and one of 34 ms, and
        // advance(0) does nothing.
        for (long passed = 0; passed < millis; passed += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, millis - passed)));
            // Every other looper is idled after each main step, and the main looper again
            // afterwards, so work posted between the threads settles within the step.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
