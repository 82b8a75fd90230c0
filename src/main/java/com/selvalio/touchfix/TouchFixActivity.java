/*
 * Extends the Unity player activity with a native input bridge, a startup credits screen, a
 * name-entry dialog and a diagnostics export. After the native library loads, a polled installer
 * queues nativeInstall onto Unity's GL thread through the reflected queueGLThreadEvent method, and
 * a result of 1 enables the on-screen buttons. Three loops share one main-thread Handler: the
 * installer every 500 ms, a credits loop every 200 ms that drives nativeStartupStep, and a 50 ms
 * loop that polls native UI, sit and name state to relabel, enable and show controls. Touches are
 * split per finger: fingers on controls become counted button holds, and the others go to the game
 * as normalized native touches and as a filtered MotionEvent.
 */
package com.selvalio.touchfix;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import io.avm.r7.s;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Unity activity that adds on-screen touch controls, startup credits and diagnostics. */
public class TouchFixActivity extends UnityPlayerActivity {
    private static final String TAG = "SelvalioTouchFix";
    /**
     * Request code that onActivityResult matches to recognise the result of the create-document
     * picker opened from the diagnostics dialog.
     */
    private static final int EXPORT_DIAGNOSTICS = 7301;

    /**
     * Returns 1 when the bridge is ready and a negative value on a hard failure; any other value
     * makes the installer queue another attempt on a later tick.
     */
    private native static int nativeInstall();

    /**
     * Receives coordinates already divided by the render surface size in sendTouch, keyed by the
     * MotionEvent pointer id.
     */
    private native static void nativeTouch(int pointerId, int action, float x, float y);

    /**
     * Called only when a code's hold count moves from 0 to 1 (down) or from 1 to 0 (up), so
     * several fingers or keys on one code produce a single press.
     */
    private native static void nativeSetButton(int code, boolean down);

    /**
     * Used instead of a normal release when a hold is dropped without completing, such as a finger
     * sliding off a button or a reset of all controls.
     */
    private native static void nativeCancelButton(int code);

    /**
     * Called from releaseControls, and only while libraryLoaded is still true.
     */
    private native static void nativeReleaseAll();

    /**
     * 0 hides the arrow panel, 2 switches the arrow codes to 10 to 13, and 3, 4 and 5 disable
     * single arrows; 5 also selects the centred page-turn layout.
     */
    private native static int nativeUiState();

    /**
     * 0 hides the sit button, 2 enables it and lets a completed tap call nativeRequestSit; other
     * values show it disabled.
     */
    private native static int nativeSitState();

    private native static void nativeRequestSit();

    /**
     * Takes 0 while the credits wait, 1 once they should advance and 2 to force an end; a result
     * of 1 shows the credits, while 2 or a negative value ends the loop.
     */
    private native static int nativeStartupStep(int action);

    /**
     * Called before super.onCreate; a false result is only logged and startup continues.
     */
    private native static boolean nativePrepareStartup();

    /**
     * A non-zero token identifies a pending name request; a change of token closes any open dialog
     * and reloads the draft.
     */
    private native static int nativeNameToken();

    /**
     * Supplies the starting draft text for a new token.
     */
    private native static String nativeNameText(int token);

    /**
     * Maximum name length for the token; a value of zero or less keeps the dialog from opening on
     * that tick.
     */
    private native static int nativeNameLimit(int token);

    /**
     * True when the name is accepted, which records the token as submitted and closes the dialog.
     */
    private native static boolean nativeSubmitName(int token, String name);

    /**
     * Called for every event whose first pointer is a mouse, before that event goes through the
     * normal dispatch unchanged.
     */
    private native static void nativeMouseMode();

    /**
     * Runs every polling Runnable and delayed release on the main thread, so fields touched only
     * from these callbacks and from touch handling need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the four arrows and the sit button; they are enabled together when the bridge becomes
     * ready and unpressed together on a reset.
     */
    private final List<Button> actionButtons = new ArrayList<>();
    /**
     * Indexed 0 left, 1 up, 2 down, 3 right, matching the arrows built in createPanel and the
     * per-index rules in roomControls.
     */
    private final Button[] directions = new Button[4];
    /**
     * Hold count per button code, indexed directly by the code, so every code used must lie in 0
     * to 16; the arrows use 3 to 6 and 10 to 13, and back uses 14.
     */
    private final int[] buttonHolds = new int[17];
    /**
     * Maps the id of each finger held on a control to that control and the code it had when
     * pressed.
     */
    private final Map<Integer, DirectionPress> directionPresses = new HashMap<>();
    /**
     * Ids of fingers currently streamed to nativeTouch; a finger is dropped when it leaves the
     * render surface.
     */
    private final Set<Integer> gamePointers = new HashSet<>();
    /**
     * Ids of fingers that went down on a control; they are stripped from events passed on to the
     * Unity view until they lift.
     */
    private final Set<Integer> controlPointers = new HashSet<>();

    private LinearLayout panel;
    private FrameLayout overlay;
    private Button sitButton;
    private View renderSurface;
    private AlertDialog nameDialog;
    private EditText nameEditor;
    private Method queueUnity;
    private File exportZip;
    private boolean libraryLoaded;
    /**
     * Volatile because the GL-thread and worker-thread lambdas read these flags alongside the main
     * thread.
     */
    private volatile boolean ready;
    private volatile boolean stopped;
    /**
     * Set on the main thread and cleared on the GL thread once nativeInstall returns, so only one
     * install job is pending at a time.
     */
    private volatile boolean installQueued;
    /**
     * Installer ticks counted; past 180 ticks at 500 ms, about 90 seconds, the bridge is reported
     * as failed.
     */
    private int attempts;
    /**
     * Last UI state from nativeUiState, so relabeling and re-tagging run only when the state
     * changes; it starts at 0.
     */
    private int lastUiKind;
    /**
     * Bumped on each reset of the controls, so the delayed back release queued by onBackPressed is
     * skipped if a reset happened in between.
     */
    private int inputEpoch;
    /**
     * Pairs the back key's down with its up, so repeats or an unmatched up cannot unbalance the
     * hold count for code 14.
     */
    private boolean backHeld;
    /**
     * Keeps the name dialog from opening, or its keyboard from being shown, while the activity is
     * paused.
     */
    private boolean activityPaused;
    /**
     * True from the third finger until the last finger lifts; while set, every touch is consumed.
     */
    private boolean diagnosticGesture;
    private boolean startupComplete;
    /**
     * Set when a startup step is queued and cleared on the main thread when it returns, so only
     * one step is in flight.
     */
    private volatile boolean startupQueued;
    /**
     * Startup steps queued so far; past 450 the next step is forced to action 2.
     */
    private int startupAttempts;
    private View creditsLayer;
    /**
     * Keeps a touch that began on the credits consumed until it lifts, even if the layer hides
     * during the gesture.
     */
    private boolean creditsTouch;
    /**
     * Set by a tap; makes the next startup step ask to advance without waiting the full 6 seconds.
     */
    private boolean creditsAdvance;
    /**
     * Set on the first tick that sends action 1; it also switches the footer text of the credits.
     */
    private boolean creditsAdvanceSent;
    /**
     * Uptime when native first reported the credits shown; 0 means they have not been shown yet.
     */
    private long creditsShownAt;
    /**
     * Uptime of the first advance request, the start of the 15-second limit before a forced end.
     */
    private long creditsLoadingAt;
    private int nameToken;
    private String nameDraft = "";
    /**
     * Token whose name was accepted, so the dialog is not reopened for it while nativeNameToken
     * keeps returning it.
     */
    private int submittedNameToken;

