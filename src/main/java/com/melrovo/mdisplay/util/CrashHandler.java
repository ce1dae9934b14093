/*
 * Installs itself as the default uncaught-exception handler and keeps the one it replaces; on a
 * crash it logs the thread name and stack trace, writes the same text to a timestamped file, and
 * then passes the exception on.
 */
package com.melrovo.mdisplay.util;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Records every uncaught exception in the log and in files/crash/, then hands it to the handler
 * that was set before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private static final CrashHandler INSTANCE = new CrashHandler();

    private Context context;
    private Thread.UncaughtExceptionHandler previous;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Must run before any crash occurs, since uncaughtException reads this context for the files
     * dir.
     */
    public void initCrashHandler(Context context) {
        this.context = context;
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        LogUtil.e("crash", thread.getName() + "\n" + trace);
        File dir = new File(context.getFilesDir(), "crash");
        dir.mkdirs();
        try (FileWriter writer = new FileWriter(new File(dir, "crash-" + System.currentTimeMillis() + ".log"))) {
            writer.write(thread.getName() + "\n" + trace);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when no handler was set before; then nothing further runs here.
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
