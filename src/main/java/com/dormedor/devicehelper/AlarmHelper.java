/*
 * Schedules one-shot local alarms through AlarmManager that fire AlarmReceiver with the
 * notification text as extras. It keeps a persisted map from each alarm id to its notify id, so
 * alarms can later be cancelled one at a time, by notify id, or all together. init has to run
 * first because it supplies the AlarmManager and the default SharedPreferences that hold the map
 * (key alarmDatas, as JSON) and the id counter (key nextAlarmId). setAlarm takes its Context from
 * DeviceHelper instead. AlarmReceiver removes an alarm's map entry once it fires.
 */
package com.dormedor.devicehelper;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmHelper {
    private static AlarmHelper _instance = null;
    public static AlarmHelper getInstance() {
        if( _instance == null )
            _instance = new AlarmHelper();
        return _instance;
    }

    private AlarmManager alarmManager = null;
    private SharedPreferences sharedPref = null;

    private Context getContext() {
        return DeviceHelper.getInstance().getContext();
    }

    public void init(Context context)
    {
        alarmManager = (AlarmManager)context.getSystemService(context.ALARM_SERVICE);
        sharedPref =  PreferenceManager.getDefaultSharedPreferences(context);
    }

    private SparseIntArray loadAlarmIntentMap()
    {
        SparseIntArray map = new SparseIntArray();
        try {
            // Keys are alarm ids written as decimal strings and values are notify ids. A missing
            // or malformed JSON value yields an empty or partial map rather than an error.
            JSONObject json = new JSONObject(sharedPref.getString("alarmDatas", "{}"));
            Iterator<String> keys = json.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                map.put(Integer.parseInt(key), json.getInt(key));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    private void saveAlarmIntentMap(SparseIntArray map)
    {
        JSONObject o = new JSONObject();
        // Rebuilds the JSON object from the whole map and overwrites the stored value, so each
        // change is a load, modify and save of the full map.
        for(int i = 0; i < map.size(); i++)  {
            try {
                Integer key = map.keyAt(i);
                o.put(key.toString(), map.get(key));
            } catch (Exception e) {

            }
        }

        sharedPref.edit().putString("alarmDatas", o.toString()).apply();
    }

    private int getUniqueAlarmId()
    {
        // Ids count down from -2 and stay within -2..-9999, so they never equal a non-negative
        // notify id or -1, which AlarmReceiver and DeviceHelper.cancelAlarm treat as no id. For
        // example, the first call returns -2 and stores -3, and after -9999 is returned and -10000
        // stored, the next call resets to -2.
        final int START_ID = -2;
        final int END_ID = -10000;

        int nextId = sharedPref.getInt("nextAlarmId", START_ID);
        if( nextId > 0 || nextId <= END_ID )
            nextId = START_ID;

        sharedPref.edit().putInt("nextAlarmId", nextId-1).apply();
        return nextId;
    }

    public int setAlarm(int delay, String title, String message, String imgUrl, int notifyId, String execParam)
    {
        int nextId = getUniqueAlarmId();

        Intent intent = new Intent(getContext(), AlarmReceiver.class);
        intent.putExtra("alarmId", nextId);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("imgUrl", imgUrl);
        intent.putExtra("notifyId", notifyId);
        intent.putExtra("execParam", execParam);

        // The alarm id doubles as the request code, which keeps each alarm's PendingIntent
        // separate. FLAG_UPDATE_CURRENT would replace the extras only if the same id were reused.
        PendingIntent pending = PendingIntent.getBroadcast(getContext(), nextId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager)getContext().getSystemService(getContext().ALARM_SERVICE);
        // delay is in milliseconds from now, and RTC_WAKEUP wakes the device at that wall-clock
        // time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay, pending);

        // The alarm is recorded only after it is scheduled, mapping the alarm id to notifyId for
        // later cancellation by either id.
        SparseIntArray alarmDatas = loadAlarmIntentMap();
        alarmDatas.put(nextId, notifyId);
        saveAlarmIntentMap(alarmDatas);

        return nextId;
    }
    public void cancelAlarm(int _id)
    {
        Intent intent = new Intent(this.getContext(), AlarmReceiver.class);
        // An Intent with the same component and request code matches the scheduled PendingIntent,
        // because extras are ignored in that match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getContext(), _id, intent, 0);

        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();

        removeAlarmId(_id);
    }

    public void cancelAlarmByNotifyId(int notifyId)
    {
        SparseIntArray alarmDatas = loadAlarmIntentMap();
        // The loop walks a copy loaded once. cancelAlarm rewrites the stored map for each match
        // but leaves this copy alone, so the indexes stay valid and every alarm carrying notifyId
        // is cancelled.
        for(int i = 0; i < alarmDatas.size(); i++) {
            int key = alarmDatas.keyAt(i);
            if( alarmDatas.get(key) == notifyId ) {
                cancelAlarm(key);
            }
        }
    }

    public void clearAlarm()
    {
        SparseIntArray alarmDatas = loadAlarmIntentMap();
        for(int i = 0; i < alarmDatas.size(); i++) {
            int id = alarmDatas.keyAt(i);

            Intent intent = new Intent(getContext(), AlarmReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), id, intent, 0);

            alarmManager.cancel(pendingIntent);
            pendingIntent.cancel();
        }

        // nextAlarmId is left as it is, so new ids continue the countdown rather than restarting
        // at -2.
        alarmDatas.clear();
        saveAlarmIntentMap(alarmDatas);
    }

    protected void removeAlarmId(int id)
    {
        SparseIntArray alarmDatas = loadAlarmIntentMap();
        if(alarmDatas == null)
            return;
        // An id that is not in the map returns without writing, for example one already removed by
        // cancelAlarm.
        if(alarmDatas.indexOfKey(id) < 0)
            return;

        alarmDatas.delete(id);

        saveAlarmIntentMap(alarmDatas);
    }
}
