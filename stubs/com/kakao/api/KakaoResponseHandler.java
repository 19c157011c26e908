// Stand-in for the Kakao SDK's answer handler (sign-in service, not served): Kakao calls onComplete or
// onError with the HTTP status, Kakao's status and the JSON result.
package com.kakao.api;

import android.content.Context;

import org.json.JSONObject;

public abstract class KakaoResponseHandler {
    protected final Context context;

    public KakaoResponseHandler(Context context) {
        this.context = context;
    }

    protected abstract void onComplete(int httpStatus, int kakaoStatus, JSONObject result);

    protected abstract void onError(int httpStatus, int kakaoStatus, JSONObject result);
}
