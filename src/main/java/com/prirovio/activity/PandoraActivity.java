/*
 * Bridges a Unity game to Android services. It hosts the UnityPlayer view and exposes public
 * methods that Unity scripts call to drive social login and messaging, push registration, banner
 * ads, an install-tracking call and in-app purchases from several stores. Most entry points start
 * a short thread that posts a Message to a Handler built on the main thread, so the real work runs
 * on the UI thread. Results go back through UnityPlayer.UnitySendMessage to the "PandoraManager"
 * object as a method name plus a string payload. Shared state includes the static instance,
 * mContext, _kakao, mIabHelper, _plasma and temItemID, and onCreate must run before any entry
 * point.
 */
package com.prirovio.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.arellomobile.android.push.PushManager;
import com.feelingk.iap.IAPActivity;
import com.feelingk.iap.IAPLib;
import com.feelingk.iap.IAPLibSetting;
import com.feelingk.iap.net.ItemAuth;
import com.feelingk.iap.net.ItemAuthInfo;
import com.feelingk.iap.net.ItemUse;
import com.google.android.gcm.GCMRegistrar;
import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;
import com.kakaoManager.KakaoManager;
import com.dormedor.googlepaymenthelper.util.IabHelper;
import com.dormedor.googlepaymenthelper.util.IabResult;
import com.dormedor.googlepaymenthelper.util.Inventory;
import com.dormedor.googlepaymenthelper.util.Purchase;
import com.pandorabox.adbanner.AdLayout;
import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchaseTicket;
import com.samsungapps.plasma.PurchasedItemInformation;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.cashslide.Cashslide;

import org.json.JSONException;
import org.json.JSONObject;

public class PandoraActivity extends IAPActivity implements PlasmaListener {
	
	/**
	 * Set in onCreate. The background threads in kakaoInit, setGCM, the ad methods and
	 * samsungPurchaseItem reach their handlers through this field, so those calls depend on
	 * onCreate having run.
	 */
	public static PandoraActivity instance = null;
	
	// interface for UnityPlayer ////////////////////////////////////////////////////////////////////////////////
	private UnityPlayer mUnityPlayer;
	
	// interface for KAKAO ////////////////////////////////////////////////////////////////////////////////
	private Kakao _kakao = null;
	/**
	 * Field handlers are built while the activity is constructed, on the main thread, so
	 * handleMessage runs there. This one creates the client from KakaoManager using the
	 * credentials kakaoInit stored. Its token listener forwards each new access token to Unity and
	 * stores both tokens in KakaoManager.
	 */
	final Handler _kakaoInit = new Handler() {
		public void handleMessage(Message msg) {
			
			_kakao = KakaoManager.getKakao(instance);
			_kakao.setTokenListener(new Kakao.KakaoTokenListener() {
				@Override
				public void onSetTokens(String accessToken, String refreshToken) {
					UnityPlayer.UnitySendMessage("PandoraManager", "setKakaoToken", accessToken);
					KakaoManager.setToken(accessToken, refreshToken);
				}
			});
			
			Log.i("PANDORA ACTIVITY", "Kakao init");
		}
	};
	
