/*
 * Tests LrcBuffer, which finds, reads and parses a lyric and returns a seven-slot window of lines
 * around a playing time. Each test loads text through LrcGetList, SetPath or SetBuffer and reads
 * the window with GetLrcBody. body takes a copy, so an array the test keeps stays as it was
 * whatever LrcBuffer does later. Messages sent to LrcBuffer's handler are copied into got.
 */
package com.gartalin.MusicPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LrcBufferTest {
    /**
     * The text of a slot that holds no line.
     */
    private static final String E = ". . . . . . . . . . .";
    /**
     * The four header tags. The tests expect their values, in this order, as the first lines of
     * the window before any timed line is due.
     */
    private static final String HEAD = "[ti:Song]\n[ar:Singer]\n[al:Album]\n[by:Maker]\n";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<Message> got = new ArrayList<>();
    private final LrcBuffer lrc = new LrcBuffer(TestData.recorder(got));

    private File write(String path, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static String lines(int count) {
        StringBuilder text = new StringBuilder(HEAD);
        for (int i = 1; i <= count; i++)
            text.append(String.format("[00:%02d.00]L%d\n", i, i));
        return text.toString();
    }

    private String[] body(long ms) {
        return lrc.GetLrcBody(ms).clone();
    }

    @Test
    public void searchesSongFolderThenLyricsThenDataLyrics() throws Exception {
        // A static field, so it stays pointed at this test's folder for any later test in the same
        // run.
        MusicPlayerActivity.MusicDef.DataDirctory = folder.getRoot() + "/data";
        String song = folder.getRoot() + "/music/x.mp3";
        File[] found = {
            write("music/Song.lrc", (HEAD + "[00:01.00]beside\n").getBytes()),
            write("music/Lyrics/x.lrc", (HEAD + "[00:01.00]lyrics\n").getBytes()),
            write("data/Lyrics/Song.lrc", (HEAD + "[00:01.00]data\n").getBytes()),
        };
        String[] want = { "beside", "lyrics", "data" };
        // Each round deletes the file just found, so the next search has to fall through to the
        // next place: Song.lrc beside the track, then x.lrc in music/Lyrics, then Song.lrc in
        // data/Lyrics.
        for (int i = 0; i < found.length; i++) {
            lrc.LrcGetList(song, "Singer", "Song.mp3", "x.mp3");
            // At 1.5 s the only timed line, due at 1 s, sits in slot 1, so its text shows which
            // file was read.
            assertEquals(want[i], body(1500)[1]);
            found[i].delete();
        }
        lrc.LrcGetList(song, "Singer", "Song.mp3", "x.mp3");
        // With all three files gone, nothing is loaded.
        assertEquals(0, lrc.GetItemCount());
        // The handler runs on the main looper, so until has to step it before the message appears.
        TestData.until(() -> got.size() > 0);
        assertEquals(18, got.get(0).what);
        assertEquals(1, got.get(0).arg1);
        // a track whose name has no dot
        write("data/Lyrics/y.lrc", (HEAD + "[00:01.00]no dot\n").getBytes());
        // Neither the third nor the fourth argument has an extension here, and data/Lyrics/y.lrc
        // is still found.
        lrc.LrcGetList(folder.getRoot() + "/music/y", "Singer", "y", "y");
        assertEquals("no dot", body(1500)[1]);
    }

    @Test
    public void readsUtf8WithBomGb2312AndText() throws Exception {
        String text = HEAD + "[00:01.00]你好\n";
        // The leading U+FEFF writes a UTF-8 byte-order mark, which must not end up in the parsed
        // text. The next file holds the same text as GB2312 bytes with no mark.
        byte[] utf8 = ("\uFEFF" + text).getBytes("UTF-8");
        lrc.SetPath(write("a.lrc", utf8).getPath());
        assertEquals("你好", body(1500)[1]);
        lrc.SetPath(write("b.lrc", text.getBytes("GB2312")).getPath());
        assertEquals("你好", body(1600)[1]);
        // Common.GetReader works out the GB2312 file's charset by itself, since its first line
        // reads back as the header tag.
        assertEquals("[ti:Song]", Common.GetReader(folder.getRoot() + "/b.lrc").readLine());
        // SetBuffer parses a String directly, with no file and no decoding involved.
        lrc.SetBuffer(text);
        assertEquals("你好", body(1700)[1]);
    }

    @Test
    public void readsOneDigitFractionsAndSortsTheTagsOfOneLine() throws Exception {
        // chorus carries two tags with the 7 s tag written first, and it must end up both at 2 s
        // and at 7 s, in time order.
        lrc.SetPath(write("a.lrc", (HEAD + "[00:01.00]one\n[00:07.00][00:02.00]chorus\n[00:05.00]five\n[00:06.00]six\n[00:08.00]eight\n").getBytes()).getPath());
        // one at 1 s is before the window; the due line, chorus at 7 s, is in slot 3
        assertArrayEquals(new String[] { "chorus", "five", "six", "chorus", "eight", E, E }, body(7500));
        // [00:01.5] has a one-digit fraction that is read as 1.5 s: at 1.4 s slot 1 still shows
        // the header, and at 1.6 s it shows the line.
        lrc.SetPath(write("b.lrc", (HEAD + "[00:01.5]half\n").getBytes()).getPath());
        assertEquals("Singer", body(1400)[1]);
        assertEquals("half", body(1600)[1]);
    }

    @Test
    public void windowAtStartMiddleAndPastTheEnd() throws Exception {
        lrc.SetPath(write("a.lrc", lines(10).getBytes()).getPath());
        // At 7.5 s L7 is due and sits in slot 3, with three lines on either side.
        assertArrayEquals(new String[] { "L4", "L5", "L6", "L7", "L8", "L9", "L10" }, body(7500));
        // At 0 no line is due yet, and the window starts at the first header line.
        assertArrayEquals(new String[] { "Song", "Singer", "Album", "Maker", "L1", E, E }, body(0));
        // Long after the last line, L10 stays in slot 3 and the slots past the end of the text
        // hold E.
        assertArrayEquals(new String[] { "L7", "L8", "L9", "L10", E, E, E }, body(60000));
    }

    @Test
    public void lyricShorterThanTheWindow() throws Exception {
        lrc.SetPath(write("a.lrc", lines(2).getBytes()).getPath());
        // Two timed lines cannot fill seven slots, so the remaining slots are E.
        assertArrayEquals(new String[] { "Maker", "L1", "L2", E, E, E, E }, body(1500));
    }
}
