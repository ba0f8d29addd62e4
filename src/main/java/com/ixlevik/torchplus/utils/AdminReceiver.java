/*
 * Records in the boolean preference "device_admin" whether the system currently holds this app as
 * a device administrator: true once the role is enabled, false once it is disabled.
 */
package com.ixlevik.torchplus.utils;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class AdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        super.onEnabled(context, intent);
        AppUtils.putBooleanPref(context, "device_admin", true);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        super.onDisabled(context, intent);
        AppUtils.putBooleanPref(context, "device_admin", false);
    }
}
