/*
 * Serves as the one entry point a Unity or Cocos2d-x game calls on Android. It finds the host
 * Activity, copies feature flags and the GCM sender id from manifest meta-data, registers for GCM
 * and subscribes to the global topic, and forwards alarm scheduling and cancelling to AlarmHelper.
 * One of init, initUnity or initCocos2dx has to run first, since init stores the fallback Activity
 * and initialises AlarmHelper, which all the alarm methods rely on. Each later call finds the
 * Activity again through getActivity, preferring Unity's current one. The class also reports
 * device info as JSON, reads the launch URI's query and clears it, and copies text to the
 * clipboard on the UI thread.
 */
package com.dormedor.devicehelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DeviceHelper {
    /**
     * Request code for the Play Services error dialog, returned with its result to the Activity's
     * onActivityResult.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Each name is subscribed as /topics/<name> once a token exists, so global becomes
     * /topics/global.
     */
    private static final String[] TOPICS = {"global"};

    private static DeviceHelper _instance = null;
    public static DeviceHelper getInstance() {
        if( _instance == null )
            _instance = new DeviceHelper();
        return _instance;
    }

    final String version = "0.7" ;
    protected String TAG = "DeviceHelper";

    /**
     * Stays null until registGCM obtains a token.
     */
    private String _GcmToken;

    private Activity _activity;

    /**
     * Reads the static UnityPlayer.currentActivity by reflection. Falls back to the activity given
     * to init when Unity isn't present or has no activity.
     */
    private Activity getActivity() {
        try {
            Class c = Class.forName("com.unity3d.player.UnityPlayer");
            Field f = c.getField("currentActivity");
            Activity unityActivity = (Activity) f.get(c);
            if (unityActivity != null) return unityActivity;
        }
        catch (Exception ex) {
            Log.i(TAG, "initUnity Error : " + ex.getMessage());
        }
        return _activity;
    }


    protected Context getContext() {
        // Uses the application Context of whichever Activity getActivity finds, so it needs either
        // Unity's activity or one passed to init.
        return getActivity().getApplicationContext();
    }

    public void init(Activity activity ) {
        _activity = activity;
        try {
            ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            // Bundle.EMPTY makes both flags false when the manifest has no meta-data. A missing
            // package entry skips the copy but still initialises AlarmHelper.
            Bundle metaData = ai.metaData != null ? ai.metaData : Bundle.EMPTY;
            sp.edit().putBoolean("fg_show_alarm", metaData.getBoolean("com.dormedor.devicehelper.fg_show_alarm", false)).apply();
            sp.edit().putBoolean("fg_show_gcm", metaData.getBoolean("com.dormedor.devicehelper.fg_show_gcm", false)).apply();
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Runs after _activity is set because getContext resolves through it.
        AlarmHelper.getInstance().init(getContext());
    }

    public void initUnity() {
        Activity currentActivity = null;
        // get currentActivity by unity wrapper system java reflection
        try {
            Class c = Class.forName("com.unity3d.player.UnityPlayer");
            Field f = c.getField("currentActivity");
            // currentActivity is a static field, so the argument to get is ignored. On any
            // reflection failure the method returns and init is skipped.
            currentActivity = (Activity) f.get(c);
        }
        catch (Exception ex) {
            Log.i(TAG, "initUnity Error : " + ex.getMessage());
            return ;
        }

        init(currentActivity);
    }

    public void initCocos2dx()
    {
        Log.i(TAG, "initCocos2dx");
        Activity currentActivity = null;
        // get currentActivity by cocos2dx activity java reflection
        try {
            Class c = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            Method gm = c.getMethod("getContext");
            // invoke(null) calls the static getContext, and a result that is not an Activity fails
            // the cast, which also skips init.
            currentActivity = (Activity)gm.invoke(null);
        }
        catch (Exception ex) {
            Log.i(TAG, "initCocos2dx Error : " + ex.getMessage());
            return ;
        }

        init(currentActivity);
    }

    public boolean initGCM() {
        String senderId = null;
        try {
            ApplicationInfo ai = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null && ai.metaData != null) {
                String senderInfo = ai.metaData.getString("com.dormedor.devicehelper.senderid");
                // The meta-data value must start with "ID:" in any case, and the prefix is
                // dropped. For example, "id:1234" gives sender id "1234". Without the prefix or the
                // entry, senderId stays null and false is returned.
                if (senderInfo != null && senderInfo.toUpperCase(Locale.US).startsWith("ID:")) {
                    senderId = senderInfo.substring(3);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.i(TAG, "Can't find GCM SENDER ID");
            return false;
        }

        // The && stops early, so without a sender id Play Services is never checked and no error
        // dialog appears.
        if (senderId != null && checkPlayServices())  {
            return registGCM(senderId);
        } else {
            Log.i(TAG, "Can't Enable PlayService");
            return false;
        }
    }
    private boolean registGCM(String senderId) {
        try {
            InstanceID instanceID = InstanceID.getInstance(getContext());
            // The token is stored before subscribing, so getGCMToken returns it even when
            // subscribing then throws and this method returns false.
            _GcmToken = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            subscribeTopics(_GcmToken);
            return true;
        }catch (Exception e) {
            Log.i(TAG, "Failed to complete token refresh", e);
        }
        return false;
    }
    public String getGCMToken() {
        return _GcmToken;
    }
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) GcmPubSub.getInstance(getActivity()).subscribe(token, "/topics/" + topic, null);
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability gcm = GoogleApiAvailability.getInstance();
        int resultCode = gcm.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            // A resolvable error shows Google's repair dialog, but the result is still false and
            // nothing here retries registration afterwards.
            if (gcm.isUserResolvableError(resultCode)) {
                showErrorDialog(resultCode);
            }
            return false;
        }
        return true;
    }
    private void showErrorDialog(final int result) {
        // The dialog is built and shown inside runOnUiThread, so showErrorDialog can be called
        // from any thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Dialog errorDialog = GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), result, PLAY_SERVICES_RESOLUTION_REQUEST);
                errorDialog.show();
            }
        });
    }

    public int setAlarm(int delay, String title, String message, String imgUrl, int notifyId, String execParam)
    {
        return AlarmHelper.getInstance().setAlarm(delay, title, message, imgUrl, notifyId, execParam);
    }

    public void cancelAlarm(int id)
    {
        // The id's range picks the target: non-negative values are notify ids, values below -1 are
        // alarm ids from AlarmHelper, which issues -2 downwards, and -1 does nothing. For example,
        // 3 cancels every alarm with notify id 3, and -5 cancels alarm -5.
        if( id >= 0 ) {
            // 노티아이디로 지우기 시도
            AlarmHelper.getInstance().cancelAlarmByNotifyId(id);
        }
        else if ( id < -1 ) {
            // 알람아이디로 지우기 시도
            AlarmHelper.getInstance().cancelAlarm(id);
        }
    }

    public void clearAlarm()
    {
        AlarmHelper.getInstance().clearAlarm();
    }


    public String getExecParam() {
        Intent unityIntent = getActivity().getIntent();
        Uri data = unityIntent.getData();
        if(data == null){
            return null;
        }
        else{
            String strQuery = data.getQuery();
            if(strQuery != null) {
                unityIntent.setData(null);
                return strQuery;
            }
        }
        return null;
    }

    public String getDeviceInfo() {
        Map<String, String> infoMap = new HashMap<>();
        infoMap.put("Model", android.os.Build.MODEL);
        infoMap.put("AndroidVersion", android.os.Build.VERSION.RELEASE);
        infoMap.put("Language", Locale.getDefault().getLanguage());
        infoMap.put("Country", Locale.getDefault().getCountry());
        // Can be null when Play Services can't provide the id.
        infoMap.put("AdvertisingId", getAdvertisingId());
        return new Gson().toJson(infoMap);
    }

    private String getAdvertisingId() {
        String adId = null;
        AdvertisingIdClient.Info adInfo = null;
        try {
            // Each of these three failures is only logged, leaving adInfo null.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.i(TAG, "getAdvertisingId Err : " + e.getMessage() );
        } catch (GooglePlayServicesRepairableException e) {
            Log.i(TAG, "getAdvertisingId Err : " + e.getMessage() );
        } catch (IOException e) {
            Log.i(TAG, "getAdvertisingId Err : " + e.getMessage() );
        }

        try {
            // A null adInfo from the failures above becomes a null result by catching the
            // NullPointerException.
            adId = adInfo.getId();
        }catch(NullPointerException e)
        {
            Log.i(TAG, "getAdvertisingId Err : " + e.getMessage() );
        }

        return adId;
    }

    public void setClipboardData( final String data, final String completeMsg ) {
        // The clipboard write and Toast run on the UI thread, so this method returns before the
        // copy is done.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(getContext().CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("label", data);
                clipboard.setPrimaryClip(clip);

                // A null or empty completeMsg copies without showing a Toast.
                if( completeMsg != null && completeMsg.isEmpty() == false ) {
                    Toast.makeText(getActivity(), completeMsg, Toast.LENGTH_SHORT).show();
                }
            }

        });
    }



}
