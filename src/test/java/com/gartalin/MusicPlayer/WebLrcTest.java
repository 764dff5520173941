/*
 * Runs GetWebLrc, and in one test the whole activity, against an LrcServer that serves four lyric
 * files from the temp folder; its address is placed in the musicplayer_lrc_server property.
 * GetWebLrc reports through messages to the recorder handler, so each test waits for a message
 * count with await and then checks each message's what, arg1 and obj. Offered entries show the
 * artist and title joined by two spaces, an underscore and two spaces.
 */
package com.gartalin.MusicPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import lrcserver.LrcServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** GetWebLrc's branches, each against the lyrics server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebLrcTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private LrcServer server;
    private String setting;
    private final List<Message> got = new ArrayList<>();
    private final GetWebLrc web = new GetWebLrc(TestData.recorder(got));

    static String lyric(String artist, String title, String line) {
        // Artist and title tags come first, followed by two timed lines; line shows which served
        // file was picked.
        return "[ar:" + artist + "]\n[ti:" + title + "]\n[al:Album]\n[by:test]\n[00:01.00]" + line + "\n[00:05.00]the second line of the song\n";
    }

    /** Serves the lyrics given, one file each, named 0.lrc, 1.lrc, ... */
    static LrcServer serve(File dir, String... lyrics) throws Exception {
        for (int i = 0; i < lyrics.length; i++)
            Files.write(new File(dir, i + ".lrc").toPath(), lyrics[i].getBytes("UTF-8"));
        LrcServer server = new LrcServer(dir, 0);
        System.setProperty("musicplayer_lrc_server", server.address());
        return server;
    }

    @Before
    public void start() throws Exception {
        // Saved so that stop can put the previous value back.
        setting = System.getProperty("musicplayer_lrc_server");
        // Four files whose artist and title differ only in case and spelling, plus one with no
        // artist, so each test can show which entry the matching picks.
        server = serve(folder.getRoot(), lyric("Beta", "Song", "zero"), lyric("beta", "song", "one"), lyric("B-eta", "SONG", "two"), lyric("", "Song", "no artist"));
    }

    @After
    public void stop() {
        server.stop();
        System.setProperty("musicplayer_lrc_server", setting);
    }

    private void await(int count) throws InterruptedException {
        TestData.until(() -> got.size() >= count);
        // Exactly count, so an extra message that has already arrived fails the test.
        assertEquals(count, got.size());
    }

    @Test
    public void aTrackWithNoLyricFileGetsItsLyricsFromTheServer() throws Exception {
        String storage = Environment.getExternalStorageDirectory().getPath();
        // The dir row is the storage root itself, matching playlistdir.
        SQLiteDatabase db = TestData.makeDb(storage + "/" + StorageDatabase.DATABASE_NAME, storage);
        // a.mp3 is tagged with title Song and artist beta; b.mp3 has no row at all.
        TestData.addFile(db, "a.mp3", "Song", "beta", "Album", 3, "UTF-8");
        db.close();
        TestData.tracksOf(60000);
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra("playlistdir", storage)
                .putExtra("playlist", new String[] { "a.mp3", "b.mp3" });
        ActivityController<MusicPlayerActivity> controller = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup();
        MusicPlayerActivity activity = controller.get();
        activity.findViewById(R.id.lrc_btn).performClick();
        // With no lyric file on disk, turning lyrics on leads to a dialog listing the server's
        // entries.
        TestData.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Entry 1 is the beta/song file, so choosing it loads the line one.
        assertEquals("beta  _  song", dialog.getItems()[1]);
        dialog.clickOnItem(1);
        Object draw = ReflectionHelpers.getField(activity, "mDrawThread");
        TestData.until(() -> ReflectionHelpers.getField(draw, "LrcBody") != null);
        // At the start of play, slot 4 holds the first timed line, right after the four header
        // lines.
        assertEquals("one", ((String[]) ReflectionHelpers.getField(draw, "LrcBody"))[4]);

        // next moves to b.mp3, which has neither a database row nor a lyric file; LrcErr must
        // become true.
        activity.findViewById(R.id.next).performClick();
        TestData.until(() -> ReflectionHelpers.getField(draw, "LrcErr"));
        assertTrue(ReflectionHelpers.getField(draw, "LrcErr"));
        controller.destroy();
    }

    @Test
    public void autoDownloadTakesTheEntryHoldingTheArtist() throws Exception {
        // Artist Beta and name Song.mp3, with the third argument true and the fourth false.
        web.SetGetWebLrc("Beta", "Song.mp3", true, false);
        await(2);
        // The first message lists every entry whose title is Song in any case and leaves out the
        // entry with no artist. The second message, what 17, carries the file with the line two.
        assertArrayEquals(new CharSequence[] { "Beta  _  Song", "beta  _  song", "B-eta  _  SONG" }, (CharSequence[]) got.get(0).obj);
        assertEquals(17, got.get(1).what);
        assertTrue(((String) got.get(1).obj).contains("]two\n"));
    }

    @Test
    public void aSongWithNoArtistGetsTheEntryWithNoArtist() throws Exception {
        // With a null artist, only the entry whose artist is empty is offered, and its file is the
        // one sent.
        web.SetGetWebLrc(null, "Song", true, false);
        await(2);
        assertArrayEquals(new CharSequence[] { "  _  Song" }, (CharSequence[]) got.get(0).obj);
        assertTrue(((String) got.get(1).obj).contains("]no artist\n"));
    }

    @Test
    public void noMatchSends14WithNothingThen18() throws Exception {
        // Gamma matches no entry, and both flags are false.
        web.SetGetWebLrc("Gamma", "Song", false, false);
        await(2);
        // Message 14 arrives with a null obj, then 18 with arg1 0; LrcBufferTest sees 18 with arg1
        // 1 when no file is found on disk.
        assertEquals(14, got.get(0).what);
        assertNull(got.get(0).obj);
        assertEquals(18, got.get(1).what);
        assertEquals(0, got.get(1).arg1);
    }

    @Test
    public void forcedSearchOffersTheChoiceAndAnIndexOutOfRangeStartsNothing() throws Exception {
        // With both flags true, the second message is 15 with arg1 1 rather than a lyric.
        web.SetGetWebLrc("beta", "song", true, true);
        await(2);
        assertEquals(15, got.get(1).what);
        assertEquals(1, got.get(1).arg1);
        // Index 3 is past the three entries offered, so no worker is made and tWorkerLrcFile stays
        // null.
        web.SetDownLoadId(3, true);
        assertNull(web.tWorkerLrcFile);
        // Index 2 fetches the B-eta file, which arrives as the third message.
        web.SetDownLoadId(2, true);
        await(3);
        assertTrue(((String) got.get(2).obj).contains("]two\n"));
    }
}
