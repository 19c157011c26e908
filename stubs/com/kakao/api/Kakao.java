// Stand-in for the Kakao SDK's client (a sign-in service is not rebuilt): login issues new tokens at
// once; login, logout and unregister tell the token listener of the change; the other calls need tokens
// and answer HTTP 401 without them. It knows nobody, so the friend list is empty; messages and payment
// reports complete with what was sent.
package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public class Kakao {
    public interface KakaoTokenListener {
        void onSetTokens(String accessToken, String refreshToken);
    }

    private static final int HTTP_OK = 200;
    private static final int HTTP_UNAUTHORIZED = 401;
    private static final int STATUS_OK = 0;
    private static final int STATUS_NOT_LOGGED_IN = -1;

    private final String clientId;
    private KakaoTokenListener tokenListener;
    private String accessToken;
    private String refreshToken;

    public Kakao(Context context, String clientId, String clientSecret) {
        this.clientId = clientId;
    }

    public void setTokenListener(KakaoTokenListener listener) {
        tokenListener = listener;
    }

    public void setTokens(String accessToken, String refreshToken) {
        this.accessToken = accessToken;
        this.refreshToken = refreshToken;
    }

    public boolean hasTokens() {
        return accessToken != null && !accessToken.isEmpty();
    }

    public void login(Activity activity, KakaoResponseHandler handler) {
        changeTokens(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        complete(handler, "access_token", accessToken, "refresh_token", refreshToken);
    }

    /** Nothing to hand on: login completes at once. */
    public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, KakaoResponseHandler handler) {
    }

    public void friends(KakaoResponseHandler handler) {
        if (loggedIn(handler)) complete(handler, "friends", new JSONArray());
    }

    /** The user is known by the tokens issued at login. */
    public void localUser(KakaoResponseHandler handler) {
        if (loggedIn(handler)) complete(handler, "user_id", (long) (accessToken.hashCode() & 0x7fffffff), "client_id", clientId);
    }

    public void logout(KakaoResponseHandler handler) {
        if (loggedIn(handler)) dropTokens(handler);
    }

    public void unregister(KakaoResponseHandler handler) {
        if (loggedIn(handler)) dropTokens(handler);
    }

    public void sendMessage(Context context, KakaoResponseHandler handler, String receiverId, boolean isRoom,
                            String message, ArrayList<Map<String, String>> metaInfo) {
        if (!loggedIn(handler)) return;
        JSONArray meta = new JSONArray();
        for (Map<String, String> m : metaInfo) meta.put(new JSONObject(m));
        complete(handler, "receiver_id", receiverId, "is_room", isRoom, "message", message, "metainfo", meta);
    }

    public void sendPaymentInfo(KakaoResponseHandler handler, String platform, float price, String currency) {
        if (loggedIn(handler)) complete(handler, "platform", platform, "price", (double) price, "currency", currency);
    }

    private boolean loggedIn(KakaoResponseHandler handler) {
        if (hasTokens()) return true;
        handler.onError(HTTP_UNAUTHORIZED, STATUS_NOT_LOGGED_IN, json("message", "not logged in"));
        return false;
    }

    private void dropTokens(KakaoResponseHandler handler) {
        changeTokens(null, null);
        complete(handler);
    }

    /** Sets the tokens and tells the token listener, so what it saved follows them. */
    private void changeTokens(String accessToken, String refreshToken) {
        setTokens(accessToken, refreshToken);
        if (tokenListener != null) tokenListener.onSetTokens(accessToken, refreshToken);
    }

    private static void complete(KakaoResponseHandler handler, Object... keysAndValues) {
        handler.onComplete(HTTP_OK, STATUS_OK, json(keysAndValues));
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }
}
