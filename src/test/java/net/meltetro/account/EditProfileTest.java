package net.meltetro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.MainActivity;
import net.meltetro.activity.ViewProfileActivity;
import net.meltetro.stubs.Backend;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Settings → profile → the name: the new name is the user's vCard on the server. */
@RunWith(AppTestRunner.class)
public class EditProfileTest {

    @Test
    public void theNameChangedFromTheProfileIsTheServersVCardName() throws Exception {
        String mobile = "+12015550791";
        Activity home = AppDriver.signedIn(mobile, "Wan");
        Steps.waitForXmppLogin(mobile);
        Steps.clickSettingsRow(home, R.id.settingsProfileRow);
        ViewProfileActivity profile = AppDriver.follow(ViewProfileActivity.class, 5000);
        AppDriver.tap(profile.findViewById(R.id.viewProfileUserName));
        MainActivity main = AppDriver.follow(MainActivity.class, 5000);
        assertTrue(AppDriver.waitUntil(5000, () -> main.findViewById(R.id.editName) != null && main.findViewById(R.id.editName).isShown()));
        AppDriver.tap(main.findViewById(R.id.editName));
        assertTrue(AppDriver.waitUntil(5000, () -> main.findViewById(R.id.userNameWordCount) != null));
        ((EditText) main.findViewById(R.id.userName)).setText("Wanda");
        assertTrue(AppDriver.waitUntil(5000, () -> main.findViewById(R.id.done) != null && main.findViewById(R.id.done).getWidth() > 0));
        AppDriver.tap(main.findViewById(R.id.done));

        XMPPTCPConnection server = AppDriver.xmppClient(Backend.mobileKey(mobile), Backend.passwordFor(mobile));
        server.connect().login();
        assertTrue(AppDriver.waitUntil(10000, () -> "Wanda".equals(VCardManager.getInstanceFor(server).loadVCard().getNickName())));
        server.disconnect();
    }
}
