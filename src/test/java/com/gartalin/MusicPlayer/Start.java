/*
 * Reads storage, seconds, dir, files and position from system properties and passes them as extras
 * on the launch intent. It then steps the main looper about one second per pass. Each pass renders
 * the rows and DrawThread's LrcBody or LrcErr as text, prints that text if it differs from the
 * last print, and clicks into any dialog that is showing. files must be set, because it is split
 * without a check.
 */
package com.gartalin.MusicPlayer;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the player as the launcher does, on the files you name, with the lyrics shown, and prints
 * its screen whenever it changes while the tracks play (see the README). The host plays each file
 * as a track of -Dseconds, as Robolectric's MediaPlayer decodes nothing; a lyrics dialog is
 * answered with its first entry. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Optional; without it, Robolectric's default external storage directory is used.
        if (System.getProperty("storage") != null)
            ShadowEnvironment.setExternalStorageDirectory(Paths.get(System.getProperty("storage")));
        // Integer.getInteger reads a system property rather than parsing a string, and falls back
        // to 20.
        int seconds = Integer.getInteger("seconds", 20);
        TestData.tracksOf(seconds * 1000);
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.gartalin.MusicPlayer")
                .putExtra("playlistdir", System.getProperty("dir"))
                .putExtra("playlist", System.getProperty("files").split(","))
                .putExtra("playposition", Integer.getInteger("position", 0));
        ActivityController<MusicPlayerActivity> controller = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup();
        MusicPlayerActivity activity = controller.get();
        activity.findViewById(R.id.lrc_btn).performClick();
        ListView list = activity.findViewById(R.id.curplaylist);
        Object draw = ReflectionHelpers.getField(activity, "mDrawThread");
        String shown = "";
        // One pass per simulated second, until every track has had its full length: seconds times
        // the number of tracks, plus one.
        for (int s = 0; s <= seconds * list.getCount(); s++) {
            StringBuilder screen = new StringBuilder();
            for (int i = 0; i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                // > marks the row that is playing.
                screen.append(row.findViewById(R.id.ImageView_playing).getVisibility() == View.VISIBLE ? "> " : "  ");
                for (int id : new int[] { R.id.TextView_Num, R.id.TextView_Title, R.id.TextView_Author, R.id.TextView_Time })
                    screen.append(((TextView) row.findViewById(id)).getText()).append("  ");
                screen.append('\n');
            }
            String[] lyric = ReflectionHelpers.getField(draw, "LrcBody");
            boolean empty = ReflectionHelpers.getField(draw, "LrcErr");
            // An empty lyric shows lrcempty, a null window shows lrcloading, and otherwise the
            // window's lines are shown one per line.
            screen.append(empty ? activity.getString(R.string.lrcempty) : lyric == null ? activity.getString(R.string.lrcloading) : String.join("\n", lyric));
            // Printed only when something changed, labelled with the second at which it was seen.
            if (!screen.toString().equals(shown))
                System.out.println("--- " + s + " s\n" + (shown = screen.toString()));
            if (ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()) {
                ShadowAlertDialog dialog = org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
                System.out.println("--- lyrics to choose from: " + String.join(" | ", dialog.getItems()));
                dialog.clickOnItem(0);
            }
            // Ten 100 ms steps move the clock on by one second, and the 20 ms sleeps give other
            // threads wall time to act between steps.
            for (int i = 0; i < 10; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
        }
        controller.destroy();
    }
}
