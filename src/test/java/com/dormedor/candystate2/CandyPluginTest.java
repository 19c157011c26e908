/*
 * Exercises CandyPlugin against a Robolectric activity: clipboard, signing-key hash, version and
 * SDK queries, ringer mode and the storage permission flow. Before each test, setUp binds the
 * shared plugin singleton to a fresh activity through the private setContext. Unity messages are
 * read back from the log tag Unity.
 */
package com.dormedor.candystate2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.Signature;
import android.media.AudioManager;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class CandyPluginTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private Activity activity;
    private CandyPlugin plugin;

    /** Unity's JNI call ignores access, so private members are reached by reflection. */
    private Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // Unlike a name-only lookup, this requires the exact parameter types, so an overload
        // cannot be picked by mistake.
        Method m = CandyPlugin.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(plugin, args);
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The singleton persists across tests, so setContext rebinds it to each test's new
        // activity.
        plugin = CandyPlugin.getInstance();
        call("setContext", new Class<?>[]{Context.class}, activity);
    }

    @Test
    public void deviceQueries() throws Exception {
        // CopyString both returns its argument and puts it on the clipboard.
        assertEquals("hi", plugin.CopyString("hi"));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        byte[] cert = {1, 2, 3, 4};
        // The package is given one known signature so that the expected hash can be computed here.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[]{new Signature(cert)};
        String sha = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(cert));
        // Expected value: the Base64 SHA-1 of the signature bytes, followed by a newline.
        assertEquals(sha + "\n", plugin.GetHashKey());

        call("AndroidVersionCheck", new Class<?>[]{String.class, String.class}, "Game", "OnVersion");
        // A Unity message appears as Object.Method: text, here with the OS release as the text.
        assertEquals("Game.OnVersion: " + Build.VERSION.RELEASE, ShadowLog.getLogsForTag("Unity").get(0).msg);

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // Normal ringer mode reads as false and silent as true.
        assertFalse(plugin.GetVibrateMode());
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(plugin.GetVibrateMode());

        assertEquals("35", plugin.GetSDK());
        assertEquals(Build.VERSION.RELEASE, CandyPlugin.GetOSVerSion());
        assertEquals("a ShowToast0", CandyPlugin.GetStaticString("a"));
        assertEquals("a toastStr", call("GetString", new Class<?>[]{String.class}, "a"));
    }

    @Test
    public void storagePermission() {
        // Not granted at first, and no rationale is expected until the package manager is told to
        // show one.
        assertFalse(plugin.GetCheckPermission());
        assertFalse(plugin.GetPrePermissionPopupCheck());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        assertTrue(plugin.GetPrePermissionPopupCheck());

        plugin.SetPermissionPopup();
        // The request asks for exactly the storage permission, with request code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        shadowOf(activity.getApplication()).grantPermissions(STORAGE);
        assertTrue(plugin.GetCheckPermission());
    }
}
