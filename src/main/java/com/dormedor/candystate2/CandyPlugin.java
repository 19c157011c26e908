/*
 * Gives a Unity game on Android a set of small device queries and actions: clipboard copy, the
 * app's signing-key hash, ringer mode, SDK and OS version, and checks and requests for the storage
 * permission. getInstance returns one shared object. Most instance methods read the Context stored
 * by setContext, so setContext has to run before them, and the Activity-based permission methods
 * also need that Context to be an Activity. Results come back as return values, except
 * AndroidVersionCheck, which pushes the OS version to a named Unity object through
 * UnityPlayer.UnitySendMessage.
 */
package com.dormedor.candystate2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;

public class CandyPlugin  {
    /**
     * Assigned only in setContext. CopyString, GetHashKey, GetVibrateMode and the permission
     * methods all use it, so they fail while it is still null.
     */
    private Context context = null;

    // SingleTon
    private static CandyPlugin instance = null;

    public static CandyPlugin getInstance() {

        if (instance == null) {
            instance = new CandyPlugin();
        }
        Log.d( "ContentValues", "getInstance: CandyPlugin" );
        return instance;
    }

    private void setContext(Context context) {
        Log.d( "ContentValues", "setContext: CandyPlugin" );
        // Makes this object the shared instance, so a later getInstance returns the object whose
        // context was set.
        instance = this;
        this.context = context;
    }

    private String GetString(String returnTxt) {
        return returnTxt + " toastStr";
    }

    // TODO: Static 테스트
    public static String GetStaticString(String returnTxt) {
        return returnTxt + " ShowToast0";
    }

    // 복사하기 기능
    public String CopyString(String returnTxt)
    {
        // The input text is returned unchanged after it is placed on the clipboard, and "test" is
        // only the clip's label.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("test",returnTxt);
        clipboard.setPrimaryClip(clipData);

        return returnTxt;
    }

    //해쉬 키값 얻어오기
    public String GetHashKey() {

        String version = "";

        try {
            // Each signing certificate is hashed with SHA (SHA-1) and Base64-encoded with flag 0
            // (DEFAULT), which appends a newline. With several signatures only the last one's hash
            // is kept, and any failure returns the empty string.
            PackageInfo packageInfo =context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                version = new String(Base64.encode(md.digest(), 0));

            }
        } catch (Exception e) {
            Log.e("name not found", e.toString());
        }

        return version;
    }
    //android OS version
    private void AndroidVersionCheck(String objectName, String methodname){

        String osVersion = Build.VERSION.RELEASE;       // os 버전

        // The OS release string, for example "8.1.0", is delivered as the single argument to
        // methodname on the Unity object objectName.
        UnityPlayer.UnitySendMessage(objectName, methodname,osVersion);

    }

    public boolean GetVibrateMode()
    {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

        // Only RINGER_MODE_NORMAL gives false, while both vibrate and silent give true.
        switch(audioManager.getRingerMode())
        {
            //소리 및 사운드
            case AudioManager.RINGER_MODE_NORMAL:
                return false;

            //진동 또는 무음
            default:
                return true;
        }
    }

    //sdk version
    public String GetSDK()
    {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    //os version
    public static String GetOSVerSion()
    {
        return  Build.VERSION.RELEASE;
    }

    public  boolean GetCheckPermission()
    {
        // Reports only whether WRITE_EXTERNAL_STORAGE is granted now and does not ask the user.
        int status = ActivityCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE");
        if(status == PackageManager.PERMISSION_GRANTED)
        {
            //권환획득 정상
            return true;
        }
        else
        {
            //권한 없음
            return false;
        }
    }

    public  boolean GetPrePermissionPopupCheck()
    {
        // The cast throws if context is not an Activity. The call is true only after an earlier
        // denial where the user did not choose never to be asked again.
        if(ActivityCompat.shouldShowRequestPermissionRationale( (Activity)context, "android.permission.WRITE_EXTERNAL_STORAGE"))
        {
            //매번 안보기 활성화 안됨->유니티 체크 필요
            return true;
        }
        else
        {
            //최초 팝업 또는 사용자가 매번물어보기를 선택 한경우
            return false;
        }
    }

    public  void SetPermissionPopup()
    {

        // Request code 1 marks this request when the answer reaches the Activity's
        // onRequestPermissionsResult. The call returns at once, before the user answers.
        ActivityCompat.requestPermissions((Activity)context,new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);

    }

}
