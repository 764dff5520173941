/*
 * Drives the playlist screen over a queue in the external music folder, with the media database
 * filled in by TestData. row builds a list row through the adapter and reads one text view from
 * it, and marked scans every row for the playing mark. The first test checks each row's text and
 * that the mark follows next, pause, a track's natural end and prev. The second test shows a file
 * that cannot be opened being skipped.
 */
package com.gartalin.MusicPlayer;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private MusicPlayerActivity activity;

    /**
     * Builds a new row view on every call, so it reflects the adapter's current data rather than a
     * recycled view.
     */
    private String row(int position, int id) {
        ListView list = activity.findViewById(R.id.curplaylist);
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private int marked() {
        ListView list = activity.findViewById(R.id.curplaylist);
        int marked = -1;
        for (int i = 0; i < list.getCount(); i++)
            if (list.getAdapter().getView(i, null, list).findViewById(R.id.ImageView_playing).getVisibility() == View.VISIBLE)
                marked = marked == -1 ? i : -2;
        return marked;
    }

    private ActivityController<MusicPlayerActivity> launch(String... files) {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .putExtra("playlistdir", Environment.getExternalStorageDirectory() + "/music")
                .putExtra("playlist", files)
                .putExtra("playposition", 0);
        ActivityController<MusicPlayerActivity> controller = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup();
        activity = controller.get();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void playsAndShowsThePlaylist() throws Exception {
        String storage = Environment.getExternalStorageDirectory().getPath();
        // The database sits at the storage root under StorageDatabase.DATABASE_NAME, and its dir
        // row is music/ so that it matches playlistdir.
        SQLiteDatabase db = TestData.makeDb(storage + "/" + StorageDatabase.DATABASE_NAME, storage + "/music");
        // a.mp3 uses encoding 3 with UTF-8 bytes, and b.mp3 uses encoding 1 with UTF-16LE bytes;
        // StorageDatabaseTest pins which encoding reads which charset.
        TestData.addFile(db, "a.mp3", "Alpha", "Ann", "First", 3, "UTF-8");
        TestData.addFile(db, "b.mp3", "Beta", "Bob", "Second", 1, "UTF-16LE");
        // d.mp3 has a row but no title, artist or album.
        db.execSQL("INSERT INTO file (dirid, name, type, encoding) VALUES (1, 'd.mp3', 2, 3)");
        db.close();
        // Every track is 61 s long, which the rows show as 1:01.
        TestData.tracksOf(61000);
        ActivityController<MusicPlayerActivity> controller = launch("a.mp3", "b.mp3", "c.mp3", "d.mp3");

        assertEquals(4, ((ListView) activity.findViewById(R.id.curplaylist)).getCount());
        // Numbers are 1-based and shown in brackets.
        assertEquals("[1]", row(0, R.id.TextView_Num));
        assertEquals("Alpha", row(0, R.id.TextView_Title));
        assertEquals("Artists:Ann  Albums:First", row(0, R.id.TextView_Author));
        assertEquals("1:01", row(0, R.id.TextView_Time));
        assertEquals("Beta", row(1, R.id.TextView_Title));
        assertEquals("Artists:Bob  Albums:Second", row(1, R.id.TextView_Author));
        // c.mp3 has no database row, so its title falls back to the file name and its artist and
        // album show <unknown>.
        assertEquals("[3]", row(2, R.id.TextView_Num));
        assertEquals("c.mp3", row(2, R.id.TextView_Title));
        assertEquals("Artists:<unknown>  Albums:<unknown>", row(2, R.id.TextView_Author));
        // a row with no title keeps the file's name
        assertEquals("d.mp3", row(3, R.id.TextView_Title));
        assertEquals(0, marked());

        activity.findViewById(R.id.next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, marked());
        activity.findViewById(R.id.pause).performClick();
        ShadowLooper.idleMainLooper();
        // Pause stops the playing track but leaves the mark on track 2.
        assertEquals(false, MusicPlayInterface.sService.isPlaying());
        assertEquals(1, marked());
        // Clicked again so the track plays on; the 61.5 s below must then carry it past its 61 s
        // end.
        activity.findViewById(R.id.pause).performClick();
        // the end of track 2 plays track 3
        ShadowLooper.idleMainLooper(61500, TimeUnit.MILLISECONDS);
        assertEquals(2, marked());
        // prev goes back to track 2.
        activity.findViewById(R.id.prev).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, marked());
        controller.destroy();
    }

    @Test
    public void skipsAFileThatCannotBeOpened() {
        TestData.tracksOf(1000);
        // Makes opening bad.mp3 throw, so MusicPlayer's openTrack logs the error and moves on.
        ShadowMediaPlayer.addException(DataSource.toDataSource(Environment.getExternalStorageDirectory() + "/music/bad.mp3"),
                new IOException("cannot open"));
        ActivityController<MusicPlayerActivity> controller = launch("a.mp3", "bad.mp3", "c.mp3");
        // next from a.mp3 tries bad.mp3, which fails, and lands on c.mp3 at index 2.
        activity.findViewById(R.id.next).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, marked());
        controller.destroy();
    }
}
