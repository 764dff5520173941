/*
 * Builds a media database with TestData and checks that StorageDatabase reads it back. createDb
 * opens the file and looks up one file name, setOneshot loads that row, and the getters then
 * return the decoded tags and the full path. The encoding field of each row selects the charset of
 * its stored bytes. closeDb runs after every test, so each test starts closed.
 */
package com.gartalin.MusicPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageDatabaseTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final StorageDatabase storage = new StorageDatabase();

    @After
    public void close() {
        storage.closeDb();
    }

    @Test
    public void decodesTagsByTheirEncoding() throws Exception {
        String path = folder.getRoot() + "/peacock.db";
        SQLiteDatabase db = TestData.makeDb(path, "/music");
        // Encodings 1 and 2 both pair with UTF-16LE, 3 with UTF-8 and 0 with GB2312. Each title is
        // Chinese text, so the title reads back equal only when decoded with the charset it was
        // written in.
        TestData.addFile(db, "1.mp3", "歌一", "Ann", "A", 1, "UTF-16LE");
        TestData.addFile(db, "2.mp3", "歌二", "Bob", "B", 2, "UTF-16LE");
        TestData.addFile(db, "3.mp3", "歌三", "Cy", "C", 3, "UTF-8");
        TestData.addFile(db, "0.mp3", "歌零", "Di", "D", 0, "GB2312");
        db.close();
        String[][] want = { { "1.mp3", "歌一", "Ann", "A" }, { "2.mp3", "歌二", "Bob", "B" },
                { "3.mp3", "歌三", "Cy", "C" }, { "0.mp3", "歌零", "Di", "D" } };
        for (String[] tags : want) {
            // Opened again for each name; true means that name's row was found.
            assertTrue(storage.createDb(path, tags[0]));
            storage.setOneshot();
            assertEquals(tags[1], storage.getTitle());
            assertEquals(tags[2], storage.getArtistName());
            assertEquals(tags[3], storage.getAlbumName());
            // The path joins the dir row's name, /music/, with the file name.
            assertEquals("/music/" + tags[0], storage.getCurFilePath());
        }
        // A name with no row makes createDb return false.
        assertFalse(storage.createDb(path, "none.mp3"));
    }

    @Test
    public void refusesADatabaseUnder1KiB() throws Exception {
        File small = folder.newFile("small.db");
        // 1023 bytes, one below the 1 KiB that the test's name gives as the floor.
        Files.write(small.toPath(), new byte[1023]);
        assertFalse(storage.createDb(small.getPath(), "1.mp3"));
    }
}