    /**
     * Repeats until the bridge is ready, the activity stops, the library is marked unusable or the
     * queue method is missing; each of these returns before the reschedule, which ends the loop.
     */
    private final Runnable installer = new Runnable() {
        @Override
        public void run() {
            if (stopped || ready || !libraryLoaded || queueUnity == null) return;
            if (++attempts > 180) {
                showFailure("TouchFix: startup did not complete");
                return;
            }
            // While a GL-thread job is pending, ticks only count attempts and reschedule, so
            // install jobs do not pile up.
            if (!installQueued) {
                installQueued = true;
                try {
                    // The job runs on Unity's GL thread, and its result is handed back to the main
                    // thread, where the buttons and flags are changed.
                    queueUnity.invoke(mUnityPlayer, (Runnable) () -> {
                        final int result = nativeInstall();
                        installQueued = false;
                        runOnUiThread(() -> {
                            if (stopped) return;
                            // A result of 0 or any positive value other than 1 leaves the flags
                            // alone, and the next tick queues another attempt.
                            if (result == 1) {
                                ready = true;
                                for (Button button : actionButtons) button.setEnabled(true);
                                Log.i(TAG, "Input bridge ready");
                            } else if (result < 0) {
                                // Clearing libraryLoaded makes the next tick return, and it also
                                // stops the native cancel and release calls in the reset methods.
                                libraryLoaded = false;
                                showFailure("TouchFix: error " + result);
                            }
                        });
                    });
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // On a reflection failure the flags are cleared so the next tick sees
                    // libraryLoaded false and stops.
                    installQueued = false;
                    libraryLoaded = false;
                    Log.e(TAG, "Cannot queue bridge setup", e);
                    showFailure("TouchFix: connection failed");
                }
            }
            // Rescheduled after every tick, including ticks where a job is already pending.
            handler.postDelayed(this, 500L);
        }
    };

    /**
     * Drives the startup credits one native step at a time until a step reports an end or is
     * forced to end; it waits until the input bridge is ready.
     */
    private final Runnable startupCredits = new Runnable() {
        @Override
        public void run() {
            if (stopped || startupComplete) return;
            if (ready && !startupQueued) {
                final long now = SystemClock.uptimeMillis();
                int action = 0;
                // Advances once the credits are shown and either the user tapped or 6 seconds
                // passed; for example, shown at 1000 ms, a tick at 7000 ms sends action 1.
                if (creditsShownAt > 0L && (creditsAdvance || now - creditsShownAt >= 6_000L)) {
                    if (!creditsAdvanceSent) {
                        creditsAdvanceSent = true;
                        creditsLoadingAt = now;
                    }
                    // Gives up after 15 seconds of advancing: with creditsLoadingAt at 7000 ms, a
                    // tick at 22001 ms sends action 2 instead of 1.
                    action = now - creditsLoadingAt > 15_000L ? 2 : 1;
                }
                // Counted only on ticks that actually queue a step, so at 200 ms per tick the
                // forced end comes after at least about 90 seconds.
                if (++startupAttempts > 450) action = 2;
                startupQueued = true;
                try {
                    final int requested = action;
                    queueUnity.invoke(mUnityPlayer, (Runnable) () -> {
                        final int result = nativeStartupStep(requested);
                        runOnUiThread(() -> {
                            // Cleared before the stopped check so the flag never stays set for a
                            // result that arrives late.
                            startupQueued = false;
                            if (stopped) return;
                            // The first report of 1 records the time, drops any held controls so
                            // no finger stays pressed under the layer, and shows the full-screen
                            // credits.
                            if (result == 1 && requested != 2) {
                                if (creditsShownAt == 0L) {
                                    creditsShownAt = SystemClock.uptimeMillis();
                                    releaseControls();
                                    creditsLayer.setVisibility(View.VISIBLE);
                                }
                                creditsLayer.invalidate();
                            } else if (result == 2 || result < 0 || requested == 2) {
                                creditsLayer.setVisibility(View.GONE);
                                startupComplete = true;
                                if (result < 0) {
                                    Log.e(TAG, "Startup credits unavailable; original startup remains accessible");
                                }
                            }
                        });
                    });
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // If the step cannot be queued, the credits are abandoned for good rather than
                    // retried.
                    startupQueued = false;
                    startupComplete = true;
                    creditsLayer.setVisibility(View.GONE);
                    Log.e(TAG, "Cannot queue startup credits", e);
                }
            }
            // Polls every 200 ms until the credits are complete, including while waiting for the
            // bridge.
            if (!startupComplete) handler.postDelayed(this, 200L);
        }
    };

    /**
     * Every 50 ms, syncs the on-screen controls with the native UI state and checks for a pending
     * name request.
     */
    private final Runnable roomControls = new Runnable() {
        @Override
        public void run() {
            if (stopped) return;
            updateNameEditor();
            // State 0, which hides the panel, is used whenever the bridge is not ready or the
            // window lacks focus, so no native query runs then.
            final int state = ready && hasWindowFocus() ? nativeUiState() : 0;
            final boolean shouldShow = state != 0;
            // Sit state is queried only in UI states 1 and 3; in every other state the sit button
            // is hidden.
            final int sit = state == 1 || state == 3 ? nativeSitState() : 0;
            sitButton.setVisibility(sit == 0 ? View.GONE : View.VISIBLE);
            // A visible sit button with a non-zero state other than 2 stays disabled at 30%
            // opacity.
            sitButton.setEnabled(sit == 2);
            sitButton.setAlpha(sit == 2 ? 1.0f : 0.30f);
            for (int code = 0; code < directions.length; code++) {
                // Index 2 (down) is disabled in state 3, and index 1 (up) is disabled in states 4
                // and 5; the others follow only the ready flag.
                final boolean enabled = ready
                    && (code != 2 || state != 3)
                    && (code != 1 || state != 4 && state != 5);
                directions[code].setEnabled(enabled);
                directions[code].setAlpha(enabled ? 1.0f : 0.30f);
            }
            // On a change of state, held arrows are cancelled first, so no hold stays open across
            // a change of codes.
            if (state != lastUiKind) {
                releaseArrowControls();
                lastUiKind = state;
                // Tags are listed in directions order: in state 2, left, up, down and right send
                // 12, 10, 11 and 13; otherwise they send 5, 3, 4 and 6.
                final int[] tags = state == 2
                    ? new int[]{12, 10, 11, 13} : new int[]{5, 3, 4, 6};
                directions[2].setText(state == 5 ? "\u00d7" : "\u2193");
                directions[2].setContentDescription(state == 5 ? "Close rulebook"
                    : state == 4 ? "Leave close-up" : "Move backward");
                directions[0].setContentDescription(state == 5 ? "Previous page" : "Turn left");
                directions[3].setContentDescription(state == 5 ? "Next page" : "Turn right");
                ((View) directions[1].getParent())
                    .setVisibility(state == 5 ? View.GONE : View.VISIBLE);
                final FrameLayout.LayoutParams position =
                    (FrameLayout.LayoutParams) panel.getLayoutParams();
                // The panel is centred at the bottom in state 5 and kept at the bottom left in
                // every other state.
                position.gravity =
                    (state == 5 ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT) | Gravity.BOTTOM;
                panel.setLayoutParams(position);
                for (int code = 0; code < directions.length; code++) {
                    // directionAt reads these tags at press time, so new presses use the new codes
                    // at once.
                    directions[code].setTag(tags[code]);
                }
            }
            // Visibility changes only on a mismatch, and each change also cancels held arrows so a
            // hidden button cannot stay held.
            if (panel != null && (panel.getVisibility() == View.VISIBLE) != shouldShow) {
                releaseArrowControls();
                panel.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
            }
            handler.postDelayed(this, 50);
        }
    };

