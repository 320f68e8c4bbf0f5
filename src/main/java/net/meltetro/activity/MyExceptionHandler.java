package net.meltetro.activity;

import android.app.Activity;
import android.util.Log;

import net.meltetro.util.MyXMPP;

/**
 * Writes an uncaught exception with the screen it happened on into the app's log, then hands it
 * on to the handler that was in place before (the crash reporter or the system's).
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {

    private String tag = getClass().getSimpleName();

    private final Activity activity;
    private final Thread.UncaughtExceptionHandler defaultHandler;

    public MyExceptionHandler(Activity activity) {
        this.activity = activity;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Screens install a new handler each time; keep the one that was there before the first.
        if (current instanceof MyExceptionHandler) {
            defaultHandler = ((MyExceptionHandler) current).defaultHandler;
        } else {
            defaultHandler = current;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(tag, "Uncaught exception in " + activity.getClass().getSimpleName(), throwable);
        try {
            MyXMPP.addLog("Crash in " + activity.getClass().getSimpleName() + "\n" + Log.getStackTraceString(throwable));
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
