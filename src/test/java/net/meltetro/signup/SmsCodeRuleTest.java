package net.meltetro.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import net.meltetro.AppDriver;
import net.meltetro.AppTestRunner;
import net.meltetro.R;
import net.meltetro.activity.VerificationActivity;
import net.meltetro.receiver.SMSReceiver;
import net.meltetro.stubs.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The rule SMS auto-fill rests on: the code is the message's last five characters, taken only
 * when they are digits and only while the code entry screen is in front.
 */
@RunWith(AppTestRunner.class)
public class SmsCodeRuleTest {

    @Test
    public void onlyFiveDigitsEndingTheMessageAreTakenWhileTheCodeScreenIsShown() throws Exception {
        VerificationActivity verification = SignUpTest.toCodeEntry("129100009");

        assertEquals("48213", codeTakenFrom("Your verification code is 48213"));
        assertNull(codeTakenFrom("Your verification code is 48213."));
        assertNull(codeTakenFrom("Code 4821a"));
        assertNull(codeTakenFrom("Hi"));

        // The right code typed in: the profile screen comes in front.
        AppDriver.type(verification.findViewById(R.id.verificationCode), Backend.lastCodeFor("+60129100009"));
        AppDriver.follow(10000);
        assertNull("not while another screen is in front", codeTakenFrom("Your verification code is 48213"));
    }

    /** The code SMSReceiver hands to SMSService for this message, or null if it starts none. */
    private static String codeTakenFrom(String text) {
        Application app = RuntimeEnvironment.getApplication();
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED");
        sms.putExtra("pdus", new Object[]{SignUpTest.deliverPdu("60300", text)});
        sms.putExtra("format", "3gpp");
        shadowOf(app).clearStartedServices();
        new SMSReceiver().onReceive(app, sms);
        Intent started = shadowOf(app).getNextStartedService();
        return started == null ? null : started.getStringExtra("verificationCode");
    }
}