    /**
     * Runs 750 ms after a third finger lands if the gesture was not broken, writing full
     * diagnostics with the log on a new thread.
     */
    private final Runnable diagnosticHold = () -> {
        if (diagnosticGesture && !stopped) {
            new Thread(() -> writeDiagnostics(true), "TouchFixDiagnostics").start();
        }
    };

    /**
     * Captures the button and its code when the finger lands, so the release uses the same code
     * that was pressed.
     */
    private static final class DirectionPress {
        final Button button;
        final int code;

        DirectionPress(Button button, int code) {
            this.button = button;
            this.code = code;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        s.g(this);
        // Every creation starts a startup report without the system log, written to last-start.txt
        // on a worker thread.
        new Thread(() -> writeDiagnostics(false), "TouchFixDiagnostics").start();
        try {
            // The library is loaded before super.onCreate; if loading throws, libraryLoaded stays
            // false and the installer never runs.
            System.loadLibrary("selvalio_touchfix");
            libraryLoaded = true;
            // libraryLoaded is already true here, so a missing class is only logged and the native
            // library stays in use; initialize=true runs the class's static initializers.
            Class.forName("com.android.support.Main", true, getClassLoader());
            if (!nativePrepareStartup()) Log.e(TAG, "Legacy startup registration failed");
        } catch (ClassNotFoundException | LinkageError | SecurityException e) {
            Log.e(TAG, "Startup bridge unavailable", e);
        }
        // The Unity player that queueUnity, findSurface and sendTouch use is set up by
        // super.onCreate, and addContentView in createPanel layers the overlay over the content
        // set there.
        super.onCreate(savedInstanceState);
        // Gets the same diagnostics directory that writeDiagnostics fills, plus the identity
        // string.
        CrashRecorder.install(new File(getExternalFilesDir(null), "touchfix-diagnostics"), buildIdentity());
        try {
            // A private UnityPlayer method reached by reflection; if it cannot be found,
            // queueUnity stays null and the installer returns on its first tick.
            queueUnity = UnityPlayer.class.getDeclaredMethod("queueGLThreadEvent", Runnable.class);
            queueUnity.setAccessible(true);
        } catch (ReflectiveOperationException | LinkageError | SecurityException e) {
            Log.e(TAG, "Input bridge unavailable; original game remains active", e);
        }
        // The panel must exist before the credits, because the credits view is added to the same
        // overlay and, as the later child, draws above the controls.
        createPanel();
        createStartupCredits();
        // The installer starts after 500 ms, while the control and credits loops start at once;
        // those two keep polling until the bridge is ready.
        handler.postDelayed(installer, 500);
        handler.post(roomControls);
        handler.post(startupCredits);
        Toast.makeText(this, "Version 0.5 · APK downloaded from APKHOST.EXAMPLE",
            Toast.LENGTH_SHORT).show();
        // The second toast comes 2.2 seconds later and is skipped if the activity has stopped or
        // lost focus by then.
        handler.postDelayed(() -> {
            if (!stopped && hasWindowFocus()) {
                Toast.makeText(this, "Fixed by @Zuhimus", Toast.LENGTH_SHORT).show();
            }
        }, 2_200L);
        Log.i(TAG, "Selvalio 0.5; " + Build.MODEL
            + "; Android " + Build.VERSION.RELEASE
            + "; API " + Build.VERSION.SDK_INT
            + "; ABI " + Build.CPU_ABI);
    }

    /**
     * Builds the single identity line placed at the top of each diagnostics report; if the package
     * lookup fails, it still gives the package name.
     */
    private String buildIdentity() {
        try {
            final PackageInfo information =
                getPackageManager().getPackageInfo(getPackageName(), 0);
            return "Selvalio " + information.versionName
                + "; build=" + information.versionCode
                + "; package=" + getPackageName();
        } catch (PackageManager.NameNotFoundException unavailable) {
            return "Selvalio; build unavailable; package=" + getPackageName();
        }
    }

