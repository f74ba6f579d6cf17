/*
 * Robolectric test of a cold start. It checks that the application class is MyApplication and that
 * the launcher intent names MainActivity. It then builds that activity through setup (create,
 * start, resume) and checks the screen size MyApplication recorded, the server name shown on the
 * login screen, and the exact permissions requested. No server or saved preferences are prepared,
 * so the shown server name is the app's own default.
 */
package com.mirodor.classmate.yunlive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.mirodor.classmate.yunlive.common.MyApplication;
import com.mirodor.classmate.yunlive.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts from its launcher. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsLoginWithDefaultServerAndAsksPermissions() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof MyApplication);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // The launcher intent is passed so the activity starts as it would from the home screen.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        // After startup MyApplication must hold a positive height that is no larger than the
        // width.
        assertTrue(MyApplication.SCREEN_WIDTH >= MyApplication.SCREEN_HEIGHT && MyApplication.SCREEN_HEIGHT > 0);
        assertEquals("yx100", ((TextView) activity.findViewById(R.id.tv_al_server)).getText().toString());
        // assertArrayEquals also checks order, so the request must list these four permissions in
        // this sequence.
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }
}
