/*
 * Handles a fired alarm by passing all its extras to NotiSender.sendNotification under the source
 * name devicealarm, then dropping its alarm id from AlarmHelper's map.
 */
package com.dormedor.devicehelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        NotiSender.sendNotification(context, "devicealarm", intent.getExtras());

        int alarmId = intent.getIntExtra("alarmId", -1);
        if(alarmId != -1)   {
            AlarmHelper.getInstance().init(context);
            AlarmHelper.getInstance().removeAlarmId(alarmId);
        }
    }
}
