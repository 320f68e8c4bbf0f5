/*
 * Holds shared constant lists: explicit-component intents for device settings screens, and the
 * words accepted for a send command. Both lists are built with Arrays.asList, so their size is
 * fixed: add or remove throws UnsupportedOperationException. set can still replace an element, and
 * because the fields are public, any code can do so.
 */
package net.meltetro.util;

import android.content.ComponentName;
import android.content.Intent;

import java.util.Arrays;
import java.util.List;

/**
 * Each intent names only a package and an activity class, with no action or data, so it can open
 * that one screen only. On a device without that component, startActivity throws
 * ActivityNotFoundException, so a caller needs to check with resolveActivity first or catch the
 * exception. The Intent objects are shared and mutable, so flags or extras a caller adds to one
 * stay on it for every later user.
 */
public class Constants {

    /**
     * Vendor screens where an app is allowed to start on its own and keep running in the
     * background ("protected apps", auto start).
     */
    public static final List<Intent> POWERMANAGER_INTENTS = Arrays.asList(
            new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            new Intent().setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")),
            new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")),
            new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
            new Intent().setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")),
            new Intent().setComponent(new ComponentName("com.htc.pitroad", "com.htc.pitroad.landingpage.activity.LandingPageActivity")),
            new Intent().setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"))
    );

    /**
     * Words a wallet send command ("*#SEND-amount##") may start with.
     */
    public static final List<String> SEND_COMMAND_VALIDATION = Arrays.asList("SEND");
}
