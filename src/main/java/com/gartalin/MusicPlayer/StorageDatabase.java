/*
 * Reads a music index kept in an SQLite database file. createDb opens the file and keeps one
 * cursor over the music rows of the file table and one over the dir table. The other methods then
 * read the row the music cursor sits on. The database handle and both cursors are static, so every
 * instance shares them, and closeDb or a new createDb replaces them for all. Path, artwork and tag
 * getters expect a prior createDb that returned true.
 */
package com.gartalin.MusicPlayer;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class StorageDatabase {
    private static final String TAG = "StorageDatabase";

    public static final String DATABASE_NAME = "~peacock/peacock.db";
    private static final String DATABASE_TABLE_FILES = "file";
    private static final String DATABASE_TABLE_PATHS = "dir";
    private static final String DATABASE_COL_ROWID = "rowid";
    private static final String DATABASE_COL_DIRID = "dirid";
    private static final String DATABASE_COL_NAME = "name";
    private static final String DATABASE_COL_TYPE = "type";
    private static final String DATABASE_COL_SIZE = "size";
    private static final String DATABASE_COL_THUMB = "thumb";
    private static final String DATABASE_COL_TITLE = "title";
    private static final String DATABASE_COL_ARTIST = "artist";
    private static final String DATABASE_COL_ALBUM = "album";
    private static final String DATABASE_COL_ENCODING = "encoding";

    public class DbPath {
        public long dirId;
        public String name;

        DbPath() {
        }
    };

    /**
     * Each flag has its own bit so they can be OR-ed together, e.g. QUERY_THUMB | QUERY_MMINFO
     * gives 9.
     */
    public static final int QUERY_THUMB = (1 << 0);
    public static final int QUERY_BIG_THUMB = (1 << 1);
    public static final int QUERY_COLOR_BASE = (1 << 2);
    public static final int QUERY_MMINFO = (1 << 3);

    /**
     * Caches the cursor column indexes; rowid at -1 means they have not been resolved yet. Because
     * cols and colsDir both begin rowid, dirid, name, the dirid and name indexes found on the file
     * cursor also fit the dir cursor.
     */
    private static class CurCols {
        private static int rowid = -1;
        private static int dirid;
        private static int name;
        private static int type;
        private static int size;
        private static int thumb;
        private static int title;
        private static int artist;
        private static int album;
        private static int encoding;
        private static final String[] cols = { DATABASE_COL_ROWID,
                DATABASE_COL_DIRID, DATABASE_COL_NAME, DATABASE_COL_TYPE,
                DATABASE_COL_SIZE, DATABASE_COL_THUMB, DATABASE_COL_TITLE,
                DATABASE_COL_ARTIST, DATABASE_COL_ALBUM, DATABASE_COL_ENCODING };

        private static final String[] colsDir = { DATABASE_COL_ROWID,
                DATABASE_COL_DIRID, DATABASE_COL_NAME };

        /**
         * Cursor position of the row last matched by SetCursorPositon, or 0 when nothing matched.
         */
        private static int CurIndex = 0;
    }

    private static SQLiteDatabase m_db = null;

    private static Cursor mCursorDir = null;

    StorageDatabase() {
    }

    /**
     * Cursors are closed before the database handle they were queried from.
     */
    public void closeDb() {
        Cursor_Close();

        if (m_db != null) {
            m_db.close();
            m_db = null;
        }
    }

    private void Cursor_Close() {
        if (mCursorDir != null) {
            mCursorDir.close();
            mCursorDir = null;
        }
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * Success is flagged right after the transaction begins, so the endTransaction in
     * commitTransaction commits every statement run in between; both calls belong on the same
     * thread.
     */
    public void startTransaction() {
        m_db.beginTransaction();
        m_db.setTransactionSuccessful();
    }

    public void commitTransaction() {
        m_db.endTransaction();
    }

    public static final int FILE_TYPE_NONE = 0;
    public static final int FILE_TYPE_PHOTO = 1;
    public static final int FILE_TYPE_MUSIC = 2;
    public static final int FILE_TYPE_VIDEO = 3;

    /**
     * 256 * 1024 = 262144 bytes; thumbnails of this size or larger are not decoded.
     */
    private static final int thumbdataMaxLen = 256 * 1024;
    private static Cursor mCursor;

    /**
     * Moves to the first row and resolves its rowid through SetCursorPositon, which leaves
     * CurIndex at 0.
     */
    public void setOneshot() {
        if (mCursor != null && mCursor.getCount() > 0) {
            mCursor.moveToFirst();
            int index = mCursor.getInt(CurCols.rowid);
            SetCursorPositon(index);
        }
    }

    /**
     * A null filename selects every music row; otherwise only music rows whose name equals
     * filename are selected. Returns true only when at least one row matched; an empty result or
     * any failure closes the database.
     */
    public boolean createDb(String path, String filename) {
        File TestFile;

        try {
            closeDb();
            long filesize = 0;
            TestFile = new File(path);
            if (TestFile != null) {
                filesize = TestFile.length();
            }
            // File.length gives 0 for a missing file, so a missing path is rejected here along
            // with any file under 1024 bytes.
            if (filesize < 1024) {
                return false;
            }

            m_db = SQLiteDatabase.openDatabase(path, null,
                    SQLiteDatabase.CREATE_IF_NECESSARY
                            | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            if (m_db == null || !m_db.isOpen()) {
                return false;
            }
        } catch (Exception e) {
            Log.e(TAG, "open database failed:" + path, e);
            return false;
        }

        // The type value is written into the SQL as the literal 2, while the file name is bound as
        // a query argument.
        StringBuilder where = new StringBuilder();
        where.append(DATABASE_COL_TYPE
                + " == "
                + (FILE_TYPE_MUSIC));
        String[] whereArgs = null;
        if (filename != null) {
            where.append(" AND ");
            where.append(DATABASE_COL_NAME + " == ?");
            whereArgs = new String[] { filename };
        }
        try {
            mCursor = m_db.query(DATABASE_TABLE_FILES,
                    CurCols.cols, where.toString(), whereArgs, null, null, null);
            // On an empty result closeDb also clears mCursor, so the null-checked getters return
            // null afterwards.
            if (mCursor == null || mCursor.getCount() <= 0) {
                Log.e(TAG, "mCursor err = "
                        + (mCursor == null ? mCursor : mCursor.getCount()));
                closeDb();
            } else {
                mCursorDir = m_db.query(DATABASE_TABLE_PATHS,
                        CurCols.colsDir, null, null, null, null, null);
                // Indexes are resolved only on the first successful open and reused later, which
                // relies on every query asking for columns in the order of CurCols.cols.
                if (CurCols.rowid == -1) {
                    CurCols.rowid = mCursor.getColumnIndexOrThrow(CurCols.cols[0]);
                    CurCols.dirid = mCursor.getColumnIndexOrThrow(CurCols.cols[1]);
                    CurCols.name = mCursor.getColumnIndexOrThrow(CurCols.cols[2]);
                    CurCols.type = mCursor.getColumnIndexOrThrow(CurCols.cols[3]);
                    CurCols.size = mCursor.getColumnIndexOrThrow(CurCols.cols[4]);
                    CurCols.thumb = mCursor.getColumnIndexOrThrow(CurCols.cols[5]);
                    CurCols.title = mCursor.getColumnIndexOrThrow(CurCols.cols[6]);
                    CurCols.artist = mCursor.getColumnIndexOrThrow(CurCols.cols[7]);
                    CurCols.album = mCursor.getColumnIndexOrThrow(CurCols.cols[8]);
                    CurCols.encoding = mCursor.getColumnIndexOrThrow(CurCols.cols[9]);
                }
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "query database failed:", e);
            closeDb();
        }
        return false;
    }

    /**
     * Scans from the first row and compares each rowid with index. On a match the cursor stays on
     * that row and its position is stored, e.g. rowids 5, 9, 12 with index 12 give position 2.
     * With no match the cursor returns to the first row and the result is false.
     */
    public boolean SetCursorPositon(int index) {
        boolean isGetIt = false;
        if (mCursor != null) {
            mCursor.moveToFirst();
            CurCols.CurIndex = 0;
            do {
                int id = mCursor.getInt(CurCols.rowid);
                if (id == index) {
                    isGetIt = true;
                    CurCols.CurIndex = mCursor.getPosition();
                    break;
                }
            } while (mCursor.moveToNext());

            if (isGetIt == false) {
                mCursor.moveToFirst();
            }

        }
        return isGetIt;
    }

    public int GetCursorPositon() {
        return CurCols.CurIndex;
    }

    /**
     * Finds the dir row whose dirid column equals the current file's dirid. It then appends the
     * file name to the directory name with no separator added, e.g. "/music/" + "a.mp3". Returns
     * null when no dir row matches.
     */
    public String getCurFilePath() {
        boolean bHave = false;
        String name = null;

        int dirid = mCursor.getInt(CurCols.dirid);

        mCursorDir.moveToFirst();
        do {
            if (mCursorDir.getInt(CurCols.dirid) == dirid) {
                name = mCursorDir.getString(CurCols.name);
                bHave = true;
                break;
            }
        } while (mCursorDir.moveToNext());
        if (bHave == true) {
            name += mCursor.getString(CurCols.name);
        }

        return name;
    }

    /**
     * Returns null when there is no cursor, the blob is null or the blob is at least 256 KiB.
     * Exceptions are swallowed and also leave null.
     */
    public Bitmap getArtwork() {
        Bitmap bm = null;
        byte[] data;
        try {
            if (mCursor == null) {
                return null;
            }
            data = mCursor.getBlob(CurCols.thumb);
            if (data == null || data.length >= thumbdataMaxLen) {
                return null;
            } else {
                bm = BitmapFactory.decodeByteArray(data, 0, data.length);
            }
        } catch (Exception e) {
        }
        return bm;
    }

    /**
     * Decodes the blob in the given column using the current row's encoding code; a null blob
     * yields null.
     */
    private String BlobToString(int ColIndex) {
        String result = null;
        byte[] blob = mCursor.getBlob(ColIndex);
        String textEncoding = null;

        try {
            if (blob != null) {

                int encodingType = mCursor.getInt(CurCols.encoding);
                // Codes 1 and 2 both decode as UTF-16LE, and 3 decodes as UTF-8. Any other value
                // falls back to GB2312.
                switch (encodingType) {
                case 3:
                    textEncoding = "UTF-8";
                    break;
                case 1:
                    textEncoding = "UTF-16LE";
                    break;
                case 2:
                    textEncoding = "UTF-16LE";
                    break;
                default:
                    textEncoding = "GB2312";
                    break;
                }
                // An unsupported charset name lands in the catch below and the method returns
                // null.
                result = new String(blob, textEncoding);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The track name is stored as text and read directly, while album, artist and title are blobs
     * passed through BlobToString.
     */
    public String getTrackName() {
        return mCursor == null ? null : mCursor.getString(CurCols.name);
    }

    public String getAlbumName() {
        return mCursor == null ? null : BlobToString(CurCols.album);
    }

    public String getArtistName() {
        return mCursor == null ? null : BlobToString(CurCols.artist);
    }

    public String getTitle() {
        return mCursor == null ? null : BlobToString(CurCols.title);
    }
}
