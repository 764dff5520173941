/*
 * Helpers shared by the tests. makeDb and addFile write the media database the app reads, tracksOf
 * sets the length that Robolectric's MediaPlayer reports for every file, recorder captures handler
 * messages, and until steps the main looper against wall time. addFile inserts into dir 1, so it
 * has to come after makeDb.
 */
package com.gartalin.MusicPlayer;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Builds what the device would hold: the media database and the host's media files. */
class TestData {
    /** Makes the media database at path from stubs/peacock.sql, with one dir row: dirid 1, named dir + "/". */
    static SQLiteDatabase makeDb(String path, String dir) throws Exception {
        // openOrCreateDatabase needs the folder to exist, so it is created first.
        new File(path).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Splits the script at every semicolon and runs only the pieces that contain CREATE,
        // starting from that word, so anything before it in a piece is dropped.
        for (String sql : new String(Files.readAllBytes(Paths.get("stubs/peacock.sql")), "UTF-8").split(";"))
            if (sql.contains("CREATE"))
                db.execSQL(sql.substring(sql.indexOf("CREATE")));
        // The trailing slash makes a file's path the dir name followed directly by the file's
        // name, as in the /music/1.mp3 that StorageDatabaseTest expects.
        db.execSQL("INSERT INTO dir VALUES (1, ?)", new Object[] { dir + "/" });
        return db;
    }

    static void addFile(SQLiteDatabase db, String name, String title, String artist, String album, int encoding, String charset) {
        ContentValues v = new ContentValues();
        v.put("dirid", 1);
        v.put("name", name);
        v.put("type", 2);
        // Tags are stored as raw bytes in charset, and the encoding column is what tells the
        // reader how to decode them.
        v.put("title", title.getBytes(Charset.forName(charset)));
        v.put("artist", artist.getBytes(Charset.forName(charset)));
        v.put("album", album.getBytes(Charset.forName(charset)));
        v.put("encoding", encoding);
        db.insert("file", null, v);
    }

    /** The host knows every file as a track of the given length. */
    static void tracksOf(int ms) {
        // Gives every data source a duration of ms and no preparation delay. The setting is
        // static, so it lasts until the next call.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /** A handler on the main looper that keeps a copy of each message it gets. */
    static Handler recorder(List<Message> got) {
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copies the message because the looper recycles msg once handleMessage returns,
                // which would clear the fields the test reads later.
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                got.add(copy);
            }
        };
    }

    /** Runs the main looper, and the host's clock with it, until done, or five seconds passed. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Runs at most 100 rounds of a 50 ms sleep plus 50 ms of looper time. It returns silently
        // on timeout, so the caller's own assert reports the failure.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }
}
