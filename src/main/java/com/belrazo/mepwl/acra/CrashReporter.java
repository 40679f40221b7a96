/*
 * init must run first: it sets the target file and installs the instance as the default handler,
 * keeping the handler found there. uncaughtException appends to that file on the crashing thread,
 * then passes the crash on.
 */
package com.belrazo.mepwl.acra;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Records each uncaught crash (time, thread, stack trace) at the end of the file "crash.txt" in
 * the app's files, then hands it on to the handler that was set before.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static final CrashReporter INSTANCE = new CrashReporter();

    private File file;
    private Thread.UncaughtExceptionHandler previous;

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        file = new File(context.getFilesDir(), "crash.txt");
        // Skipping when already installed keeps previous from pointing at this instance, which
        // would loop forever on a crash.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        // Opened in append mode, so earlier crashes remain. The try-with-resources block closes
        // and flushes the file before the crash is passed on.
        try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
            out.println(new Date() + " in " + thread.getName() + ":");
            e.printStackTrace(out);
        } catch (IOException ignored) {
            // nothing more can be done while crashing
        }
        // With no earlier handler, nothing runs after the write.
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
