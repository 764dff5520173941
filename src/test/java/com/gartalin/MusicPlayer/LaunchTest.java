/*
 * Checks that the package's launch intent names MusicPlayerActivity and that the screen comes up
 * with no queue. The CD surface should be 320 by 320 once the drawing side reports its bounds, and
 * the playlist should be empty. Each control button should have a label and accept a click with
 * nothing loaded. The activity is destroyed only after the messages from those clicks have been
 * handled.
 */
package com.gartalin.MusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherOpensMainScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.gartalin.MusicPlayer");
        assertEquals(MusicPlayerActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MusicPlayerActivity> controller = Robolectric.buildActivity(MusicPlayerActivity.class, launch).setup();
        MusicPlayerActivity activity = controller.get();
        // Runs the messages queued during setup before any view is read.
        ShadowLooper.idleMainLooper();

        SurfaceView cd = activity.findViewById(R.id.SurfaceView_CD);
        // DrawThread hands the CD's bounds on in message 5
        TestData.until(() -> cd.getLayoutParams().width > 0);
        // The same size as the 320x320 frames that BitmapHolder gives in the drawing tests.
        assertEquals(320, cd.getLayoutParams().width);
        assertEquals(320, cd.getLayoutParams().height);
        assertEquals(0, ((ListView) activity.findViewById(R.id.curplaylist)).getCount());
        int[] buttons = { R.id.prev, R.id.pause, R.id.next, R.id.lrc_btn, R.id.Btn_lrcUp, R.id.Btn_lrcDown };
        for (int id : buttons) {
            Button button = activity.findViewById(id);
            assertTrue(button.getText().length() > 0);
            // A click with an empty queue must not throw; the player has no track at this point.
            button.performClick();
        }
        // Handles whatever the clicks posted before the activity is torn down.
        ShadowLooper.idleMainLooper();
        controller.destroy();
    }
}
