/*
 * Tests for startup. A normal launch shows two toasts, logs that the input bridge is ready,
 * enables the arrows and writes last-start.txt. The install answer set on ShadowTouchFixNative
 * changes the outcome: a negative value is shown as an error, and 0 keeps the app retrying until
 * it gives up; in both cases the controls stay off.
 */
package com.selvalio.touchfix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.ShadowTouchFixNative;

/** Jobs 1 and 2: launch and the install loop. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends TouchFixHarness {
    @Test
    public void launchShowsBothToastsWritesStartReportAndReadiesTheBridge() throws Exception {
        ShadowTouchFixNative.uiState = 1;
        // The first toast shows at launch and the second by 2.2 s.
        launch();
        assertEquals("Version 0.5 · APK downloaded from APKHOST.EXAMPLE",
            ShadowToast.getTextOfLatestToast());
        advance(2_200);
        assertEquals("Fixed by @Zuhimus", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("SelvalioTouchFix").stream()
            .anyMatch(item -> item.msg.equals("Input bridge ready")));
        assertTrue(arrow(0).isEnabled());
        await(() -> new File(folder(), "last-start.txt").exists());
        final String report = read("last-start.txt");
        assertTrue(report, report.startsWith("Selvalio 0.5; build=5; package=com.PriroVik.Selvalio"));
        assertTrue(report, report.contains("RAM total/available: "));
    }

    @Test
    public void negativeInstallAnswerToastsTheErrorAndLeavesControlsOff() {
        // The negative answer appears in the toast as given, and the arrows and panel stay off.
        ShadowTouchFixNative.installResult = -3;
        launch();
        advance(1_500);
        assertTrue(ShadowToast.showedToast("TouchFix: error -3"));
        assertFalse(arrow(0).isEnabled());
        assertFalse(panel().isShown());
    }

    @Test
    public void installThatNeverAnswersGivesUpAfter180Tries() {
        // An answer of 0 never completes startup: nothing is reported at 89 s, and the give-up
        // toast has shown by 91 s.
        ShadowTouchFixNative.installResult = 0;
        launch();
        advance(89_000);
        assertFalse(ShadowToast.showedToast("TouchFix: startup did not complete"));
        advance(2_000);
        assertTrue(ShadowToast.showedToast("TouchFix: startup did not complete"));
        assertFalse(arrow(0).isEnabled());
    }
}
