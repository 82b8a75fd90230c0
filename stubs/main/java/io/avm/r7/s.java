package io.avm.r7;

import android.app.Activity;

/** Stand-in for obfuscated code whose source the project does not have: it does nothing. */
public final class s {
    public static void g(Activity activity) {
    }
}
