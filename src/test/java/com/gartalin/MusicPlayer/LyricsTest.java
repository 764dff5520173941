/*
 * Runs the activity with BitmapHolder as its surface holder and checks what DrawThread paints and
 * keeps. Each launch plays every file as a 60 s track, empties the static frame cache and takes
 * its lyric from the playlist folder. The tests check the centre pixel for the CD, the LrcBody
 * window once the lyrics button is on, and how the up and down buttons shift that window in place.
 */
package com.gartalin.MusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.Button;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The CD and the lyrics of the playing track, drawn by DrawThread on the host's screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LyricsTest {
    /**
     * Colours the centre pixel must come near when musicplayer_black_cd is unset; near allows
     * small differences for shading.
     */
    private static final List<Integer> HA = Arrays.asList(0xFF502020, 0xFF602820, 0xFF703020, 0xFF803820, 0xFF904020);
    /**
     * The same kind of list for when musicplayer_black_cd is set to no.
     */
    private static final List<Integer> CD = Arrays.asList(0xFF90A0C0, 0xFFA0B0D0, 0xFFB0C0E0, 0xFFC0D0F0, 0xFFD0E0FF);
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<MusicPlayerActivity> controller;
    private BitmapHolder holder = new BitmapHolder();

    private MusicPlayerActivity launch(String... files) {
        TestData.tracksOf(60000);
        // the frames are kept once decoded: start each launch without them
        ReflectionHelpers.setStaticField(DrawThread.class, "cd_bitmap", new Bitmap[5]);
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra("playlistdir", folder.getRoot().getPath())
                .putExtra("playlist", files);
        controller = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup();
        // Set after setup, and the assertions rely on later frames going to this holder.
        controller.get().mSurfaceHolder = holder;
        return controller.get();
    }

    @After
    public void close() {
        controller.destroy();
        // The property applies to the whole JVM, so it is cleared for the tests that follow.
        System.clearProperty("musicplayer_black_cd");
    }

    @Test
    public void showsTheLinesOfThePlayingTime() throws Exception {
        // chorus is due at 3 s and 8 s, so together with the other lines there is a timed line at
        // every second from 1 to 10.
        StringBuilder lrc = new StringBuilder("[ti:x]\n[ar:y]\n[al:z]\n[by:w]\n[00:03.00][00:08.00]chorus\n");
        for (int s : new int[] { 1, 2, 4, 5, 6, 7, 9, 10 })
            lrc.append(String.format("[00:%02d.00]L%d\n", s, s));
        Files.write(new File(folder.getRoot(), "x.lrc").toPath(), lrc.toString().getBytes());
        MusicPlayerActivity activity = launch("x.mp3");
        ShadowLooper.idleMainLooper();
        // (160,160) is the centre of the 320x320 screen.
        assertTrue(holder.shows(new Rect(160, 160, 161, 161), HA));

        Button lrcButton = activity.findViewById(R.id.lrc_btn);
        lrcButton.performClick();
        assertEquals(activity.getString(R.string.lrcbtn_off), lrcButton.getText());
        // Advances the clock 5.4 s. The window then runs from L2 to the chorus at 8 s, with L5,
        // the line due at 5 s, in slot 3.
        ShadowLooper.idleMainLooper(5400, TimeUnit.MILLISECONDS);
        // The array DrawThread holds. It is read again twice below without refetching, so the
        // later changes must happen inside this same array.
        String[] body = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mDrawThread"), "LrcBody");
        assertEquals(Arrays.asList("L2", "chorus", "L4", "L5", "L6", "L7", "chorus"), Arrays.asList(body));
        // DrawThread redraws on the next change told once its frame is done
        Thread.sleep(300);
        // Up moves the window one line later, so slot 3 goes from L5 to L6, and the focus colour
        // must then appear somewhere on the screen.
        activity.findViewById(R.id.Btn_lrcUp).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("L6", body[3]);
        assertTrue(holder.shows(new Rect(0, 0, 320, 320), Arrays.asList(activity.getColor(R.color.lrcfocuscolor))));
        // Down moves it one line back, to L5.
        activity.findViewById(R.id.Btn_lrcDown).performClick();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals("L5", body[3]);
    }

    @Test
    public void blackCdSettingNoPicksTheCdFrames() throws Exception {
        System.setProperty("musicplayer_black_cd", "no");
        // No files are given, so the CD is drawn with nothing playing.
        launch();
        ShadowLooper.idleMainLooper();
        assertTrue(holder.shows(new Rect(160, 160, 161, 161), CD));
    }
}
