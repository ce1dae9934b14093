/*
 * Wraps android.util.Log so every message goes out under one tag, the package name, and nothing is
 * logged while the debug flag is false. Each public method builds its text through buildMsg, which
 * puts the caller's thread, file, method and line in front of the title and message.
 */
package com.melrovo.mdisplay.util;

import android.util.Log;

public class LogUtil {
    // 是否开启调试模式
    private static boolean isdebug = true;
    private static final String TAG = LogUtil.class.getPackage().getName();
    // 日志级别达到该值时显示线程、文件、方法名称和定位行号
    private static final int PRINT_DETAIL_LOG_LEVEL = Log.DEBUG;

    public static void v(String title, Object msg) {
        if (isdebug) {
            // Log.INFO is passed here, as in d, i and w; it ranks above Log.DEBUG, so the detailed
            // prefix is still added.
            Log.v(TAG, buildMsg(Log.INFO, title, msg));
        }
    }

    public static void d(String title, Object msg) {
        if (isdebug) {
            Log.d(TAG, buildMsg(Log.INFO, title, msg));
        }
    }

    public static void i(String title, Object msg) {
        if (isdebug) {
            Log.i(TAG, buildMsg(Log.INFO, title, msg));
        }
    }

    public static void w(String title, Object msg) {
        if (isdebug) {
            Log.w(TAG, buildMsg(Log.INFO, title, msg));
        }
    }

    public static void e(String title, Object msg) {
        if (isdebug) {
            Log.e(TAG, buildMsg(Log.ERROR, title, msg));
        }

    }

    private static String buildMsg(int logLevel, String title, Object msg) {
        StringBuilder buffer = new StringBuilder();
        if (logLevel >= PRINT_DETAIL_LOG_LEVEL) {
            // Index 4 counts down from the top of the stack, past the two frames of getStackTrace
            // itself, buildMsg and the public wrapper, to the code that called LogUtil; calling
            // buildMsg from any other depth would report the wrong frame.
            StackTraceElement stackTraceElement =
                    Thread.currentThread().getStackTrace()[4];
            buffer.append("{ ");
            buffer.append("thread: ");
            buffer.append(Thread.currentThread().getName());
            buffer.append(", ");
            buffer.append(stackTraceElement.getFileName());
            buffer.append(", ");
            buffer.append(stackTraceElement.getMethodName());
            buffer.append("(), ");
            buffer.append("line:");
            buffer.append(stackTraceElement.getLineNumber());
            buffer.append(" }---" + title + ":");
            buffer.append("\n");
        }
        buffer.append(msg);
        return buffer.toString();
    }

}
