package net.meltetro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import net.meltetro.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn -q test -Dtest=StartApp`. Brings up the servers from stubs/, launches the
 * launcher activity under Robolectric, lets the app route itself, prints the shown screen's
 * texts and writes its picture to target/screens/start.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppDriver.startHosts();
        Activity screen = AppDriver.launch(SplashActivity.class);
        final Intent[] next = new Intent[1];
        final Activity splash = screen;
        // The splash either shows its sign-up row (a fresh install) or opens the next screen.
        AppDriver.waitUntil(10000, () -> splash.findViewById(R.id.xunLoginRow).isShown()
                || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        while (next[0] != null) {
            screen = AppDriver.open(next[0]);
            AppDriver.waitUntil(2000, () -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        }
        System.out.println("== " + screen.getClass().getSimpleName());
        for (String text : AppDriver.texts(screen)) {
            System.out.println(text);
        }
        System.out.println("== picture: " + AppDriver.screenshot(screen, "start"));
    }
}