    /**
     * Builds the hidden full-screen credits view, which the credits loop shows and which any tap
     * advances.
     */
    private void createStartupCredits() {
        creditsLayer = new View(this) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Outline of a block letter in a 76 x 100 cell; unknown letters use the 'I' shape.
            private Path glyph(char letter, float x, float y, float scale) {
                final float[] point = switch (letter) {
                    case 'S' -> new float[]{76, 0, 10, 0, 0, 10, 0, 51, 10, 61, 56, 61,
                        56, 78, 0, 78, 0, 100, 66, 100, 76, 90, 76, 49, 66, 39, 20, 39,
                        20, 22, 76, 22};
                    case 'H' -> new float[]{0, 0, 20, 0, 20, 39, 56, 39, 56, 0, 76, 0,
                        76, 100, 56, 100, 56, 61, 20, 61, 20, 100, 0, 100};
                    case 'M' -> new float[]{0, 100, 0, 0, 20, 0, 38, 35, 56, 0, 76, 0,
                        76, 100, 56, 100, 56, 38, 38, 70, 20, 38, 20, 100};
                    case 'Z' -> new float[]{0, 0, 76, 0, 76, 18, 26, 78, 76, 78, 76, 100,
                        0, 100, 0, 82, 50, 22, 0, 22};
                    case 'U' -> new float[]{0, 0, 20, 0, 20, 78, 56, 78, 56, 0, 76, 0,
                        76, 90, 66, 100, 10, 100, 0, 90};
                    default -> new float[]{0, 0, 76, 0, 76, 22, 48, 22, 48, 78, 76, 78,
                        76, 100, 0, 100, 0, 78, 28, 78, 28, 22, 0, 22};
                };
                // The outline joins the array's consecutive x,y pairs, scaled and offset, and
                // closes back to the first point.
                final Path path = new Path();
                path.moveTo(x + point[0] * scale, y + point[1] * scale);
                for (int index = 2; index < point.length; index += 2) {
                    path.lineTo(x + point[index] * scale, y + point[index + 1] * scale);
                }
                path.close();
                return path;
            }

            // Resets fill, colour, typeface and shadow each time, because the glyph passes in
            // onDraw leave the paint stroked and shadowed.
            private void line(Canvas canvas, String text, float y, float size) {
                paint.clearShadowLayer();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.WHITE);
                paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
                paint.setTextSize(size);
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(text, getWidth() * 0.5f, y, paint);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                super.onDraw(canvas);
                canvas.drawColor(Color.BLACK);
                final float w = getWidth(), h = getHeight();
                // Scales stroke widths and text sizes against a 900 by 440 reference; an 1800 by
                // 880 view gives unit 2.
                final float unit = Math.min(w / 900f, h / 440f);
                final String name = "ZUHIMUS";
                // Seven letters of width 76 separated by gaps of 14.
                final float glyphScale = Math.min(w * 0.80f / (7 * 76 + 6 * 14),
                    h * 0.24f / 100f);
                final float advance = (76 + 14) * glyphScale;
                // Centres the row of letters: with the numbers above, (1800 - 616 × 2.112) / 2 is
                // about 249.5 pixels.
                final float left = (w - (7 * 76 + 6 * 14) * glyphScale) * 0.5f;
                final float top = h * 0.13f;
                for (int index = 0; index < name.length(); index++) {
                    final Path path = glyph(name.charAt(index),
                        left + index * advance, top, glyphScale);
                    // Each letter is drawn in three passes: a thick glowing white outline, a black
                    // fill that covers the inner half of the glow, and a thin white outline on
                    // top.
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(3.5f * unit);
                    paint.setShadowLayer(13f * unit, 0f, 0f, Color.WHITE);
                    canvas.drawPath(path, paint);
                    paint.clearShadowLayer();
                    paint.setColor(Color.BLACK);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(path, paint);
                    paint.setColor(Color.WHITE);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1.4f * unit);
                    canvas.drawPath(path, paint);
                }
                final String[] rows = {
                    "Original game: Daniel Mullins Games",
                    "Publisher: Devolver Digital",
                    "Android port: Sample Team",
                    "APK downloaded from APKHOST.EXAMPLE",
                    "Fixes and touch controls: @Zuhimus",
                    "Version 0.5"
                };
                for (int index = 0; index < rows.length; index++) {
                    // Rows start at half the height and are spaced 6.1% of it apart, so the sixth
                    // row sits at 0.805 of the height.
                    line(canvas, rows[index], h * (0.50f + index * 0.061f), 17f * unit);
                }
                // The footer changes once the first advance request has gone out.
                line(canvas,
                    creditsAdvanceSent
                        ? "Starting game..." : "Starting automatically · Tap to continue",
                    h * 0.94f, 13f * unit);
            }
        };
        // A software layer keeps the glow from setShadowLayer visible on paths, since
        // hardware-accelerated canvases may draw shadows only for text.
        creditsLayer.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        creditsLayer.setClickable(true);
        creditsLayer.setVisibility(View.GONE);
        // Clicks also advance, though while the layer is visible the activity's dispatchTouchEvent
        // consumes touches before they reach it.
        creditsLayer.setOnClickListener(view -> advanceCredits());
        overlay.addView(creditsLayer, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Does nothing once the credits are finished or already advancing; otherwise it replaces the
     * pending tick with an immediate one, so the step goes out without waiting up to 200 ms.
     */
    private void advanceCredits() {
        if (startupComplete || creditsAdvance) return;
        creditsAdvance = true;
        creditsLayer.invalidate();
        handler.removeCallbacks(startupCredits);
        handler.post(startupCredits);
    }

    /**
     * Builds the overlay holding the arrow panel and the separate sit button, and adds it over the
     * Unity view.
     */
    private void createPanel() {
        overlay = new FrameLayout(this);
        overlay.setClickable(false);
        overlay.setFocusable(false);
        // Motion splitting lets each finger target a different child, so two arrows can be held at
        // once.
        overlay.setMotionEventSplittingEnabled(true);
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(0, 0, 0, 0);
        // Width is 162 dp, capped at the screen width minus 24 dp for narrow displays.
        final int panelWidth = Math.min(dp(162), getResources().getDisplayMetrics().widthPixels - dp(24));
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            panelWidth, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM);
        params.setMargins(dp(8), dp(8), dp(8), dp(8));
        overlay.addView(panel, params);

        // Flexible spacers on both sides keep the up arrow centred above the down arrow.
        final LinearLayout top = row(panel);
        top.addView(new View(this), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        directions[1] = action(top, "\u2191", 3);
        top.addView(new View(this), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        final LinearLayout bottom = row(panel);
        // Starting tags 5, 4 and 6, with 3 for up, match the codes roomControls assigns in every
        // state but 2.
        directions[0] = action(bottom, "\u2190", 5);
        directions[2] = action(bottom, "\u2193", 4);
        directions[3] = action(bottom, "\u2192", 6);

        // Hidden until roomControls sees a non-zero UI state.
        panel.setVisibility(View.GONE);
        final LinearLayout sitPanel = new LinearLayout(this);
        final FrameLayout.LayoutParams sitParams = new FrameLayout.LayoutParams(
            dp(54), dp(54), Gravity.RIGHT | Gravity.BOTTOM);
        sitParams.setMargins(dp(12), dp(12), dp(12), dp(12));
        overlay.addView(sitPanel, sitParams);
        sitButton = button(sitPanel, "Sit");
        sitButton.setTextSize(14f);
        // Tag -1 means no button code: a release of the sit button calls nativeRequestSit instead
        // of releasing a code.
        sitButton.setTag(-1);
        sitButton.setContentDescription("Sit at the table");
        sitButton.setVisibility(View.GONE);
        actionButtons.add(sitButton);
        addContentView(overlay, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Adds a full-width row 54 dp tall with motion splitting enabled.
     */
    private LinearLayout row(LinearLayout parent) {
        final LinearLayout row = new LinearLayout(this);
        row.setMotionEventSplittingEnabled(true);
        parent.addView(row, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(54)));
        return row;
    }

    /**
     * Arrow buttons start disabled unless the bridge is already ready; the installer enables them
     * later.
     */
    private Button action(LinearLayout parent, String text, int code) {
        final Button result = button(parent, text);
        result.setTag(code);
        result.setEnabled(ready);
        actionButtons.add(result);
        return result;
    }

    /**
     * Creates a round, non-focusable button that shares the row width equally with its siblings.
     */
    private Button button(LinearLayout parent, String text) {
        final Button result = new Button(this) {
            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {
                // A press that starts outside the inscribed circle is refused, so the corners of
                // the square bounds do not trigger the button.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN
                        && !insideDirection(this, event.getX(), event.getY())) {
                    return false;
                }
                return super.dispatchTouchEvent(event);
            }
        };
        result.setText(text);
        result.setTextSize(22f);
        result.setTextColor(0xBFFFFFFF);
        final GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.OVAL);
        normal.setColor(0x44000000);
        final GradientDrawable pressed = new GradientDrawable();
        pressed.setShape(GradientDrawable.OVAL);
        pressed.setColor(0x88000000);
        final StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, pressed);
        background.addState(new int[]{}, normal);
        result.setBackground(background);
        result.setStateListAnimator(null);
        result.setElevation(0f);
        result.setAllCaps(false);
        result.setMinWidth(0);
        result.setMinimumWidth(0);
        result.setMinHeight(0);
        result.setMinimumHeight(0);
        result.setPadding(0, 0, 0, 0);
        // Not focusable, so key events keep going to the game rather than moving focus between
        // buttons.
        result.setFocusable(false);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        params.setMargins(dp(3), dp(3), dp(3), dp(3));
        parent.addView(result, params);
        return result;
    }

    private int dp(float value) {
        // Converts dp to pixels with rounding; at density 2.75, 162 dp gives 445.5, which rounds
        // to 446.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the name dialog is open, keys go through normal dispatch so typing and dialog keys
        // work.
        if (nameDialog != null) return super.dispatchKeyEvent(event);
        // When ready, back is turned into a hold of code 14 for as long as the key is down, and
        // every back event is consumed so the default back handling does not run.
        if (ready && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN
                    && event.getRepeatCount() == 0 && !backHeld) {
                backHeld = true;
                pressAction(14);
            }
            if (event.getAction() == KeyEvent.ACTION_UP && backHeld) {
                backHeld = false;
                releaseAction(14);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != EXPORT_DIAGNOSTICS || resultCode != RESULT_OK
                || data == null || data.getData() == null || exportZip == null) return;
        final File source = exportZip;
        final Uri destinationUri = data.getData();
        new Thread(() -> {
            try (InputStream input = new FileInputStream(source);
                 OutputStream output = getContentResolver().openOutputStream(destinationUri)) {
                // openOutputStream may return null, which is turned into an IOException so the
                // failure toast is shown.
                if (output == null) throw new IOException("No destination stream");
                DiagnosticIO.copyArchive(input, output);
                runOnUiThread(() ->
                    Toast.makeText(this, "Diagnostic ZIP saved", Toast.LENGTH_LONG).show());
            } catch (IOException e) {
                Log.e(TAG, "Cannot export diagnostics", e);
                runOnUiThread(() ->
                    Toast.makeText(this, "Could not export diagnostics", Toast.LENGTH_LONG).show());
            }
        }, "TouchFixExport").start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While the credits are showing, or a touch that began on them continues, every event is
        // consumed, and each first finger down advances the credits.
        if (creditsTouch || creditsLayer != null && creditsLayer.getVisibility() == View.VISIBLE) {
            final int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                creditsTouch = true;
                advanceCredits();
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                creditsTouch = false;
            }
            return true;
        }
        // With the dialog open, or before the bridge is ready, events pass through unchanged and
        // no control or native touch handling runs.
        if (nameDialog != null) return super.dispatchTouchEvent(event);
        if (!ready) return super.dispatchTouchEvent(event);
        // Only the first pointer's tool type is checked.
        if (event.getToolType(0) == MotionEvent.TOOL_TYPE_MOUSE) {
            nativeMouseMode();
            return super.dispatchTouchEvent(event);
        }
        final int action = event.getActionMasked();
        final int index = event.getActionIndex();
        // A copy taken before this event is handled: a finger lifting off a control here is still
        // stripped from the forwarded event, and a finger newly landing on one is added below.
        final Set<Integer> blocked = new HashSet<>(controlPointers);
        // A third finger starts the diagnostics gesture.
        if (event.getPointerCount() >= 3 && action == MotionEvent.ACTION_POINTER_DOWN
                && !diagnosticGesture) {
            releaseControls();
            diagnosticGesture = true;
            final MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
            handler.postDelayed(diagnosticHold, 750);
            return true;
        }
        // During the gesture every event is consumed; any finger lifting stops the pending hold,
        // and the gesture ends only when the last finger lifts or is cancelled.
        if (diagnosticGesture) {
            if (action == MotionEvent.ACTION_POINTER_UP) handler.removeCallbacks(diagnosticHold);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                handler.removeCallbacks(diagnosticHold);
                diagnosticGesture = false;
            }
            return true;
        }

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
            final int pointerId = event.getPointerId(index);
            // getRawX refers to the first pointer, so the offset of this pointer from it in view
            // coordinates is added; with raw 500, pointer 0 at 480 and this pointer at 900, the
            // screen x is 920.
            final Button direction = directionAt(
                event.getRawX() + event.getX(index) - event.getX(0),
                event.getRawY() + event.getY(index) - event.getY(0));
            if (direction != null) {
                controlPointers.add(pointerId);
                blocked.add(pointerId);
                // A disabled control still claims the finger, so it is kept from the game, but no
                // code is pressed.
                if (!direction.isEnabled()) return dispatchGameTouch(event, blocked);
                final int code = (Integer) direction.getTag();
                directionPresses.put(pointerId, new DirectionPress(direction, code));
                direction.setPressed(true);
                // The sit button's negative tag sends no press on down; its action happens only on
                // a release inside it.
                if (code >= 0) pressAction(code);
            } else if (sendTouch(event, index, 0)) {
                gamePointers.add(pointerId);
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Release a held control once its finger slides well outside the button.
            for (Integer pointerId : new ArrayList<>(directionPresses.keySet())) {
                final DirectionPress active = directionPresses.get(pointerId);
                final int pointerIndex = event.findPointerIndex(pointerId);
                final int[] origin = new int[2];
                active.button.getLocationOnScreen(origin);
                // A pointer missing from this event is placed 10,000 pixels away, which forces its
                // release.
                final float centerX = pointerIndex < 0 ? -10_000f
                    : event.getRawX() + event.getX(pointerIndex) - event.getX(0) - origin[0];
                final float centerY = pointerIndex < 0 ? -10_000f
                    : event.getRawY() + event.getY(pointerIndex) - event.getY(0) - origin[1];
                // The release circle is the inscribed radius plus 12 dp of slack: a 100 by 100
                // pixel button at density 2 releases beyond 74 pixels from its centre.
                final float radius = Math.min(active.button.getWidth(), active.button.getHeight()) * 0.5f
                    + dp(12);
                final float deltaX = centerX - active.button.getWidth() * 0.5f;
                final float deltaY = centerY - active.button.getHeight() * 0.5f;
                if (deltaX * deltaX + deltaY * deltaY > radius * radius) {
                    releaseDirection(pointerId);
                }
            }
            // Move events are streamed for tracked game fingers; a finger leaving the surface is
            // cancelled natively by sendTouch and no longer tracked.
            for (int pointer = 0; pointer < event.getPointerCount(); pointer++) {
                final int pointerId = event.getPointerId(pointer);
                if (gamePointers.contains(pointerId)
                        && !sendTouch(event, pointer, 1)) {
                    gamePointers.remove(pointerId);
                }
            }
        } else if (action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_POINTER_UP) {
            final int pointerId = event.getPointerId(index);
            // An up is sent natively only for fingers still tracked, so one that already left the
            // surface gets no second end event.
            if (gamePointers.remove(pointerId)) {
                sendTouch(event, index, 2);
            }
            final DirectionPress active = directionPresses.get(pointerId);
            // Defaults to true when the finger held no control; in that case releaseDirection
            // returns at once.
            boolean inside = true;
            if (active != null) {
                final int[] origin = new int[2];
                active.button.getLocationOnScreen(origin);
                final float centerX = event.getRawX() + event.getX(index) - event.getX(0) - origin[0];
                final float centerY = event.getRawY() + event.getY(index) - event.getY(0) - origin[1];
                inside = insideDirection(active.button, centerX, centerY);
            }
            // Lifting inside the button completes it as a normal release or sit request; lifting
            // outside cancels it.
            releaseDirection(pointerId, inside);
            controlPointers.remove(pointerId);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            releaseControls();
        }
        return dispatchGameTouch(event, blocked);
    }

    // Forwards the event to the game without the pointers that are held on controls.
    private boolean dispatchGameTouch(MotionEvent event, Set<Integer> blocked) {
        if (blocked.isEmpty()) return super.dispatchTouchEvent(event);
        int count = 0;
        for (int pointer = 0; pointer < event.getPointerCount(); pointer++) {
            if (!blocked.contains(event.getPointerId(pointer))) count++;
        }
        if (count == 0) return true;
        final MotionEvent.PointerProperties[] properties =
            new MotionEvent.PointerProperties[count];
        final MotionEvent.PointerCoords[] coordinates =
            new MotionEvent.PointerCoords[count];
        int changed = -1;
        int output = 0;
        for (int pointer = 0; pointer < event.getPointerCount(); pointer++) {
            if (blocked.contains(event.getPointerId(pointer))) continue;
            properties[output] = new MotionEvent.PointerProperties();
            event.getPointerProperties(pointer, properties[output]);
            coordinates[output] = new MotionEvent.PointerCoords();
            event.getPointerCoords(pointer, coordinates[output]);
            // changed becomes the new index of the action pointer, or stays -1 when that pointer
            // is blocked.
            if (pointer == event.getActionIndex()) changed = output;
            output++;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_POINTER_DOWN
                || action == MotionEvent.ACTION_POINTER_UP) {
            // When the blocked finger is the one going down or up, the others just see a move.
            if (changed < 0) action = MotionEvent.ACTION_MOVE;
            else if (count == 1) {
                action = action == MotionEvent.ACTION_POINTER_DOWN
                    ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            } else {
                // Otherwise the new index is encoded: with pointers A (blocked), B and C, C going
                // down at index 2 becomes POINTER_DOWN with index 1.
                action |= changed << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            }
        }
        final MotionEvent filtered = MotionEvent.obtain(event.getDownTime(), event.getEventTime(),
            action, count, properties, coordinates, event.getMetaState(),
            event.getButtonState(), event.getXPrecision(), event.getYPrecision(),
            event.getDeviceId(), event.getEdgeFlags(), event.getSource(), event.getFlags());
        // The rebuilt event is recycled in finally even if dispatch throws.
        try {
            return super.dispatchTouchEvent(filtered);
        } finally {
            filtered.recycle();
        }
    }

    /**
     * Tests a point in the view's own coordinates against the circle inscribed in its bounds; a
     * 100 by 80 view has radius 40, and the point (90, 40) lies exactly on the edge and counts as
     * inside.
     */
    private boolean insideDirection(View direction, float x, float y) {
        final float radius = Math.min(direction.getWidth(), direction.getHeight()) * 0.5f;
        final float dx = x - direction.getWidth() * 0.5f;
        final float dy = y - direction.getHeight() * 0.5f;
        return dx * dx + dy * dy <= radius * radius;
    }

    /**
     * Returns null whenever the arrow panel is hidden, even for the sit button; shown arrows are
     * checked first, then a visible sit button.
     */
    private Button directionAt(float rawX, float rawY) {
        if (panel.getVisibility() != View.VISIBLE) return null;
        final int[] origin = new int[2];
        for (Button direction : directions) {
            if (!direction.isShown()) continue;
            direction.getLocationOnScreen(origin);
            if (insideDirection(direction, rawX - origin[0], rawY - origin[1])) return direction;
        }
        if (sitButton != null && sitButton.getVisibility() == View.VISIBLE) {
            sitButton.getLocationOnScreen(origin);
            if (insideDirection(sitButton, rawX - origin[0], rawY - origin[1])) {
                return sitButton;
            }
        }
        return null;
    }

    // Native touch actions: 0 down, 1 move, 2 up, 3 cancel; coordinates are normalized to the surface.
    private boolean sendTouch(MotionEvent event, int index, int action) {
        // The cached surface is searched for again whenever it is missing, hidden or detached from
        // its window.
        if (renderSurface == null || !renderSurface.isShown()
                || renderSurface.getWindowToken() == null) {
            renderSurface = findSurface(mUnityPlayer);
        }
        // If no shown SurfaceView exists, the Unity player view itself sets the bounds.
        final View target = renderSurface != null ? renderSurface : mUnityPlayer;
        // An unmeasured target rejects every touch, so no division by zero occurs.
        if (target.getWidth() <= 0 || target.getHeight() <= 0) return false;
        final int[] origin = new int[2];
        target.getLocationOnScreen(origin);
        final float screenX = event.getRawX() + event.getX(index) - event.getX(0);
        final float screenY = event.getRawY() + event.getY(index) - event.getY(0);
        // With the surface at screen x 0 and 2000 pixels wide, a screen x of 500 gives 0.25.
        final float x = (screenX - origin[0]) / target.getWidth();
        final float y = (screenY - origin[1]) / target.getHeight();
        // Outside the surface, a move or up is sent as a cancel and reported as false so the
        // caller stops tracking it; a down is simply not sent.
        if (x < 0 || x > 1 || y < 0 || y > 1) {
            if (action != 0) {
                nativeTouch(event.getPointerId(index), 3, x, y);
            }
            return false;
        }
        nativeTouch(event.getPointerId(index), action, x, y);
        return true;
    }

    private void pressAction(int code) {
        // Only the 0 to 1 step reaches native, so a back key and an arrow sharing a code give one
        // press.
        if (buttonHolds[code]++ == 0) nativeSetButton(code, true);
    }

    private void releaseAction(int code) {
        // Extra releases at a count of zero are ignored and never go negative.
        if (buttonHolds[code] > 0 && --buttonHolds[code] == 0) {
            nativeSetButton(code, false);
        }
    }

    private void releaseDirection(int pointerId) {
        releaseDirection(pointerId, false);
    }

    /**
     * With invoke true, a coded button is released normally; with invoke false, its last hold is
     * cancelled natively; the sit button, with a negative code, requests a sit only on a completed
     * tap while enabled and while the sit state is 2.
     */
    private void releaseDirection(int pointerId, boolean invoke) {
        final DirectionPress active = directionPresses.remove(pointerId);
        if (active == null) return;
        if (active.code >= 0 && invoke) {
            releaseAction(active.code);
        } else if (active.code >= 0 && buttonHolds[active.code] > 0
                && --buttonHolds[active.code] == 0) {
            nativeCancelButton(active.code);
        } else if (invoke && active.button.isEnabled() && nativeSitState() == 2) {
            nativeRequestSit();
        }
        // The button stays drawn as pressed while another finger still holds it.
        boolean stillHeld = false;
        for (DirectionPress remaining : directionPresses.values()) {
            if (remaining.button == active.button) stillHeld = true;
        }
        active.button.setPressed(stillHeld);
    }

    /**
     * Ends every held control at once, cancelling each held code natively; game fingers are not
     * touched.
     */
    private void releaseArrowControls() {
        // Invalidates any delayed back release that is pending from onBackPressed.
        inputEpoch++;
        directionPresses.clear();
        if (libraryLoaded) {
            for (int code = 0; code < buttonHolds.length; code++) {
                if (buttonHolds[code] > 0) nativeCancelButton(code);
            }
        }
        Arrays.fill(buttonHolds, 0);
        backHeld = false;
        for (Button button : actionButtons) button.setPressed(false);
    }

    /**
     * A full reset that also forgets game and control fingers, stops the diagnostics gesture and
     * asks native code to release all input.
     */
    private void releaseControls() {
        releaseArrowControls();
        gamePointers.clear();
        controlPointers.clear();
        handler.removeCallbacks(diagnosticHold);
        diagnosticGesture = false;
        if (libraryLoaded) nativeReleaseAll();
    }

    /**
     * Depth-first search that returns the first shown SurfaceView below the given view, or null.
     */
    private View findSurface(View view) {
        if (view instanceof SurfaceView && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                final View result = findSurface(group.getChildAt(index));
                if (result != null) return result;
            }
        }
        return null;
    }

    /**
     * Does nothing while the dialog is open, and before the bridge is ready uses the default
     * behaviour; otherwise it taps code 14 for 100 ms.
     */
    @Override
    public void onBackPressed() {
        if (nameDialog != null) return;
        if (!ready) {
            super.onBackPressed();
            return;
        }
        final int epoch = inputEpoch;
        pressAction(14);
        handler.postDelayed(() -> {
            // Skipped if a reset between press and release already cleared the hold.
            if (epoch == inputEpoch) releaseAction(14);
        }, 100);
    }

    @Override
    protected void onPause() {
        // The flag is set before the dialog closes, so a delayed keyboard request from the dialog
        // sees the pause and does nothing.
        activityPaused = true;
        closeNameEditor();
        // Controls are released before super.onPause so no code stays held while the game is
        // paused.
        releaseControls();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityPaused = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Losing focus, for example to a system dialog, drops every hold before the platform
        // handles the change.
        if (!hasFocus) releaseControls();
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onDestroy() {
        // stopped is set first so callbacks that arrive later from the GL or worker threads return
        // without touching views.
        stopped = true;
        closeNameEditor();
        handler.removeCallbacksAndMessages(null);
        releaseControls();
        super.onDestroy();
    }

    /**
     * Runs on every 50 ms tick and opens the name dialog when native reports a pending request
     * that has not been answered or shown.
     */
    private void updateNameEditor() {
        if (!ready || activityPaused || isFinishing() || isDestroyed()) return;
        final int token = nativeNameToken();
        // A new token, including 0, closes the old dialog, forgets the earlier submission and
        // reloads the draft from native code.
        if (token != nameToken) {
            closeNameEditor();
            nameToken = token;
            submittedNameToken = 0;
            nameDraft = token != 0 ? nativeNameText(token) : "";
        }
        // No dialog when nothing is pending, the token was already accepted, or a dialog is
        // already open.
        if (token == 0 || token == submittedNameToken || nameDialog != null) return;

        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setHint("Card name");
        input.setTextColor(Color.rgb(235, 220, 191));
        input.setHintTextColor(Color.rgb(150, 143, 129));
        input.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(156, 120, 69)));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        final int limit = nativeNameLimit(token);
        // With no positive limit, the new editor is discarded and the check repeats on the next
        // tick, because nameDialog is still null.
        if (limit <= 0) return;
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
        // The length filter is set before the text, so a draft longer than the limit is cut to it.
        input.setText(nameDraft);
        input.setSelection(input.length());
        input.setTextSize(18f);
        input.setPadding(dp(2), 0, dp(2), 0);
        input.setMinWidth(0);
        input.setMinimumWidth(0);
        input.setIncludeFontPadding(false);

        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(12), dp(20), dp(12));
        final TextView title = new TextView(this);
        title.setText("Name your deathcard");
        title.setTextSize(18f);
        title.setTextColor(Color.rgb(235, 220, 191));
        title.setIncludeFontPadding(false);
        content.addView(title, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        final LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        rowParams.topMargin = dp(8);
        content.addView(row, rowParams);
        row.addView(input, new LinearLayout.LayoutParams(0, dp(48), 1f));
        final Button confirm = new Button(this);
        confirm.setText("Confirm");
        confirm.setAllCaps(false);
        confirm.setTextSize(14f);
        confirm.setGravity(Gravity.CENTER);
        confirm.setIncludeFontPadding(false);
        confirm.setPadding(dp(8), 0, dp(8), 0);
        confirm.setMaxLines(1);
        confirm.setAutoSizeTextTypeUniformWithConfiguration(
            10, 14, 1, TypedValue.COMPLEX_UNIT_SP);
        confirm.setMinHeight(0);
        confirm.setMinimumHeight(0);
        confirm.setMinWidth(0);
        confirm.setMinimumWidth(0);
        confirm.setTextColor(Color.rgb(245, 232, 206));
        final GradientDrawable confirmBackground = new GradientDrawable();
        confirmBackground.setColor(Color.rgb(100, 77, 43));
        confirmBackground.setCornerRadius(dp(6));
        confirm.setBackground(confirmBackground);
        final LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(
            dp(104), dp(48));
        confirmParams.leftMargin = dp(12);
        row.addView(confirm, confirmParams);
        final ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(content, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final AlertDialog dialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
            .setView(scroll)
            .setCancelable(false)
            .create();
        dialog.setView(scroll, 0, 0, 0, 0);
        nameEditor = input;
        // Recorded before show, so the next tick sees an open dialog and key and touch events pass
        // straight through.
        nameDialog = dialog;

        dialog.setOnShowListener(shownDialog -> {
            // Trims the text, shows an error for a blank name, and keeps the dialog open if native
            // code rejects the name.
            final Runnable submit = () -> {
                final String value = input.getText().toString().trim();
                if (value.isEmpty()) {
                    input.setError("Enter a name");
                    return;
                }
                if (nativeSubmitName(token, value)) {
                    submittedNameToken = token;
                    closeNameEditor();
                }
            };
            confirm.setText("Confirm");
            // Confirm is enabled only for non-blank text and dimmed to 45% otherwise; the watcher
            // below keeps this current as the text changes.
            confirm.setEnabled(!input.getText().toString().trim().isEmpty());
            confirm.setAlpha(confirm.isEnabled() ? 1f : 0.45f);
            confirm.setOnClickListener(view -> submit.run());
            input.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    confirm.setEnabled(!s.toString().trim().isEmpty());
                    confirm.setAlpha(confirm.isEnabled() ? 1f : 0.45f);
                }
                @Override public void afterTextChanged(Editable s) {}
            });
            input.setOnEditorActionListener((view, actionId, event) -> {
                // Submits on the keyboard's done action or on the release of a hardware Enter key.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    submit.run();
                    return true;
                }
                return false;
            });
            input.requestFocus();
            if (dialog.getWindow() != null) {
                // Clearing these flags lets the dialog window take keyboard focus, and the soft
                // input mode keeps the keyboard open and resizes the dialog around it.
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            // After 150 ms, focus is asked for again and the keyboard is shown, unless this dialog
            // was replaced or the activity paused.
            input.postDelayed(() -> {
                if (nameDialog != dialog || activityPaused) return;
                confirm.setText("Confirm");
                input.requestFocus();
                final InputMethodManager method = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (method != null) method.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }, 150);
        });

        dialog.show();
        // Background and size are applied after show, once the window exists: 520 dp wide, capped
        // at the screen width minus 32 dp.
        if (dialog.getWindow() != null) {
            final GradientDrawable background = new GradientDrawable();
            background.setColor(Color.rgb(29, 27, 24));
            background.setCornerRadius(dp(12));
            background.setStroke(dp(1), Color.rgb(90, 73, 47));
            dialog.getWindow().setBackgroundDrawable(background);
            final int width = Math.min(dp(520),
                getResources().getDisplayMetrics().widthPixels - dp(32));
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Saves the current text as the draft, hides the keyboard and dismisses the dialog; with
     * nothing open it only clears fields that are already null.
     */
    private void closeNameEditor() {
        if (nameEditor != null) {
            nameDraft = nameEditor.getText().toString();
            final InputMethodManager method =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (method != null) {
                method.hideSoftInputFromWindow(nameEditor.getWindowToken(), 0);
            }
        }
        if (nameDialog != null) nameDialog.dismiss();
        nameDialog = null;
        nameEditor = null;
    }

    /**
     * Toasts must be shown from the main thread; every caller runs there.
     */
    private void showFailure(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        Log.e(TAG, message);
    }

    /**
     * Copies until the limit or end of stream: a 5 MiB trace with a 2 MiB limit stops after 256
     * reads of 8 KiB.
     */
    private static void copyLimited(InputStream input, OutputStream output, int limit)
            throws IOException {
        int copied = 0;
        final byte[] buffer = new byte[8 * 1024];
        while (copied < limit) {
            final int read = input.read(buffer, 0, Math.min(buffer.length, limit - copied));
            if (read < 0) break;
            output.write(buffer, 0, read);
            copied += read;
        }
    }

    /**
     * Reads at most limit bytes and decodes them as UTF-8.
     */
    private static String readLimited(InputStream input, int limit) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4 * 1024];
        while (output.size() < limit) {
            final int read = input.read(buffer, 0, Math.min(buffer.length, limit - output.size()));
            if (read < 0) break;
            output.write(buffer, 0, read);
        }
        return output.toString("UTF-8");
    }

    /**
     * Synchronized so the startup report and a gesture report never write the same directory at
     * once; called only from worker threads.
     */
    private synchronized void writeDiagnostics(boolean captureLog) {
        final StringBuilder diagnostics = new StringBuilder();
        diagnostics.append(buildIdentity()).append('\n');
        diagnostics.append(new Date()).append('\n');
        diagnostics.append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n')
            .append("Android ").append(Build.VERSION.RELEASE)
            .append(" API ").append(Build.VERSION.SDK_INT).append('\n')
            .append("ABI ").append(Build.CPU_ABI).append('\n')
            .append("Bridge ready: ").append(ready).append('\n');
        try {
            final File directory = new File(getExternalFilesDir(null), "touchfix-diagnostics");
            directory.mkdirs();
            final ActivityManager activityManager =
                (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            final ActivityManager.MemoryInfo memory =
                new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memory);
            diagnostics.append("RAM total/available: ").append(memory.totalMem)
                .append('/').append(memory.availMem)
                .append("; lowMemory=").append(memory.lowMemory).append('\n');
            // Past process exits can be read only on Android 11 and later; up to five are listed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                for (ApplicationExitInfo exit : activityManager
                        .getHistoricalProcessExitReasons(getPackageName(), 0, 5)) {
                    diagnostics.append("\nPREVIOUS EXIT ").append(new Date(exit.getTimestamp()))
                        .append(" reason=").append(exit.getReason())
                        .append(" status=").append(exit.getStatus())
                        .append(" pssKiB=").append(exit.getPss())
                        .append(" rssKiB=").append(exit.getRss())
                        .append(' ').append(exit.getDescription()).append('\n');
                    // Each available exit trace is copied to its own file named by exit time and
                    // process id, capped at 2 MiB.
                    try (InputStream input = exit.getTraceInputStream()) {
                        if (input != null) {
                            final File trace = new File(directory,
                                "trace-" + exit.getTimestamp() + "-" + exit.getPid() + ".bin");
                            try (OutputStream output = new FileOutputStream(trace)) {
                                copyLimited(input, output, 2 * 1024 * 1024);
                            }
                            diagnostics.append("Trace file: ").append(trace.getName())
                                .append(" (").append(trace.length()).append(" bytes; maximum 2 MiB)\n");
                            // Native tombstones are binary. Keep them in the ZIP, but never
                            // interpret them as UTF-8 text in diagnose.txt.
                            if (exit.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE) {
                                try (InputStream traceInput = new FileInputStream(trace)) {
                                    diagnostics.append(readLimited(traceInput, 80_000));
                                }
                            }
                        }
                    } catch (IOException exception) {
                        diagnostics.append("Trace unavailable: ").append(exception).append('\n');
                    }
                }
            }
            if (captureLog) {
                // Dumps the last 1500 lines of the main and crash buffers with thread and time
                // details, with errors merged into the same stream.
                final Process process = new ProcessBuilder("logcat", "-d",
                    "-b", "main", "-b", "crash", "-v", "threadtime",
                    "-t", "1500")
                    .redirectErrorStream(true).start();
                // A one-element array lets the reader thread hand back its text; it stays empty if
                // the reader has not finished in time.
                final String[] capturedLog = new String[]{""};
                // Reading on a separate thread keeps a full output pipe from stalling logcat while
                // this thread waits.
                final Thread reader = new Thread(() -> {
                    try {
                        capturedLog[0] = readLimited(process.getInputStream(), 180_000);
                    } catch (IOException exception) {
                        capturedLog[0] = exception.toString();
                    }
                });
                reader.start();
                // logcat gets 4 seconds before it is destroyed, and the reader gets 1.5 more
                // seconds to finish.
                if (!process.waitFor(4, TimeUnit.SECONDS)) process.destroy();
                reader.join(1_500);
                diagnostics.append("\nAPP LOG (including available previous processes and crash buffer)\n")
                    .append(capturedLog[0]);
            }

            // A gesture report replaces diagnose.txt, and a startup report replaces
            // last-start.txt.
            final File log = new File(directory,
                captureLog ? "diagnose.txt" : "last-start.txt");
            try (OutputStreamWriter writer = new OutputStreamWriter(
                    new FileOutputStream(log), "UTF-8")) {
                writer.write(diagnostics.toString());
            }
            // Keep only the ten newest trace files.
            final File[] traces = directory.listFiles((ignored, name) ->
                name.startsWith("trace-") && name.endsWith(".bin"));
            if (traces != null) {
                // Sorted newest first by modification time, so every file from index 10 on is
                // deleted.
                Arrays.sort(traces,
                    (left, right) -> Long.compare(right.lastModified(), left.lastModified()));
                for (int index = 10; index < traces.length; index++) traces[index].delete();
            }
            Log.i(TAG, "Diagnostics saved: " + log);
            // The startup report ends here; only a gesture report builds the ZIP and opens the
            // dialog.
            if (!captureLog) return;
            // Packs every .txt and .bin file in the directory, each cut to 2 MiB; the ZIP's own
            // extension keeps it out of the archive.
            final File zip = new File(directory, "selvalio-diagnostics.zip");
            try (ZipOutputStream archive = new ZipOutputStream(new FileOutputStream(zip))) {
                final File[] files = directory.listFiles((ignored, name) ->
                    name.endsWith(".txt") || name.endsWith(".bin"));
                if (files != null) {
                    for (File file : files) {
                        archive.putNextEntry(new ZipEntry(file.getName()));
                        try (InputStream input = new FileInputStream(file)) {
                            copyLimited(input, archive, 2 * 1024 * 1024);
                        }
                        archive.closeEntry();
                    }
                }
            }
            // The shared text is cut to 250,000 characters so it fits in the share intent.
            final String text = diagnostics.length() > 250_000
                ? diagnostics.substring(0, 250_000) : diagnostics.toString();
            runOnUiThread(() -> {
                if (stopped) return;
                // Stored for onActivityResult, which copies this file once the user picks a
                // destination.
                exportZip = zip;
                new AlertDialog.Builder(this)
                    .setTitle("Selvalio diagnostics")
                    .setMessage("The ZIP includes available native crash data. The text contains a summary.")
                    .setPositiveButton("Save ZIP", (ignored, which) -> {
                        final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                            .setType("application/zip")
                            .addCategory(Intent.CATEGORY_OPENABLE)
                            .putExtra(Intent.EXTRA_TITLE, "selvalio-diagnostics.zip");
                        try {
                            startActivityForResult(intent, EXPORT_DIAGNOSTICS);
                        } catch (RuntimeException exception) {
                            Toast.makeText(this, "Diagnostics saved: " + zip,
                                Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNeutralButton("Share text", (ignored, which) -> {
                        final Intent intent = new Intent(Intent.ACTION_SEND)
                            .setType("text/plain")
                            .putExtra(Intent.EXTRA_SUBJECT, "Selvalio TouchFix diagnostics")
                            .putExtra(Intent.EXTRA_TEXT, text);
                        try {
                            startActivity(Intent.createChooser(intent, "Share diagnostics"));
                        } catch (RuntimeException exception) {
                            Toast.makeText(this, "Diagnostics saved: " + log,
                                Toast.LENGTH_LONG).show();
                        }
                    })
                    .setNegativeButton("Close", null)
                    .show();
            });
        } catch (Exception e) {
            Log.e(TAG, "Diagnostics unavailable", e);
        }
    }
}