	/**
	 * The credentials are written to the KakaoManager statics before the post so that the handler
	 * can read them. The method returns at once, and _kakao exists only after the main thread has
	 * handled the message.
	 */
	public void kakaoInit(String kakaoC_ID, String kakaoC_Secret)
	{
		KakaoManager.ClientID = kakaoC_ID;
		KakaoManager.ClientSecret = kakaoC_Secret;
		
		new Thread() {
			public void run() { 
				Message msg = instance._kakaoInit.obtainMessage(); 
				instance._kakaoInit.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * While _kakao is null, before kakaoInit's message has been handled, this only logs and Unity
	 * gets no callback. On completion, kakaoToken is first reset to "" and then read from
	 * access_token, so a JSON without that key leaves it empty. Errors reach Unity as kakaoError
	 * with a "LOGIN^" prefix, for example "LOGIN^{...}".
	 */
	final Handler _kakaoLogin = new Handler() {
		public void handleMessage(Message msg) {
			if (_kakao == null) {
				Log.e("PANDORA ACTIVITY", "KAKAO is null");
			} else {
				_kakao.login(instance, new KakaoResponseHandler(mContext) {
					@Override
					protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
						Log.i("PANDORA ACTIVITY", "onError KakaoLogin");
						String msg = "";
						if (result != null) {
							msg = result.toString();
						}
						UnityPlayer.UnitySendMessage("PandoraManager", "kakaoError", "LOGIN^" + msg);						
					}

					@Override
					protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
						Log.i("PANDORA ACTIVITY", "onComplete KakaoLogin");
						String msg = "";
						if (result != null) {
							msg = result.toString();
						}
						KakaoManager.kakaoToken = "";
						try {
							KakaoManager.kakaoToken = result.getString("access_token");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						UnityPlayer.UnitySendMessage("PandoraManager", "kakaoLoginComplete", msg);
					}
				});
			}
		}
	};
	
	public void kakaoLogin()
	{		
		new Thread() {
			public void run() { 
				Message msg = _kakaoLogin.obtainMessage(); 
				_kakaoLogin.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Unlike the other Kakao entry points, this runs on the caller's thread without posting a
	 * message. When tokens exist it reports the cached kakaoToken, which is still "" if no login
	 * has set it. Otherwise it sends "LOGINCHECK^false".
	 */
	public void checkKakaoLogined()
	{
		if (_kakao == null) {
			Log.e("PANDORA ACTIVITY", "KAKAO is null");
		} else {
			if (_kakao.hasTokens())
			{
				UnityPlayer.UnitySendMessage("PandoraManager", "kakaoCheckLoginComplete", KakaoManager.kakaoToken);
			} else {
				UnityPlayer.UnitySendMessage("PandoraManager", "kakaoError", "LOGINCHECK^false");
			}
		}
	}
	
	/**
	 * Passed to _kakao.onActivityResult, so a login that returns through an activity result
	 * reports to Unity exactly as _kakaoLogin does.
	 */
	private KakaoResponseHandler mRegisterListener = new KakaoResponseHandler(this) {
        @Override
        protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
			Log.i("PANDORA ACTIVITY", "onError KakaoLogin");
			String msg = "";
			if (result != null) {
				msg = result.toString();
			}
			UnityPlayer.UnitySendMessage("PandoraManager", "kakaoError", "LOGIN^" + msg);						
		}

		@Override
		protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
			Log.i("PANDORA ACTIVITY", "onComplete KakaoLogin");
			String msg = "";
			if (result != null) {
				msg = result.toString();
			}
			KakaoManager.kakaoToken = "";
			try {
				KakaoManager.kakaoToken = result.getString("access_token");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			UnityPlayer.UnitySendMessage("PandoraManager", "kakaoLoginComplete", msg);
		}
    };
  	
	/**
	 * The success payload goes to the Unity method kakaoFreindsComplete, spelled as written here,
	 * and the Unity side must use the same name. Errors carry the "FRIENDS^" prefix.
	 */
	final Handler _getKakaoFriends = new Handler() {
		public void handleMessage(Message msg) {
			if (_kakao == null) {
				Log.e("PANDORA ACTIVITY", "KAKAO is null");
			} else {				
				_kakao.friends(new KakaoResponseHandler(mContext) {
					@Override
					protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
						String msg = "";
						if (result != null) {
							msg = result.toString();
						}
						UnityPlayer.UnitySendMessage("PandoraManager", "kakaoError", "FRIENDS^" + msg);						
					}

					@Override
					protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
						String msg = "";
						if (result != null) {
							msg = result.toString();
						}
						UnityPlayer.UnitySendMessage("PandoraManager", "kakaoFreindsComplete", msg);
					}
				});							
			}
		}
	};
  	
	public void getKakaoFriends()
	{
		new Thread() {
			public void run() { 
				Message msg = _getKakaoFriends.obtainMessage(); 
				_getKakaoFriends.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Sends the local user's JSON to myKakaoInfo. Errors carry the "MYINFO^" prefix.
	 */
	final Handler _getMyKakaoInfo = new Handler() {
		public void handleMessage(Message msg) {
			if (_kakao == null) {
				Log.e("PANDORA ACTIVITY", "KAKAO is null");
			} else {				
				_kakao.localUser(new KakaoResponseHandler(mContext) {
					@Override
					protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
						String msg = "";
						if (result != null) {
							msg = result.toString();
						}
						UnityPlayer.UnitySendMessage("PandoraManager", "kakaoError", "MYINFO^" + msg);						
					}

					@Override
					protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
						String msg = "";
						if (result != null) {
							msg = result.toString();
						}
						UnityPlayer.UnitySendMessage("PandoraManager", "myKakaoInfo", msg);
					}
				});							
			}
		}
	};
	
	public void getMyKakaoInfo()
	{
		new Thread() {
			public void run() { 
				Message msg = _getMyKakaoInfo.obtainMessage(); 
				_getMyKakaoInfo.sendMessage(msg);
			}
		}.start();
	}
  	
	/**
	 * Logout and unregister both report success through kakaoComplete with an operation prefix,
	 * such as "LOGOUT^{...}" or "UNREGISTER^{...}", so Unity tells the operations apart by the
	 * text before '^'.
	 */
	final Handler _kakaoLogout = new Handler() {
		public void handleMessage(Message msg) {
			if (_kakao == null) {
				Log.e("PANDORA ACTIVITY", "KAKAO is null");
			} else {				
				_kakao.logout(new KakaoResponseHandler(mContext) {
					@Override
					protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
						String msg = "";
						if (result != null) {
							msg = result.toString();
						}
						UnityPlayer.UnitySendMessage("PandoraManager", "kakaoError", "LOGOUT^" + msg);						
					}

					@Override
					protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
						String msg = "";
						if (result != null) {
							msg = result.toString();
						}
						UnityPlayer.UnitySendMessage("PandoraManager", "kakaoComplete", "LOGOUT^" + msg);						
					}
				});							
			}
		}
	};
  	
	public void kakaoLogout()
	{
		new Thread() {
			public void run() { 
				Message msg = _kakaoLogout.obtainMessage(); 
				_kakaoLogout.sendMessage(msg);
			}
		}.start();
	}
	
	final Handler _kakaoUnregister = new Handler() {
		public void handleMessage(Message msg) {
			if (_kakao == null) {
				Log.e("PANDORA ACTIVITY", "KAKAO is null");
			} else {				
				_kakao.unregister(new KakaoResponseHandler(mContext) {
					@Override
					protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
						String msg = "";
						if (result != null) {
							msg = result.toString();
						}
						UnityPlayer.UnitySendMessage("PandoraManager", "kakaoError", "UNREGISTER^" + msg);						
					}

					@Override
					protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
						String msg = "";
						if (result != null) {
							msg = result.toString();
						}
						UnityPlayer.UnitySendMessage("PandoraManager", "kakaoComplete", "UNREGISTER^" + msg);						
					}
				});							
			}
		}
	};
  	
	public void kakaoUnregister()
	{
		new Thread() {
			public void run() { 
				Message msg = _kakaoUnregister.obtainMessage(); 
				_kakaoUnregister.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * These hold the arguments of the message handled most recently and are overwritten by each
	 * new send.
	 */
	boolean _km_isRoom;
	long _km_userID;
	String _km_msg;
	String _km_state;
	/**
	 * msg.obj is the Object[] built by sendKakaoMessage, in the order userID, isRoom, msg, state,
	 * and the casts depend on that order. Two metadata maps are built, one for android and one for
	 * ios, and each gets executeurl only when state is non-empty; state "r12" gives "state=r12".
	 * The user ID is sent as its decimal string.
	 */
	final Handler _sendKakaoMessage = new Handler() {
		public void handleMessage(Message msg) {
			Object[] args = (Object[]) msg.obj;
			_km_userID = (Long) args[0];
			_km_isRoom = (Boolean) args[1];
			_km_msg = (String) args[2];
			_km_state = (String) args[3];
			ArrayList<Map<String, String>> mMetaInfo = new ArrayList<Map<String, String>>();

			Map<String, String> metaInfoAndroid = new HashMap<String, String>();
			metaInfoAndroid.put("os", "android");
			metaInfoAndroid.put("devicetype", "phone");
			if (!_km_state.equalsIgnoreCase(""))	metaInfoAndroid.put("executeurl", "state="+_km_state);
			mMetaInfo.add(metaInfoAndroid);

			Map<String, String> metaInfoIos = new HashMap<String, String>();
			metaInfoIos.put("os", "ios");
			metaInfoIos.put("devicetype", "phone");
			if (!_km_state.equalsIgnoreCase(""))	metaInfoIos.put("executeurl", "state="+_km_state);
			mMetaInfo.add(metaInfoIos);
			
			_kakao.sendMessage(mContext, new KakaoResponseHandler(mContext) {
				@Override
				protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
					String msg = "";
					if (result != null) {
						msg = result.toString();
					}
					UnityPlayer.UnitySendMessage("PandoraManager", "kakaoError", "SENDMSG^" + msg);						
				}

				@Override
				protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
					String msg = "";
					if (result != null) {
						msg = result.toString();
					}
					UnityPlayer.UnitySendMessage("PandoraManager", "kakaoComplete", "SENDMSG^" + msg);						
				}
			}, Long.toString(_km_userID), _km_isRoom, _km_msg, mMetaInfo);
		}
	};
	
	public void sendKakaoMessage(long userID, String msg, String state) {
		sendKakaoMessage(userID, false, msg, state);		
	}
	
	public void sendKakaoRoomMessage(long userID, String msg, String state) {
		sendKakaoMessage(userID, true, msg, state);		
	}
	
	/**
	 * The long and boolean arguments are autoboxed into Long and Boolean, which the handler's
	 * casts expect.
	 */
	public void sendKakaoMessage(long userID, boolean isRoom, String msg, String state) {
		final Object[] args = {userID, isRoom, msg, state};
		new Thread() {
			public void run() { 
				Message msg = _sendKakaoMessage.obtainMessage(0, args); 
				_sendKakaoMessage.sendMessage(msg);
			}
		}.start();
	}

	String _kp_platform;
	String _kp_price;
	String _kp_currency;
	/**
	 * msg.obj is a String[] of platform, price and currency. The price text is parsed with
	 * Float.valueOf, so "1.99" becomes 1.99f, while non-numeric text throws NumberFormatException
	 * on the main thread. Results are only logged and never sent to Unity.
	 */
	final Handler _sendKakaoPaymentInfo = new Handler() {
		public void handleMessage(Message msg) {
			String[] args = (String[]) msg.obj;
			_kp_platform = args[0];
			_kp_price = args[1];
			_kp_currency = args[2];
			_kakao.sendPaymentInfo(new KakaoResponseHandler(getApplicationContext()) {
				@Override
				protected void onError(int httpStatus, int kakaoStatus, JSONObject result) {
					Log.e("PANDORA ACTIVITY", "httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
				}

				@Override
				protected void onComplete(int httpStatus, int kakaoStatus, JSONObject result) {
					Log.i("PANDORA ACTIVITY", "httpStatus: " + httpStatus + ", kakaoStatus: " + kakaoStatus + ", result: " + result);
				}
			}, _kp_platform, Float.valueOf(_kp_price), _kp_currency);
		}
	};
	
	public void sendKakaoPaymentInfo(String platform, String price, String currency) {
		final String[] args = {platform, price, currency};
		new Thread() {
			public void run() { 
				Message msg = _sendKakaoPaymentInfo.obtainMessage(0, args); 
				_sendKakaoPaymentInfo.sendMessage(msg);
			}
		}.start();
	}

	private final String TAG = "PANDORA ACTIVITY";
	public Context mContext;

	private String kakaoExecuteURL = "";
	
	/**
	 * kakaoExecuteURL is the launching intent's data string, captured in onCreate and onResume.
	 * When it is null, string concatenation yields the payload "EXECURL^null".
	 */
	public void getExecuteURL() { 
		UnityPlayer.UnitySendMessage("PandoraManager", "kakaoComplete", "EXECURL^" + kakaoExecuteURL);						
	}
		
	/**
	 * Kakao sees every result first, then IabHelper. The superclass, IAPActivity, handles the
	 * result only when the helper is null or does not claim the request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (_kakao != null) {
            _kakao.onActivityResult(requestCode, resultCode, data, this, mRegisterListener);
        }
    	
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		
		// Pass on the activity result to the helper for handling
        if (mIabHelper == null || !mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }
	
	private String GCMSenderID = "";
	private String GCMappID = "";
	/**
	 * If a registration ID already exists, it is reported. Otherwise PushManager starts with the
	 * stored app and sender IDs, and whatever ID is stored at the moment onStartup returns is
	 * reported.
	 */
	final Handler _setGCM = new Handler() {
		public void handleMessage(Message msg) {
			
			if (!GCMRegistrar.getRegistrationId(mContext).equals(""))
			{
				Log.i(TAG, "Already regist.." + GCMRegistrar.getRegistrationId(mContext));
				UnityPlayer.UnitySendMessage("PandoraManager", "pushRegID", GCMRegistrar.getRegistrationId(mContext));
			}
			else
			{
				PushManager pushManager = new PushManager(mContext, GCMappID, GCMSenderID);
				pushManager.onStartup(mContext);				
				Log.i(TAG, "regist.." + GCMRegistrar.getRegistrationId(mContext));
				UnityPlayer.UnitySendMessage("PandoraManager", "pushRegID", GCMRegistrar.getRegistrationId(mContext));
			}
		}
	};
	
	/**
	 * The IDs are stored in fields before the post because the handler reads them from there.
	 */
	public void setGCM(String appID, String senderId) {
		Log.i(TAG, "--------set GCM----------");
		
		GCMSenderID = senderId;
		GCMappID = appID;

		new Thread() {
			public void run() { 
				Message msg = instance._setGCM.obtainMessage(); 
				instance._setGCM.sendMessage(msg);
			}
		}.start();
	}
	
	 /**
	  * Extras are checked in a fixed order and only the first match is logged, so an intent
	  * carrying two events logs just one.
	  */
	 private void checkMessage(Intent intent) {
	        if (null != intent) {
	            if (intent.hasExtra("PUSH_RECEIVE_EVENT")) {
	                showMessage("push message is " + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
	            } else if (intent.hasExtra("REGISTER_EVENT")) {
	                showMessage("register");
	            } else if (intent.hasExtra("UNREGISTER_EVENT")) {
	                showMessage("unregister");
	            } else if (intent.hasExtra("REGISTER_ERROR_EVENT")) {
	                showMessage("register error");
	            } else if (intent.hasExtra("UNREGISTER_ERROR_EVENT")) {
	                showMessage("unregister error");
	            }
	        }
	    }
	 
	    private void showMessage(String message) {
	        Log.i(TAG, message);
	    }
	
	/**
	 * UnityPlayer must exist before its settings can decide fullscreen and the GLES mode.
	 * setContentView must precede initAdLayer, because addContentView layers the ad view over the
	 * player view. initTstoreIAP("") initializes with an empty app ID, and initIAP("t", id) can
	 * initialize again later. transactionPref is opened with mode 0.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		this.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mUnityPlayer = new UnityPlayer(this);				
		
		if (mUnityPlayer.getSettings().getBoolean("hide_status_bar", true))
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		mUnityPlayer.init(mUnityPlayer.getSettings().getInt("gles_mode", 1), false);
		View playerView = mUnityPlayer.getView();
		this.setContentView(playerView);		
		playerView.requestFocus();
		
		Log.i(this.TAG, "+++++++++++PANDORA ACITIBITY++++++++++++++++");
		
		instance = this;
		mContext = this;
		initAdLayer();
		initTstoreIAP("");
		
		kakaoExecuteURL = getIntent().getDataString();
		
		transactionPref = getSharedPreferences("transactionPref", 0);
		checkMessage(getIntent());
	}
	
	
	/**
	 * Default ID, used when startCPA receives an empty string.
	 */
	private String CPA_ID = "g47d0037";
	/**
	 * Makes the install-tracking call off the main thread, using the application context.
	 */
	private class CPAThread extends Thread {
		public void run() {
			Log.i("PANDORA ACTIVITY", "CPA_ID!!!   " + CPA_ID);
			Cashslide sl = new Cashslide(getApplicationContext(), CPA_ID); 
			sl.appFirstLaunched();
		}
	}
	
	public void startCPA(String appID) {
		// An empty appID keeps the current CPA_ID. Any other value replaces it for this and every
		// later call.
		if (!appID.equalsIgnoreCase("")) CPA_ID = appID;
		new CPAThread().start();
	}
	
	/**
	 * The helper is disposed before super.onDestroy, and the Unity player quits last.
	 */
	protected void onDestroy() {
		
		if (mIabHelper != null) {
			mIabHelper.dispose();
		}		
		
		super.onDestroy();
		mUnityPlayer.quit();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		mUnityPlayer.pause();
	}
	
	/**
	 * The data string is read again on every resume, and then the intent is replaced with an empty
	 * one. A later resume without a new intent therefore reads null instead of the same URL.
	 * onNewIntent installs the new intent, so its URL is picked up on the resume that follows.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.i(this.TAG, "OnResume!!");
		kakaoExecuteURL = getIntent().getDataString();
		if(kakaoExecuteURL != null) Log.i(this.TAG, kakaoExecuteURL);
		
		setIntent(new Intent());
		
		mUnityPlayer.resume();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.i(this.TAG, "new Intent!!");
		this.setIntent(intent);
		checkMessage(intent);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mUnityPlayer.configurationChanged(newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		mUnityPlayer.windowFocusChanged(hasFocus);
	}
	
	/**
	 * Key events go entirely to Unity, and its return value decides whether the event is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mUnityPlayer.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return mUnityPlayer.onKeyUp(keyCode, event);
	}
	
	// get/set some device info ////////////////////////////////////////////////////////////////////////////////
	public void getDeviceInfo() {
		// Get ModelName
		String strModel = android.os.Build.MODEL;
		
		// GET OS_VERSION
		String strOS = android.os.Build.VERSION.RELEASE;
		
		// GET MAC_ADDRESS
		WifiManager wifiman = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// The connection info comes from the Wi-Fi service, and its MAC address becomes the third
		// field of the payload.
		WifiInfo wifiinfo = wifiman.getConnectionInfo();
		String strMacAddress = wifiinfo.getMacAddress();

		// GET USER ACCUNT ADDRESS
		String accountStr = "";
		// Only accounts whose type contains "google" are kept, and their names are joined with
		// commas, for example "a,b" for two matching accounts.
		Account[] accounts = AccountManager.get(this).getAccounts();
		for (Account account : accounts)	{
			if (account.type.indexOf("google") != -1)
			{
				if (!accountStr.equals(""))
					accountStr = accountStr + ",";
				
				accountStr += account.name;
			}
		}
		
		// The payload is pipe-separated as model|os|mac|accounts|Installation.id(this), with an
		// empty fourth field when no account matched.
		UnityPlayer.UnitySendMessage("PandoraManager", "setDeviceInfo", "" + strModel + "|" + strOS + "|" + strMacAddress + "|" + accountStr + "|" + Installation.id(this));
	};
	
	public void echoMessage(String message)
	{
		Log.i(this.TAG, message);
		UnityPlayer.UnitySendMessage("PandoraManager", "AndroidLog", "android Message:\t unityMessage -> " + message);
	}
	
	// ad banner //////////////////////////////////////////////////////////////////////////////////////////////
	private AdLayout myAdLayout;
	
	/**
	 * The ad layout fills the screen above the Unity view and starts hidden. It receives this
	 * activity as its currentActivity.
	 */
	public void initAdLayer()
	{
		myAdLayout = new AdLayout(this);

		ViewGroup.LayoutParams adLayoutParams = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT);
		
		addContentView(myAdLayout, adLayoutParams);
		
		myAdLayout.setVisibility(View.GONE);
		myAdLayout.currentActivity = this;
	}
	
	final Handler _startAd = new Handler() {
		public void handleMessage(Message msg) {
			myAdLayout.startAd();
		}
	};
	
	public void startAd()
	{
		new Thread() {
			public void run() { 
				Message msg = instance._startAd.obtainMessage(); 
				instance._startAd.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Matching ignores case. Any kind other than adpost, adam or admob registers as CAULY, so the
	 * initial ADPOST value is always overwritten.
	 */
	public void regAd(String kind, String id) {
		AdLayout.Adlist adKind = AdLayout.Adlist.ADPOST;
		if (kind.equalsIgnoreCase("adpost")) {
			adKind = AdLayout.Adlist.ADPOST;
		} else if (kind.equalsIgnoreCase("adam")) {
			adKind = AdLayout.Adlist.ADAM;
		} else if (kind.equalsIgnoreCase("admob")) {
			adKind = AdLayout.Adlist.ADMOB;
		} else {
			adKind = AdLayout.Adlist.CAULY;
		}
		
		myAdLayout.regAdID(adKind, id);
	}
	
	
	/**
	 * Docks the banner at the bottom centre before making it visible.
	 */
	final Handler _showAd = new Handler() {
		public void handleMessage(Message msg) {
			myAdLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
			myAdLayout.setVisibility(View.VISIBLE);
		}
	};

	public void showAd()
	{
		new Thread() {
			public void run() { 
				Message msg = instance._showAd.obtainMessage(); 
				instance._showAd.sendMessage(msg);
			}
		}.start();
	}
	
	final Handler _hideAd = new Handler() {
		public void handleMessage(Message msg) {
			myAdLayout.setVisibility(View.GONE);
		}
	};

	public void hideAd()
	{
		new Thread() {
			public void run() { 
				Message msg = instance._hideAd.obtainMessage(); 
				instance._hideAd.sendMessage(msg);
			}
		}.start();
	}
	
	// IAP //////////////////////////////////////////////////////////////////////////////////////////////
	private String temItemID = "";
	
	/**
	 * Market codes are "t" for T-store, "g" for Google, "sd" for Samsung with developer flag 1,
	 * and "s" for Samsung with flag 0. Other codes are ignored. productID is the app ID for
	 * T-store and the group ID for Samsung, and initGoogleIAP ignores it.
	 */
	public void initIAP(String market, String productID)
	{
		if (market.equalsIgnoreCase("t")) // initialize T-Store IAP
		{
			initTstoreIAP(productID);
		} else if (market.equalsIgnoreCase("g")) {
			initGoogleIAP(productID);
		} else if (market.equalsIgnoreCase("sd")) {
			initSamsungIAP(productID, 1);		
		} else if (market.equalsIgnoreCase("s")) {
			initSamsungIAP(productID, 0);		
		}
	}
	
	/**
	 * Only "g" does anything here. Other market codes return without a callback.
	 */
	public void restoreIAP(String market) {
		if (market.equalsIgnoreCase("g")) // restore Google IAP
		{
			restoreGoogleInAppPurchase();
		}
	}

	/**
	 * Only "t", "g" and "s" start a purchase. temItemID is recorded first because the T-store
	 * listener reports it when the purchase completes.
	 */
	public void purchaseItem(String market, String itemID)
	{
		if (market.equalsIgnoreCase("t"))
		{
			temItemID = itemID;
			popPurchaseDlgWrapper(itemID);
			UnityPlayer.UnitySendMessage("PandoraManager", "AndroidLog", "Tstore  " + itemID);
		} else if (market.equalsIgnoreCase("g")) {
			temItemID = itemID;
			googlePurchaseItem(itemID, "");
			UnityPlayer.UnitySendMessage("PandoraManager", "AndroidLog", "Google  " + itemID);
		} else if (market.equalsIgnoreCase("s")) { 
			temItemID = itemID;
			samsungPurchaseItem(itemID);
			UnityPlayer.UnitySendMessage("PandoraManager", "AndroidLog", "Samsung  " + itemID);
		}
		
	}
	
	/**
	 * Registered with the T-store library in initAPLib. onItemPurchaseComplete reports temItemID
	 * and then clears it, so a completion with no new purchase reports "". Failures go to
	 * itemPurchease_Error, spelled as here, carrying either the name of the cancelled step or a
	 * numeric code.
	 */
	IAPLib.OnClientListener mClientListener = new IAPLib.OnClientListener()
	{
		// 상품조회 결과를 받는다.
		public Boolean onItemQueryComplete()
		{			
			return true;
		}
		// 상품구매 결과를 받는다
		public void onItemPurchaseComplete()
		{
			Log.i("PANDORA ACTIVITY", "ITEM PURCHASE COMPLETE : " + temItemID);
			
			UnityPlayer.UnitySendMessage("PandoraManager", "itemPurchease_Complete", temItemID);
			temItemID = "";
		}
		
		// 요청 결과를 받는다
		public void onWholeQuery(ItemAuth[] pAuth)
		{
			// Builds one "id : name" line per returned item and shows them all in a single long
			// toast.
			String strOut = "";
			int nCount = pAuth.length;
			for(int i=0; i< nCount; ++i)
			{
				strOut += pAuth[i].pId  + " : ";
				strOut += pAuth[i].pName  + "\n";
			}
			ShowToast(getApplicationContext(), strOut);
		}

		// 요청 결과를 받는다
		public void onItemUseQuery(ItemUse pItemUse)
		{
			String strOut = "";
			strOut += pItemUse.pId  + " : ";
			strOut += pItemUse.pName + " : ";
			strOut += pItemUse.pCount;
			ShowToast(getApplicationContext(), strOut);
		}

		@Override
		public void onItemAuthInfo(ItemAuthInfo pAuthInfo)
		{
			String strOut = "";
			// productID is the field set by the wrapper methods, so the toast shows the product
			// requested most recently.
			strOut += productID  + " : ";
			strOut += pAuthInfo.pCount  + " : ";
			strOut += new String(pAuthInfo.pExpireDate);
			ShowToast(getApplicationContext(), strOut);
			if(pAuthInfo.pToken != null)
			{
				Log.i("Sample",new String(pAuthInfo.pToken));
			}
		}
		
		@Override
		public void onDlgError()
		{
			UnityPlayer.UnitySendMessage("PandoraManager", "itemPurchease_Error", "onDlgError");
		}

		@Override
		public void onDlgPurchaseCancel()
		{
			UnityPlayer.UnitySendMessage("PandoraManager", "itemPurchease_Error", "onDlgPurchaseCancel");
		}

		@Override
		public void onError(int errorCode, int subCode)
		{
			// Only a default branch exists, so every error code is sent as its decimal string and
			// subCode is ignored.
			switch(errorCode)
			{
				default:
					UnityPlayer.UnitySendMessage("PandoraManager", "itemPurchease_Error", "" + errorCode);
			}
		}

		@Override
		public void onJuminNumberDlgCancel()
		{
			UnityPlayer.UnitySendMessage("PandoraManager", "itemPurchease_Error", "onJuminNumberDlgCancel");			
		}

		@Override
		public void onDlgAutoPurchaseInfoCancel()
		{
			UnityPlayer.UnitySendMessage("PandoraManager", "itemPurchease_Error", "onDlgAutoPurchaseInfoCancel");
		}

		@Override
		public void onJoinDialogCancel()
		{
			UnityPlayer.UnitySendMessage("PandoraManager", "itemPurchease_Error", "onJoinDialogCancel");
		}

		@Override
		public void onPurchaseDismiss()
		{
			UnityPlayer.UnitySendMessage("PandoraManager", "itemPurchease_Error", "onPurchaseDismiss");
		}
	};

	public void ShowToast(Context context, String strOut)
	{
		Toast toast = Toast.makeText(context, strOut, Toast.LENGTH_LONG); 
		toast.show();
	}

	// tstore ////////////////////////////////

	private String productID;

	public void initTstoreIAP(String productID)
	{
		initAPLib(productID, null, 0);
	}
	
	/**
	 * The bpIP argument is never read and BP_IP is always null. bpPort is passed through, and
	 * initTstoreIAP passes 0.
	 */
	public void initAPLib(String appID, String bpIP, int bpPort)
	{
		// IAP Lib Setting
		IAPLibSetting setting = new IAPLibSetting();
		setting.AppID = appID; // TSTORE앱 ID
		setting.BP_IP = null; // 빌링서버 IP (null일 경우 : 운영서버로 접속)
		setting.BP_Port = bpPort; // 빌링서버 PORT (0일 경우 : 운영서버로 접속)
		setting.ClientListener = mClientListener;
		IAPLibInit(setting);
	}

	/**
	 * productID is stored on the calling thread before the dialog opens on the UI thread, which is
	 * required because library calls must run on the UI thread.
	 */
	public void popPurchaseDlgWrapper(String pID) 
	{
		productID = pID;
		runOnUiThread(
			new Runnable() 
			{
				public void run() 
				{
					popPurchaseDlg(pID, null);
				}
			});
	}
	
	public void sendItemAuthWrapper(String pID) 
	{
		productID = pID;
		runOnUiThread(
			new Runnable() 
			{
				public void run() 
				{
					sendItemAuth(pID);
				}
			});
	}
	
	/**
	 * Requests the full authorization list on the UI thread. The result arrives in onWholeQuery as
	 * a toast and is not sent to Unity.
	 */
	public void sendItemWholeAuthWrapper() {
		runOnUiThread(
				new Runnable() 
				{
					public void run() 
					{
						sendItemWholeAuth();
					}
				});
	}

	public void sendItemUseWrapper(String pID) 
	{
		productID = pID;
		runOnUiThread(
			new Runnable() 
			{
				public void run() 
				{
					sendItemUse(pID);
				}
			});
	}
	
	
	// google /////////////////////////
	public IabHelper mIabHelper;
	/**
	 * The productID argument is unused. Every call creates a new IabHelper.
	 */
	public void initGoogleIAP(String productID) {
		initBillingService();
		Log.i(this.TAG, "initGoogleIAP");
	}
	
	/**
	 * Queries the inventory on the main thread. The result goes to mGotInventoryListener.
	 */
	final Handler _restoreIAP = new Handler() {
		public void handleMessage(Message msg) {
			mIabHelper.queryInventoryAsync(mGotInventoryListener);
		}
	};
	
	public void restoreGoogleInAppPurchase() {
		Log.i(this.TAG, "restoreGoogleInAppPurchase");
		new Thread() {
			public void run() { 
				Message msg = _restoreIAP.obtainMessage(); 
				_restoreIAP.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * On success it reports only the first owned SKU, sending two messages in order: the signed
	 * JSON, then the signature. It reads mIabHelper.mPurchasedInventory instead of the inventory
	 * parameter, and on failure nothing is sent.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()  {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)  {
			Log.i(TAG, "mGotInventoryListener");
			// Is it a failure?
			if (!result.isFailure()) {
				List<String> purchaseKeys = mIabHelper.mPurchasedInventory.getAllOwnedSkus();

				if (purchaseKeys.size() > 0)
				{
					Purchase p = mIabHelper.mPurchasedInventory.getPurchase(purchaseKeys.get(0));

					UnityPlayer.UnitySendMessage("PandoraManager", "_SecBillingSignedData", p.getOriginalJson());
					UnityPlayer.UnitySendMessage("PandoraManager", "_SecBillingSignature", p.getSignature());
				}
			}
		}
	};
	
	/**
	 * Setup finishes asynchronously, and its outcome is only logged, never sent to Unity. mContext
	 * is set again to this activity.
	 */
	private void initBillingService() {
		Log.i(this.TAG, "initBillingService");
		mContext = this;
		mIabHelper = new IabHelper(mContext);
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					Log.d(TAG, "problem Setting up In-app Billing : " + result);
				} else {
					Log.i(TAG, "success Setting up In-app Billing ");
				}
			}
		});
		mIabHelper.enableDebugLogging(true);
	}
	
	private String _payloadStr = "";
	
	/**
	 * Uses request code 0, which onActivityResult routes to the helper. purchaseItem always passes
	 * an empty payload.
	 */
	public void googlePurchaseItem(String itemName, String payloadStr)
	{
		Log.i(TAG, "googlePurchaseItem  " + itemName);
		mIabHelper.launchPurchaseFlow(this, itemName, 0, mPurchaseFinishedListener, payloadStr);
	}
	
	/**
	 * Failures go to itemPurchase_Error and successes send the SKU to itemPurchase_Complete, a
	 * spelling different from the T-store and Samsung paths. The purchase is not consumed here;
	 * consumption waits for confirmOrderID.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()  {

		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			Log.d(TAG, "onIabPurchaseFinished: ");

			if(result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
                UnityPlayer.UnitySendMessage("PandoraManager", "itemPurchase_Error", result.toString());
				return;
			}else {
				UnityPlayer.UnitySendMessage("PandoraManager", "itemPurchase_Complete", info.getSku());	
			}
		}
	};
	
	/**
	 * Takes comma-separated order IDs, for example "A,B". Each ID found in the cached purchased
	 * inventory gets its own thread that posts to _confirmOrderID, and unknown IDs are skipped
	 * without notice. The inventory is filled by the restore query.
	 */
	public void confirmOrderID(String orderIds) {
		Log.i(TAG, "confirmOrderID  " + orderIds);
		idArr = orderIds.split(",");
		
		for(String s : idArr)
		{
			Log.i(TAG, "confirmOrderID  " + s);
			if(mIabHelper.mPurchasedInventory.hasPurchaseByOrderId(s))
			{				
				final Purchase orderPurchase = mIabHelper.mPurchasedInventory.getPurchaseByOrderId(s);
				
				// async
				new Thread() {
					public void run() { 
						Message msg = _confirmOrderID.obtainMessage(0, orderPurchase); 
						_confirmOrderID.sendMessage(msg);
					}
				}.start();
			}
		}	
	}
	
	private String[] idArr;
	private Purchase _orderPurchase;
	/**
	 * Consumes on the main thread. _orderPurchase is overwritten by every message.
	 */
	final Handler _confirmOrderID = new Handler() {
		public void handleMessage(Message msg) {
			_orderPurchase = (Purchase) msg.obj;
			mIabHelper.consumeAsync(_orderPurchase, mConsumeFinishedListener);
			Log.i(TAG, _orderPurchase.getOriginalJson());
		}
	};
	
	/**
	 * On success it removes the SKU from the cached inventory, so a later restore no longer
	 * reports it. Failures are neither reported nor retried.
	 */
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener()  {
		public void onConsumeFinished(Purchase purchase, IabResult result)  {
			if (result.isSuccess())  {
				mIabHelper.mPurchasedInventory.erasePurchase(purchase.getSku());
				Log.i(TAG, "OnConsumeFinishedListener");
				
			}
		}
	};
	
	
	//SAMSUNG //////////////////////
	private String sa_itemID = "";
	private Plasma _plasma;
	private int _transactionId = 0;

	/**
	 * Each request takes the next transaction ID, starting at 0: the first purchase uses 0 and the
	 * second uses 1. _plasma must already exist through initSamsungIAP.
	 */
	final Handler buyItem_samsung = new Handler() {
		public void handleMessage(Message msg) {
			sa_itemID = (String) msg.obj;
			Log.i(TAG, "samsungPurchaseItem " + sa_itemID);
			_plasma.requestPurchaseItem(_transactionId++, sa_itemID);
		}
	};
	

	private void samsungPurchaseItem(final String itemID) {
		Log.i(TAG, "samsungPurchaseItem " + itemID);
		
		new Thread() {
			public void run() { 
				Message msg = instance.buyItem_samsung.obtainMessage(0, itemID); 
				instance.buyItem_samsung.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * devFlag comes from initIAP, 1 for "sd" and 0 for "s". This activity receives all the
	 * purchase callbacks.
	 */
	public void initSamsungIAP(String GroupID, int devFlag) {
		Log.i(TAG, "initSamsungIAP " + GroupID);
		_plasma = new Plasma(GroupID, this);
		_plasma.setPlasmaListener(this);
		_plasma.setDeveloperFlag(devFlag);
	}
	
	@Override
	public void onItemInformationListReceived(int transactionId, int statusCode, ArrayList<ItemInformation> itemInformationList) {
		Log.i("PANDORA ACTIVITY SAMSUNGAPPS", "onItemInformationListReceived");
	}

	@Override
	public void onPurchaseItemFinished(int transactionId, int statusCode, PurchasedItemInformation purchasedItemInformation) {
		Log.i("PANDORA ACTIVITY SAMSUNGAPPS", "onPurchaseItemFinished  " + statusCode);
		// Only status 0 counts as success and sends the item name. Every other status, 100
		// included, sends "fail".
		switch (statusCode) {
			case 0:
				Log.i("PANDORA ACTIVITY SAMSUNGAPPS", "STATUS_CODE_SUCCESS");
				UnityPlayer.UnitySendMessage("PandoraManager", "itemPurchease_Complete", purchasedItemInformation.getItemName());
				break;
			case 100:
				UnityPlayer.UnitySendMessage("PandoraManager", "itemPurchease_Error", "fail");
				break;
			default:
				UnityPlayer.UnitySendMessage("PandoraManager", "itemPurchease_Error", "fail");
				break;
		}
	}

	@Override
	public void onPurchaseItemInitialized(int transactionId, int statusCode, PurchaseTicket purchaseItemInformation) {
		Log.i("PANDORA ACTIVITY SAMSUNGAPPS", "onPurchaseItemInitialized");
		// On status 0 the purchase ID is only logged and nothing reaches Unity. The final result
		// arrives in onPurchaseItemFinished.
		if (statusCode == 0) {
			String paymentID = purchaseItemInformation.getPurchaseId();
			Log.i("PANDORA ACTIVITY SAMSUNGAPPS", "STATUS_CODE_SUCCESS  " + paymentID);
		} else {
			Log.e("PANDORA ACTIVITY SAMSUNGAPPS", "FAIL  ");
		}
	}

	@Override
	public void onPurchasedItemInformationListReceived(int transactionId, int statusCode, ArrayList<PurchasedItemInformation> purchasedItemInformationList) {
		Log.i("PANDORA ACTIVITY SAMSUNGAPPS", "onPurchasedItemInformationListReceived");
	}

	/**
	 * Opened in onCreate under the name "transactionPref".
	 */
	public SharedPreferences transactionPref;

}
