/*
 * getKakao builds a client from the static ClientID and ClientSecret and restores any saved
 * tokens. setToken saves new tokens through the preferences that getKakao opened, so getKakao must
 * be called first. ClientID and ClientSecret must be set before getKakao.
 */
package com.kakaoManager;

import android.content.Context;
import android.content.SharedPreferences;

import com.kakao.api.Kakao;

/**
 * Makes the Kakao client for the app's client id and secret, and keeps its tokens in preferences so a
 * restarted app is still logged in.
 */
public class KakaoManager {
    public static String ClientID = "";
    public static String ClientSecret = "";
    public static String kakaoToken = "";

    private static final String ACCESS_TOKEN = "access_token";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static SharedPreferences prefs;

    public static Kakao getKakao(Context context) {
        // Reopened on every call; the application context keeps it tied to the app rather than to
        // one activity.
        prefs = context.getApplicationContext().getSharedPreferences("KakaoManager", Context.MODE_PRIVATE);
        Kakao kakao = new Kakao(context, ClientID, ClientSecret);
        String accessToken = prefs.getString(ACCESS_TOKEN, null);
        // kakaoToken changes only when a saved token exists; otherwise it keeps whatever it held
        // before.
        if (accessToken != null) {
            kakao.setTokens(accessToken, prefs.getString(REFRESH_TOKEN, null));
            kakaoToken = accessToken;
        }
        return kakao;
    }

    /** Saves the tokens; getKakao has given the preferences. */
    public static void setToken(String accessToken, String refreshToken) {
        // apply writes in the background, so the tokens may not be on disk yet when this returns.
        prefs.edit().putString(ACCESS_TOKEN, accessToken).putString(REFRESH_TOKEN, refreshToken).apply();
    }
}
