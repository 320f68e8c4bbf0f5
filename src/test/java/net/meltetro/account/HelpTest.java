/*
 * Opens Help from the settings, checks that no developer switch is listed, and turns crash reports
 * off. The test then checks that the choice was written to the app's shared preferences.
 */
package net.meltetro.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class HelpTest {

    /** Home → Settings → Help: crash reports switched off stay off; no developer-only switch shows. */
    @Test
    public void crashReportsSwitchedOffInHelpStayOffAndNoDeveloperSwitchShows() throws Exception {
        Activity home = AppDriver.signedIn("+12015550761", "Lee");
        Steps.clickSettingsRow(home, R.id.settingsHelpRow);
        HelpActivity help = AppDriver.follow(HelpActivity.class, 5000);

        assertFalse(AppDriver.texts(help).contains("Spam messages (developer)"));
        SwitchCompat crashReports = (SwitchCompat) help.findViewById(R.id.sendCrashReportSwitch);
        // Crash reports start on.
        assertTrue(crashReports.isChecked());
        AppDriver.tap(crashReports);

        // The default of true means a false here can only come from a stored value, so the tap was
        // saved.
        assertFalse(home.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE).getBoolean("sendCrashReportOnOff", true));
    }
}
