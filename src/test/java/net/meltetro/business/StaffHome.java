package net.meltetro.business;

import static org.junit.Assert.assertTrue;

import net.meltetro.AppDriver;
import net.meltetro.BuildConfig;
import net.meltetro.XunApplication;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.activity.SplashActivity;
import net.meltetro.helper.BusinessAccountDBHelper;

import org.robolectric.RuntimeEnvironment;

/** A signed-in user who works for a business, at the home screen with that business in the drawer. */
final class StaffHome {

    private StaffHome() {
    }

    static Navigation2Activity open(String mobile, String name, String businessId) throws Exception {
        AppDriver.signedIn(mobile, name);
        // The sync the app runs after sign-in stores the businesses the user works for.
        XunApplication application = (XunApplication) RuntimeEnvironment.getApplication();
        application.getEmployeeBusinessAccount();
        BusinessAccountDBHelper accounts = new BusinessAccountDBHelper(application);
        assertTrue(AppDriver.waitUntil(10000, () -> accounts.countExistingBusinessAccount(
                "business_jid = ? AND business_name != ''", new String[]{businessId + "@" + BuildConfig.host}) == 1));
        // The user comes back to the app.
        AppDriver.launch(SplashActivity.class);
        return (Navigation2Activity) AppDriver.follow(10000);
    }
}
