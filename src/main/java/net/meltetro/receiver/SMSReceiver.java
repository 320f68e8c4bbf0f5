/*
 * Reads incoming SMS messages from the broadcast's "pdus" extra. While the current activity is a
 * VerificationActivity, it takes the last five characters of each message body as a verification
 * code. A code that passes the five-character, digits-only check goes to SMSService in the
 * "verificationCode" extra, and SMSService relays it to the screen. On API 23 and later each PDU
 * is decoded with the bundle's "format" string; older releases use the single-argument decode. Any
 * failure while parsing is caught and printed, which ends the loop for the rest of that batch.
 */
package net.meltetro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import net.meltetro.XunApplication;
import net.meltetro.activity.VerificationActivity;
import net.meltetro.service.SMSService;

public class SMSReceiver extends BroadcastReceiver  {

    private String tag = this.getClass().getSimpleName();
    private XunApplication application;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(tag, "onReceive() On SMSReceiver");
        // This cast is outside the try block, so an application object of another type would throw
        // here uncaught.
        application = (XunApplication) context.getApplicationContext();

        String senderNumber;
        String messageBody;

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            try {
                // If the bundle has no "pdus" entry, pdus is null, the for loop throws a
                // NullPointerException, and the catch below absorbs it.
                Object[] pdus = (Object[]) bundle.get("pdus");

                for (Object pdu : pdus) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String format = bundle.getString("format");

                        SmsMessage currentMessage =
                                SmsMessage.createFromPdu((byte[]) pdu, format);
                        senderNumber = currentMessage.getDisplayOriginatingAddress();
                        messageBody = currentMessage.getDisplayMessageBody();

                        Log.i(tag, "SMS received");
                        Log.i(tag, "Received SMS length: " + messageBody.length());
                        // substring(length - 5) throws for bodies shorter than five characters;
                        // the catch below takes it and the remaining PDUs are skipped. Example:
                        // "Your code 48213" gives "48213".
                        Log.i(tag, "Code length: " + messageBody.substring(messageBody.length()-5).length());

                        if (application.getCurrentActivity() instanceof VerificationActivity) {
                            // The verification code is the last five characters of the message
                            String code = messageBody.substring(messageBody.length()-5);
                            // trim() makes a code with leading or trailing blanks fail the length
                            // test: " 4821" trims to four characters. isAllInt then rejects any
                            // non-digit, but it accepts a leading '-', so "-4821" passes both
                            // checks.
                            if (code.trim().length() == 5 && isAllInt(code)) {
                                Intent smsService = new Intent(context, SMSService.class);
                                smsService.putExtra("verificationCode",code);
                                context.startService(smsService);
                            }
                        }

                    }
                    else
                    {
                        SmsMessage currentMessage =
                                SmsMessage.createFromPdu((byte[]) pdu);
                        senderNumber = currentMessage.getDisplayOriginatingAddress();
                        messageBody = currentMessage.getDisplayMessageBody();

                        Log.i(tag, "SMS received");
                        Log.i(tag, "Received SMS length: " + messageBody.length());

                        // On older releases, bodies containing the marker string also log the code
                        // length. Both branches then extract and check the code the same way, so
                        // the result does not depend on the marker.
                        if (messageBody.contains("TheNux SB:"))
                        {
                            Log.i(tag, "Code length: " + messageBody.substring(messageBody.length()-5).length());

                            if (application.getCurrentActivity() instanceof VerificationActivity) {
                                String code = messageBody.substring(messageBody.length()-5);
                                if (code.trim().length() == 5 && isAllInt(code)) {
                                    Intent smsService = new Intent(context, SMSService.class);
                                    smsService.putExtra("verificationCode",code);
                                    context.startService(smsService);
                                }
                            }

                        }else if (application.getCurrentActivity() instanceof VerificationActivity) {
                            String code = messageBody.substring(messageBody.length()-5);
                            if (code.trim().length() == 5 && isAllInt(code)) {
                                Intent smsService = new Intent(context, SMSService.class);
                                smsService.putExtra("verificationCode",code);
                                context.startService(smsService);
                            }
                        }

                    }

                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true for an optional leading minus followed by at least one ASCII digit; null, empty
     * and a lone "-" return false. The test c <= '/' || c >= ':' rejects everything outside
     * '0'..'9', because '/' and ':' sit just below and just above the digits. Example: "04821" is
     * true, and "4a821" fails at index 1.
     */
    public boolean isAllInt(String input) {
        if (input == null) {
            return false;
        }

        int i = 0;
        int length = input.length();
        if (length == 0) {
            return false;
        }

        // Skip minus sign if there is one
        if (input.charAt(0) == '-') {
            if (length == 1) {
                return false;
            }

            i = 1;
        }
        char c;

        for (; i < length; i++) {
            c = input.charAt(i);

            if (c <= '/' || c >= ':') {
                return false;
            }
        }

        return true;
    }

}
