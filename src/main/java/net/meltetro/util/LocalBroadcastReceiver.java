/*
 * Turns a broadcast about new business enquiries into a system notification. onReceive restores
 * the username from "xunPreferences" into XunApplication and builds the notification from the
 * businessName, tagName and counter extras. It then attaches a PendingIntent from createdIntent,
 * which calls setBusinessAccountDetails to fill the application's business, staff and employee
 * fields from local tables. Those fields therefore change when the notification is posted, not
 * when it is tapped.
 */
package net.meltetro.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Random;

import net.meltetro.BuildConfig;
import net.meltetro.R;
import net.meltetro.XunApplication;
import net.meltetro.activity.LiveChatListingActivity;
import net.meltetro.activity.LiveChatUserListingActivity;
import net.meltetro.activity.Navigation2Activity;
import net.meltetro.helper.BusinessAccountDBHelper;
import net.meltetro.helper.BusinessStaffDBHelper;
import net.meltetro.helper.vCardDBHelper;
import net.meltetro.model.BusinessAccount;
import net.meltetro.model.BusinessStaff;
import net.meltetro.model.vCard;

public class LocalBroadcastReceiver extends BroadcastReceiver{
    XunApplication application;
    @Override
    public void onReceive(Context context, Intent intent) {
        application = (XunApplication)context.getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("xunPreferences", Context.MODE_PRIVATE);
        // The staff JID built later in setBusinessAccountDetails comes from this username, so it
        // must be set before createdIntent runs.
        application.setUsername(prefs.getString("username",""));
        Log.i("tag", "local broadcast");
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, application.getCurrentMessageChannelId());
        // Up to API 25, priority, sound, vibration and lights are set per notification; from
        // Android 8.0 the channel passed to the builder governs them.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setSound(Uri.parse(application.getNotificationSound()));
            // Vibration pattern: wait 500 ms, then vibrate for 1000 ms.
            long[] pattern = new long[]{500,1000};
            builder.setVibrate(pattern);
            builder.setLights(Color.GREEN, 500, 2000);
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        }
        builder.setContentTitle(intent.getStringExtra("businessName")+"@"+intent.getStringExtra("tagName"));
        builder.setContentText("New enquiries: # " + intent.getIntExtra("counter",0));
        // From API 21 the small icon is tinted with the colour set here; older versions use the
        // other icon with no colour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setSmallIcon(R.drawable.xun_notification_icon_v201808);
            builder.setColor(context.getResources().getColor(R.color.xun_notification_icon_v201808));
        }else{
            builder.setSmallIcon(R.drawable.xun_notification_icon);
        }
        builder.setAutoCancel(true);
        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        builder.setContentIntent(createdIntent(context,intent));
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        Random rand = new Random();
        // A random id keeps successive notifications from replacing one another. The
        // multiplication overflows int silently, so the id can be any int, including a negative
        // one.
        notificationManager.notify(rand.nextInt() * 10000,builder.build());

    }

    /**
     * Builds a three-activity back stack. Tapping opens LiveChatUserListingActivity for the tag,
     * and Back returns to LiveChatListingActivity for the business and then to
     * Navigation2Activity.
     */
    private PendingIntent createdIntent(Context context, Intent intent){
            Intent intentNav = new Intent(context, Navigation2Activity.class);
            setBusinessAccountDetails(intent.getStringExtra("businessID"));
            // NEW_TASK with CLEAR_TASK on the root intent replaces any existing task of the app
            // with this stack.
            intentNav.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NO_ANIMATION);
            Intent intentLiveChatListingActivity = new Intent(context, LiveChatListingActivity.class);
            intentLiveChatListingActivity.putExtra("businessID", intent.getStringExtra("businessID"));
            Intent intentLiveChatUserListingActivity = new Intent(context, LiveChatUserListingActivity.class);
            setBusinessAccountDetails(intent.getStringExtra("businessID"));
            intentLiveChatUserListingActivity.putExtra("tagName",intent.getStringExtra("tagName"));
            intentLiveChatUserListingActivity.putExtra("businessID", intent.getStringExtra("businessID"));
            Intent[] intents  = {intentNav, intentLiveChatListingActivity,intentLiveChatUserListingActivity};
            Random rand = new Random();
            // A random request code gives each notification its own PendingIntent, so
            // FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier one.
            PendingIntent pendingIntent = PendingIntent.getActivities(context, rand.nextInt() * 10000, intents, PendingIntent.FLAG_UPDATE_CURRENT);
            return pendingIntent;
    }

    public void setBusinessAccountDetails(String businessID) {
        // Business JIDs are stored as id@host. sqlEscapeString quotes the value so it enters the
        // WHERE clause as one SQL literal.
        ArrayList<BusinessAccount> businessAccountList = new BusinessAccountDBHelper(application.getApplicationContext()).selectBusinessAccountTableQuery(
                new ArrayList<String>() {{
                    add("business_name");
                }},
                "business_jid =" + DatabaseUtils.sqlEscapeString(businessID + "@" + BuildConfig.host),
                null,
                null,
                null);

        // The business id and name change only when a matching account row exists; otherwise the
        // previous values stay.
        if(!businessAccountList.isEmpty()) {
            application.setBusinessID(businessID);
            application.setBusinessName(businessAccountList.get(0).getBusinessName());
        }
        String staffID = application.getUsername().concat("@").concat(BuildConfig.host);
        application.setStaffID(staffID);
        /* empID */
        String empID = getEmployeeIDFromBusinessStaff(businessID,staffID);
        // empID is "" when no single staff row matches, and the vCard lookup then searches for
        // user_id ''.
        application.setEmployeeID(empID);
        vCard emp = getEmployeeDetailsFromvCardTable(empID);
        /* empName */
        application.setEmployeeNickname(emp.getvCardNickname());
        /* empImage */
        application.setEmployeeImage(General.readImageFile(emp.getvCardImg()));

    }
    private String getEmployeeIDFromBusinessStaff(String businessID , String staffID) {

        ArrayList<BusinessStaff> businessStaffArrayList = new BusinessStaffDBHelper(application.getApplicationContext()).selectBusinessStaffTableQuery(
                new ArrayList<String>(){{
                    add("employee_id");
                }},
                "business_jid = " + DatabaseUtils.sqlEscapeString(String.valueOf(businessID)) + " AND staff_jid = " + DatabaseUtils.sqlEscapeString(String.valueOf(staffID)),
                null,
                null,
                "1"
        );

        // An id is returned only when exactly one row comes back; any other count yields "".
        if(businessStaffArrayList.size() == 1){
            return businessStaffArrayList.get(0).getEmployeeID();
        }

        return "";
    }

    private vCard getEmployeeDetailsFromvCardTable(String empID) {
        vCard empDetails = new vCard();
        ArrayList<String> returnCol = new ArrayList<String>(){{
            add("vcard_image_path");
            add("vcard_nickname");
        }};
        ArrayList<vCard> searchResult = new vCardDBHelper(application.getApplicationContext()).selectvCardTableQuery(returnCol, "user_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(empID)), null, null, "1");
        // Without a match, the returned vCard is a freshly constructed one with no image or
        // nickname set here.
        if(!searchResult.isEmpty()) {
            empDetails.setvCardImg(searchResult.get(0).getvCardImg());
            empDetails.setvCardNickname(searchResult.get(0).getvCardNickname());
        }
        return empDetails;

    }
}
