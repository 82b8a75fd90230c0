package stubs;

import android.util.Log;

import com.selvalio.touchfix.TouchFixActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for libselvalio_touchfix, the native bridge into the game, with a small game behind
 * it: it answers TouchFixActivity's native calls from the state below and records, and logs, the
 * input the game receives. Only a test's or the start's own call sets the state.
 */
@Implements(value = TouchFixActivity.class, isInAndroidSdk = false)
public class ShadowTouchFixNative extends ShadowActivity {
    private static final String TAG = "libselvalio_touchfix";

    public static volatile int installResult;
    /** While set, the game has not finished loading, so an advance keeps the credits shown. */
    public static volatile boolean loading;
    public static volatile int uiState;
    public static volatile int sitState;
    public static volatile int nameToken;
    public static volatile String nameText;
    public static volatile int nameLimit;
    public static volatile String acceptedName;
    private static final List<String> inputs = Collections.synchronizedList(new ArrayList<>());
    private static volatile boolean prepared;
    private static volatile boolean started;

    static {
        reset();
    }

    /** Puts the game back to its start; each test's launch begins with it. */
    public static void reset() {
        installResult = 1;
        loading = false;
        uiState = 0;
        sitState = 0;
        nameToken = 0;
        nameText = "";
        nameLimit = 0;
        acceptedName = null;
        inputs.clear();
        prepared = false;
        started = false;
    }

    /** The input received so far, each as one line, oldest first. */
    public static List<String> received() {
        synchronized (inputs) {
            return new ArrayList<>(inputs);
        }
    }

    private static void receive(String input) {
        inputs.add(input);
        Log.i(TAG, input);
    }

    @Implementation
    protected static int nativeInstall() {
        return installResult;
    }

    @Implementation
    protected static boolean nativePrepareStartup() {
        prepared = true;
        return true;
    }

    /** Step 0 polls, 1 tells the game to go on and 2 ends the credits. */
    @Implementation
    protected static int nativeStartupStep(int action) {
        if (!prepared) return -1;
        if (action == 2 || action == 1 && !loading) started = true;
        return started ? 2 : 1;
    }

    @Implementation
    protected static void nativeTouch(int pointerId, int action, float x, float y) {
        receive(String.format(Locale.ROOT, "touch %d %d %.3f %.3f", pointerId, action, x, y));
    }

    @Implementation
    protected static void nativeSetButton(int code, boolean down) {
        receive((down ? "press " : "release ") + code);
    }

    @Implementation
    protected static void nativeCancelButton(int code) {
        receive("cancel " + code);
    }

    @Implementation
    protected static void nativeReleaseAll() {
        receive("release-all");
    }

    @Implementation
    protected static int nativeUiState() {
        return uiState;
    }

    @Implementation
    protected static int nativeSitState() {
        return sitState;
    }

    @Implementation
    protected static void nativeRequestSit() {
        receive("sit");
    }

    @Implementation
    protected static void nativeMouseMode() {
        receive("mouse");
    }

    @Implementation
    protected static int nativeNameToken() {
        return nameToken;
    }

    @Implementation
    protected static String nativeNameText(int token) {
        return token == nameToken ? nameText : "";
    }

    @Implementation
    protected static int nativeNameLimit(int token) {
        return token == nameToken ? nameLimit : 0;
    }

    @Implementation
    protected static boolean nativeSubmitName(int token, String name) {
        final boolean accepted = token != 0 && token == nameToken
            && !name.isEmpty() && name.length() <= nameLimit;
        receive("name " + token + " " + name + (accepted ? " accepted" : " refused"));
        if (accepted) {
            acceptedName = name;
            nameToken = 0;
        }
        return accepted;
    }
}
