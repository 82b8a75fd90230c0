/*
 * Tests for diagnostics. A three-finger hold on the game writes diagnose.txt, packs the folder's
 * .txt and .bin files into a zip and opens a dialog whose buttons export the zip or share the
 * report. Other tests cover the start report's list of earlier exits and how it prunes trace
 * files, the record left by an uncaught exception, and DiagnosticIO.copyArchive on a stalling
 * stream. Files are written off the main thread, so tests wait with await and read through read,
 * which locks the activity.
 */
package com.selvalio.touchfix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Jobs 9, 10 and the startup report of job 1. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest extends TouchFixHarness {
    private void threeFingers(int action) {
        // All three fingers sit 40 px apart on the game, with pointer 2 as the one the action is
        // about.
        touch(action, 2, GAME[0], GAME[1], GAME[0] + 40f, GAME[1], GAME[0] + 80f, GAME[1]);
    }

    private void threeFingersDown() {
        // Fingers go down one at a time, as a real three-finger touch does: DOWN, then
        // POINTER_DOWN for index 1, then for index 2.
        touch(MotionEvent.ACTION_DOWN, 0, GAME);
        touch(MotionEvent.ACTION_POINTER_DOWN, 1, GAME[0], GAME[1], GAME[0] + 40f, GAME[1]);
        threeFingers(MotionEvent.ACTION_POINTER_DOWN);
    }

    private AlertDialog holdForDiagnostics() throws Exception {
        threeFingersDown();
        // A 750 ms hold starts the work; the dialog only opens after files are written off the
        // main thread, so the main looper is polled until one exists.
        advance(750);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void threeFingerHoldWritesTheReportPacksTheZipAndOpensTheDialog() throws Exception {
        readyPastCredits(1);
        threeFingersDown();
        // A 500 ms hold, then lifting in reverse order, is too short: after another second and a
        // 300 ms wait for other threads, no report exists.
        advance(500);
        threeFingers(MotionEvent.ACTION_POINTER_UP);
        touch(MotionEvent.ACTION_POINTER_UP, 1, GAME[0], GAME[1], GAME[0] + 40f, GAME[1]);
        touch(MotionEvent.ACTION_UP, 0, GAME);
        advance(1_000);
        Thread.sleep(300);
        assertFalse(new File(folder(), "diagnose.txt").exists());

        final AlertDialog dialog = holdForDiagnostics();
        assertEquals("Selvalio diagnostics", shadowOf(dialog).getTitle().toString());
        final String report = read("diagnose.txt");
        assertTrue(report, report.contains("\nAPP LOG "));
        assertTrue(report, report.contains("SelvalioTouchFix: Input bridge ready"));
        // The zip's entry names must equal the folder's .txt and .bin files, so every report and
        // trace is packed and nothing else is.
        final TreeSet<String> packed = new TreeSet<>();
        try (ZipFile zip = new ZipFile(new File(folder(), "selvalio-diagnostics.zip"))) {
            for (ZipEntry entry : Collections.list(zip.entries())) packed.add(entry.getName());
        }
        final TreeSet<String> files = new TreeSet<>(Arrays.asList(folder().list(
            (ignored, name) -> name.endsWith(".txt") || name.endsWith(".bin"))));
        assertEquals(files, packed);
        assertTrue(packed.contains("diagnose.txt"));
    }

    @Test
    public void saveZipCopiesTheArchiveAndShareTextSendsTheReport() throws Exception {
        readyPastCredits(1);
        final AlertDialog dialog = holdForDiagnostics();
        // The positive button asks for a document to create; the result gives a file uri, and the
        // zip is copied there byte for byte.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        final File destination = new File(folder().getParentFile(), "exported.zip");
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(destination)));
        await(() -> "Diagnostic ZIP saved".equals(ShadowToast.getTextOfLatestToast()));
        assertArrayEquals(Files.readAllBytes(new File(folder(), "selvalio-diagnostics.zip").toPath()),
            Files.readAllBytes(destination.toPath()));

        // The second destination sits below a regular file, so it cannot be created and the export
        // fails with the other toast.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
            new Intent().setData(Uri.fromFile(new File(destination, "missing/exported.zip"))));
        await(() -> "Could not export diagnostics".equals(ShadowToast.getTextOfLatestToast()));

        // The neutral button opens a chooser around ACTION_SEND whose text is the whole report.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(read("diagnose.txt"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static ApplicationExitInfo exit(long timestamp, int reason, byte[] trace) {
        // Every exit has pid 100 and a description carrying its timestamp, so the report lines and
        // trace names such as trace-3000-100.bin can be matched.
        return ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setTimestamp(timestamp).setPid(100).setReason(reason).setDescription("exit " + timestamp)
            .setTraceInputStream(new ByteArrayInputStream(trace)).build();
    }

    @Test
    public void startReportListsPreviousExitsWithCappedTracesAndKeepsTenNewest() throws Exception {
        assertTrue(folder().mkdirs());
        // Twelve older traces get rising modified times, so trace-0-1.bin is the oldest and
        // trace-11-1.bin the newest.
        for (int old = 0; old < 12; old++) {
            final File trace = new File(folder(), "trace-" + old + "-1.bin");
            Files.write(trace.toPath(), new byte[]{1});
            assertTrue(trace.setLastModified(1_000_000L + old));
        }
        final ShadowActivityManager manager = shadowOf((ActivityManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE));
        // The 3 MiB trace on the ANR exit is stored cut to 2 MiB.
        final byte[] big = new byte[3 * 1024 * 1024];
        manager.addApplicationExitInfo(exit(3_000L, ApplicationExitInfo.REASON_CRASH,
            "java.lang.IllegalStateException: earlier".getBytes(StandardCharsets.UTF_8)));
        manager.addApplicationExitInfo(exit(2_000L, ApplicationExitInfo.REASON_CRASH_NATIVE,
            "native tombstone".getBytes(StandardCharsets.UTF_8)));
        manager.addApplicationExitInfo(exit(1_000L, ApplicationExitInfo.REASON_ANR, big));
        launch();
        await(() -> new File(folder(), "last-start.txt").exists());
        final String report = read("last-start.txt");
        assertTrue(report, report.contains("PREVIOUS EXIT "));
        assertTrue(report, report.contains("reason=" + ApplicationExitInfo.REASON_CRASH_NATIVE));
        assertTrue(report, report.contains("exit 3000"));
        assertTrue(report, report.contains("Trace file: trace-3000-100.bin"));
        assertTrue(report, report.contains("java.lang.IllegalStateException: earlier"));
        // The Java crash's trace text is copied into the report, but the native exit's trace text
        // is not.
        assertFalse(report, report.contains("native tombstone"));
        assertEquals(2 * 1024 * 1024, new File(folder(), "trace-1000-100.bin").length());
        final List<String> traces = new ArrayList<>(Arrays.asList(
            folder().list((ignored, name) -> name.startsWith("trace-"))));
        // Three new traces and twelve old make fifteen; the ten kept are the three new ones plus
        // trace-5 to trace-11, so trace-4 is removed.
        assertEquals(10, traces.size());
        assertTrue(traces.contains("trace-2000-100.bin"));
        assertTrue(traces.contains("trace-11-1.bin"));
        assertFalse(traces.contains("trace-4-1.bin"));
    }

    @Test
    public void uncaughtExceptionIsRecordedAndHandedOn() throws Exception {
        // The JVM default handler is saved and replaced by a collector; launch is expected to
        // install the app's recorder in front of it, which must pass the crash on.
        final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> handedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(throwable));
        try {
            launch();
            final IllegalStateException crash = new IllegalStateException("boom");
            Thread.getDefaultUncaughtExceptionHandler()
                .uncaughtException(new Thread("GameWorker"), crash);
            final String record = read("last-uncaught.txt");
            // The record's first line carries the version, build and package, and a later line
            // names the crashing thread.
            assertTrue(record, record.startsWith("Selvalio 0.5; build=5; package=com.PriroVik.Selvalio\n"));
            assertTrue(record, record.contains("; thread=GameWorker\n"));
            assertTrue(record, record.contains("java.lang.IllegalStateException: boom\n\tat "));
            assertEquals(List.of(crash), handedOn);
        } finally {
            // The old handler is restored so later tests don't inherit the collector or the app's
            // recorder.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void copyArchiveCopiesEveryByteWhenTheSourceAnswersZeroLengthReads() throws Exception {
        final byte[] data = "selvalio diagnostics archive".getBytes(StandardCharsets.UTF_8);
        // Only the inherited single-byte read makes progress here, so the copy must fall back to
        // it when array reads return 0.
        final InputStream stalling = new ByteArrayInputStream(data) {
            private int arrayReads;

            /** Every array read answers zero bytes; only single-byte reads make progress. */
            @Override
            public int read(byte[] buffer, int offset, int length) {
                // The counter turns a copy that keeps retrying array reads into a failure instead
                // of an endless loop.
                if (++arrayReads > 2 * data.length) throw new IllegalStateException("no progress");
                return 0;
            }
        };
        final ByteArrayOutputStream sink = new ByteArrayOutputStream();
        assertEquals(data.length, DiagnosticIO.copyArchive(stalling, sink));
        assertArrayEquals(data, sink.toByteArray());
    }
}
