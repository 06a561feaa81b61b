/*
 * Installs itself as the process-wide default uncaught-exception handler when constructed. Each
 * uncaught stack trace is appended to the app's private crash.log. The exception then goes on to
 * whatever handler was in place before any CrashHandler, so the normal crash behaviour still
 * follows.
 */
package com.taltanix.daijia.consumer.xmsudaclient.utils;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * 未捕获异常写入 files/crash.log, 再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * File name inside the app's files directory; tests read it back through getFilesDir.
     */
    public static final String LOG_FILE = "crash.log";
    private final Context context;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(Context context) {
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // 每个界面都会新建一个, 只接替上一个, 不层层套住
        defaultHandler = current instanceof CrashHandler ? ((CrashHandler) current).defaultHandler : current;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // MODE_APPEND keeps earlier crashes in the file instead of overwriting them.
        try (OutputStream out = context.openFileOutput(LOG_FILE, Context.MODE_APPEND)) {
            // Autoflush is off, so the explicit flush below is what pushes the buffered trace text
            // into the file before the stream closes.
            PrintStream print = new PrintStream(out, false, "UTF-8");
            ex.printStackTrace(print);
            print.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Null when no handler existed before the first CrashHandler; then the exception stops
        // here.
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
