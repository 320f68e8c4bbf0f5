/* Stand-in for de.quist.app.errorreporter (not served by Maven Central): only the members this app calls.
 * One process-wide uncaught-exception handler; while enabled it writes each crash (time, user, app version,
 * device, stack trace) to files/crash-reports/ and then hands the crash on to the handler it replaced. */
package de.quist.app.errorreporter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ExceptionReporter";
    private static ExceptionReporter instance;

    private final Context context;
    private final Thread.UncaughtExceptionHandler previous;
    private volatile String username = "";
    private volatile boolean enabled;

    private ExceptionReporter(Context context, Thread.UncaughtExceptionHandler previous) {
        this.context = context;
        this.previous = previous;
    }

    /**
     * Installs the handler the first time; later calls update the user and the on/off setting.
     * An empty username keeps the one given before.
     */
    public static synchronized ExceptionReporter register(Context ctx, String username, boolean enabled) {
        if (instance == null) {
            instance = new ExceptionReporter(ctx.getApplicationContext(), Thread.getDefaultUncaughtExceptionHandler());
            Thread.setDefaultUncaughtExceptionHandler(instance);
        }
        if (username != null && !username.isEmpty()) {
            instance.username = username;
        }
        instance.enabled = enabled;
        return instance;
    }

    public void updateEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (enabled) {
            try {
                record(thread, throwable);
            } catch (Throwable t) {
                Log.e(TAG, "could not record crash", t);
            }
        }
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }

    private void record(Thread thread, Throwable throwable) throws Exception {
        File dir = new File(context.getFilesDir(), "crash-reports");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot create " + dir);
        }
        long now = System.currentTimeMillis();
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "crash-" + now + ".txt")));
        try {
            out.println("time: " + new Date(now));
            out.println("user: " + username);
            out.println("package: " + context.getPackageName() + " " + info.versionName + " (" + info.versionCode + ")");
            out.println("device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
            out.println("thread: " + thread.getName());
            out.println();
            throwable.printStackTrace(out);
        } finally {
            out.close();
        }
        Log.e(TAG, "crash recorded in " + dir, throwable);
    }
}
