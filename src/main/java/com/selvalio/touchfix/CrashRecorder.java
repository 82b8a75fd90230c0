/*
 * Records a crash report for any uncaught throwable, then passes it on. install makes a recorder
 * the JVM default handler and keeps whatever handler was there before. On a crash, the recorder
 * writes the identity, the time, the thread name and the stack trace to a file, then calls the
 * earlier handler, or exits with status 10 if there was none.
 */
package com.selvalio.touchfix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Date;

final class CrashRecorder implements Thread.UncaughtExceptionHandler {
    private final File folder;
    private final String identity;
    private final Thread.UncaughtExceptionHandler previous;

    private CrashRecorder(File folder, String identity, Thread.UncaughtExceptionHandler previous) {
        this.folder = folder;
        this.identity = identity;
        this.previous = previous;
    }

    static void install(File folder, String identity) {
        // The current default is read before it is replaced, so each call to install wraps the
        // earlier handler instead of dropping it.
        Thread.setDefaultUncaughtExceptionHandler(new CrashRecorder(folder, identity,
            Thread.getDefaultUncaughtExceptionHandler()));
    }

    @Override public void uncaughtException(Thread thread, Throwable throwable) {
        try {
            folder.mkdirs();
            try (PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(new File(folder, "last-uncaught.txt")), "UTF-8"))) {
                writer.println(identity);
                writer.println(new Date() + "; thread=" + thread.getName());
                throwable.printStackTrace(writer);
            }
        } catch (Throwable ignored) {
            // Recording must never mask the original uncaught exception.
        }

        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        } else {
            System.exit(10);
        }
    }
}
