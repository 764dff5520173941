/*
 * Hosts the player screen: it builds a playlist from the intent's directory and file names, opens
 * the player and starts the drawing thread, and routes their events through mHandler on the main
 * looper. Lyrics move through messages: TRACK_CHANGED runs NewTrack, which asks LrcBuffer for a
 * local file. If none is found, message 18 starts a search through GetWebLrc; message 14 stores
 * the result titles, 15 shows them for a choice and 17 loads the downloaded text. While lyrics are
 * shown, REFRESH_LRC reschedules itself every 200 ms to pass the current window to DrawThread.
 */
package com.gartalin.MusicPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import java.io.File;

public class MusicPlayerActivity extends Activity {
    private static final String PLAYLIST = "playlist";
    private static final String PLAYLISTDIR = "playlistdir";
    private static final String PLAYPOSITION = "playposition";
    private static final String LOGTAG = "MusicPlayerActivity";
    /** The byte order mark that starts a UTF-8 lyric file. */
    public static final byte[] UTF_8_HEAD = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
    /** mHandler: the player opened a new track. */
    static final int TRACK_CHANGED = 1;
    /** mHandler: hand the lyric lines of the playing time to DrawThread, while lyrics show. */
    private static final int REFRESH_LRC = 2;
    /**
     * Delay between lyric window updates.
     */
    private static final int REFRESH_LRC_MS = 200;

    /**
     * DataDirctory is read by LrcBuffer and BuildList, so it must be set before either of them
     * runs.
     */
    public static class MusicDef {
        /** The storage root; set in onCreate. */
        public static String DataDirctory;
    }

    private static IMusicPlayService mService = null;
    public Resources res;
    public SurfaceHolder mSurfaceHolder;
    
    private AlertDialog mDialog;
    private ListContent mList;
    private ListViewBaseAdapter mAdapter;
    private DrawThread mDrawThread;
    private LrcBuffer mLrcBuffer;
    private GetWebLrc mWebLrc;
    private CharSequence[] mWebLrcList;
    private boolean mViewLrc;

    /**
     * Bound to the main looper, so every case runs on the UI thread and may touch views, whichever
     * thread posted the message.
     */
    public Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Resizes the CD surface to the rectangle sent; a null rectangle changes nothing.
            case 5: // the CD's bounds
                Rect rc = (Rect) msg.obj;
                if (null != rc) {
                    View cd = findViewById(R.id.SurfaceView_CD);
                    ViewGroup.LayoutParams lp = cd.getLayoutParams();
                    lp.width = rc.width();
                    lp.height = rc.height();
                    cd.setLayoutParams(lp);
                }
                break;
            case 6: // a spin has settled
                RefreshList();
                break;
            case TRACK_CHANGED:
                NewTrack();
                break;
            case REFRESH_LRC:
                RefreshLrc();
                break;
            case 14: // search results
                mWebLrcList = (CharSequence[]) msg.obj;
                break;
            // Relies on message 14 having set mWebLrcList first; the index tapped goes to
            // GetWebLrc.
            case 15: // results to choose from
                mDialog = new AlertDialog.Builder(MusicPlayerActivity.this)
                        .setTitle(R.string.lrcList_loadlist)
                        .setItems(mWebLrcList, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mWebLrc.SetDownLoadId(which, true);
                            }
                        }).show();
                break;
            // Loads the text into LrcBuffer, which resets its index so the next REFRESH_LRC draws
            // it, and clears any lyrics error shown.
            case 17: // downloaded lyrics
                mLrcBuffer.SetBuffer((String) msg.obj);
                mDrawThread.SetLrcErr(false);
                break;
            // arg1 set to 1 comes from LrcBuffer when no local file matched, and the search uses
            // the playing item's artist and title; any other arg1 shows the lyrics error.
            case 18:
                if (msg.arg1 == 1) { // nothing on disk: ask the lyrics server
                    ListContent.Item item = PlayingItem();
                    mWebLrc.SetGetWebLrc(item.Artist, item.title, false, false);
                } else {
                    mDrawThread.SetLrcErr(true);
                }
                break;
            }
        }
    };

    private View.OnClickListener OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switch (v.getId()) {
                case R.id.prev:
                    mService.prev();
                    mDrawThread.doDirectLeft(50);
                    break;
                case R.id.pause:
                    // Toggles by the player's state, suspending or resuming drawing to match, then
                    // redraws the list for the new state.
                    if (mService.isPlaying()) {
                        mService.pause();
                        mDrawThread.doSuspend();
                    } else {
                        mService.play();
                        mDrawThread.doResume();
                    }
                    RefreshList();
                    break;
                case R.id.next:
                    mService.next();
                    mDrawThread.doDirectRight(50);
                    break;
                case R.id.lrc_btn:
                    mViewLrc = !mViewLrc;
                    mDrawThread.SetLrcView(mViewLrc);
                    ((Button) v).setText(mViewLrc ? R.string.lrcbtn_off : R.string.lrcbtn_on);
                    // Removing first keeps at most one REFRESH_LRC loop alive; turning lyrics off
                    // ends the loop, because RefreshLrc only reschedules when it runs.
                    mHandler.removeMessages(REFRESH_LRC);
                    if (mViewLrc)
                        mHandler.sendEmptyMessage(REFRESH_LRC);
                    break;
                // Each press moves the lyric offset by 500 ms, up or down.
                case R.id.Btn_lrcUp:
                    mLrcBuffer.setOffAccelerate();
                    break;
                case R.id.Btn_lrcDown:
                    mLrcBuffer.setOffDecelerate();
                    break;
                }
            } catch (RemoteException e) {
                Log.e(LOGTAG, "player", e);
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        res = getResources();
        // Set here because LrcBuffer, GetWebLrc and BuildList below need it.
        MusicDef.DataDirctory = Environment.getExternalStorageDirectory().getPath();
        mSurfaceHolder = ((SurfaceView) findViewById(R.id.SurfaceView_CD)).getHolder();
        int[] buttons = { R.id.prev, R.id.pause, R.id.next, R.id.lrc_btn, R.id.Btn_lrcUp, R.id.Btn_lrcDown };
        for (int id : buttons)
            findViewById(id).setOnClickListener(OnClick);

        mLrcBuffer = new LrcBuffer(mHandler);
        mWebLrc = new GetWebLrc(mHandler);
        mWebLrc.SetDirectory(MusicDef.DataDirctory);
        mDrawThread = new DrawThread(this);
        mDrawThread.start();

        Intent intent = getIntent();
        // PLAYLISTDIR and PLAYLIST give the folder and its file names; with no names the list is
        // empty.
        mList = BuildList(intent.getStringExtra(PLAYLISTDIR), intent.getStringArrayExtra(PLAYLIST));
        // The queue holds each item's path, which the database may have replaced, in list order,
        // so queue index i matches mList item i.
        String[] queue = new String[mList.getItemCount()];
        for (int i = 0; i < queue.length; i++)
            queue[i] = mList.getItem(i).Directory;
        mService = new MusicPlayer(mHandler);
        MusicPlayInterface.sService = mService;
        mAdapter = new ListViewBaseAdapter(this, mList);
        ((ListView) findViewById(R.id.curplaylist)).setAdapter(mAdapter);
        try {
            // Starts at PLAYPOSITION, or at 0 when the extra is absent.
            mService.open(queue, intent.getIntExtra(PLAYPOSITION, 0));
        } catch (RemoteException e) {
            Log.e(LOGTAG, "player", e);
        }
    }

    /* One Item a file name, with its tags from the media database where it has a row. */
    private ListContent BuildList(String dir, String[] names) {
        // Each name starts with dir/name as its path, the name as its title, and unknown artist
        // and album. When the database has a row for it, that row's path and title replace these
        // unless null, and its artist, album and artwork are taken as given. One StorageDatabase
        // is reused for every name and closed at the end.
        ListContent list = new ListContent();
        if (null == names)
            return list;
        StorageDatabase db = new StorageDatabase();
        String dbPath = MusicDef.DataDirctory + "/" + StorageDatabase.DATABASE_NAME;
        for (int i = 0; i < names.length; i++) {
            ListContent.Item item = new ListContent.Item();
            item.id = i;
            item.Directory = dir + "/" + names[i];
            item.title = names[i];
            item.Artist = getString(R.string.unknown_artist_name);
            item.Album = getString(R.string.unknown_album_name);
            if (db.createDb(dbPath, names[i])) {
                db.setOneshot();
                String path = db.getCurFilePath();
                item.Directory = null != path ? path : item.Directory;
                String title = db.getTitle();
                item.title = null != title ? title : item.title;
                item.Artist = db.getArtistName();
                item.Album = db.getAlbumName();
                item.icon = db.getArtwork();
            }
            list.addItem(item);
        }
        db.closeDb();
        return list;
    }

    private ListContent.Item PlayingItem() {
        // The queue position is also the list index, since the queue was built from mList in
        // order; if the call fails, it falls back to the first item.
        try {
            return mList.getItem(mService.getQueuePosition());
        } catch (RemoteException e) {
            return mList.getItem(0);
        }
    }

    private void RefreshList() {
        mAdapter.upDateCurPlayId();
        mAdapter.notifyDataSetChanged();
    }

    /* The player opened a new track: its time, the playlist marker and its lyrics. */
    private void NewTrack() {
        // Minutes and seconds come from the duration: 245000 ms gives 4 and 5.
        ListContent.Item item = PlayingItem();
        try {
            long ms = mService.duration();
            item.time = getString(R.string.durationformat, ms / 60000, ms / 1000 % 60);
        } catch (RemoteException e) {
            Log.e(LOGTAG, "player", e);
        }
        RefreshList();
        // The old lyrics and error are cleared before the lookup, since LrcGetList may post
        // message 18, which sets them again.
        mWebLrc.SetNo_had_Get();
        mDrawThread.SetLrcBody(null, -1);
        mDrawThread.SetLrcErr(false);
        // The file name is passed as track; LrcBuffer strips its extension, and also strips
        // item.Directory down to its directory.
        mLrcBuffer.LrcGetList(item.Directory, item.Artist, item.title, new File(item.Directory).getName());
    }

    private void RefreshLrc() {
        try {
            // A null body means no lyrics are loaded, so nothing is drawn, but the loop keeps
            // running and lyrics that arrive later show on the next tick.
            String[] body = mLrcBuffer.GetLrcBody(mService.position());
            if (null != body)
                mDrawThread.SetLrcBody(body, mLrcBuffer.GetIndex());
        } catch (RemoteException e) {
            Log.e(LOGTAG, "player", e);
        }
        // Reschedules itself every time; only the lyric button's removeMessages or onDestroy stops
        // it.
        mHandler.sendEmptyMessageDelayed(REFRESH_LRC, REFRESH_LRC_MS);
    }

    @Override
    public void onDestroy()  {
        Log.v(LOGTAG,"onDestroy");
        // Dropping all pending messages first keeps the refresh loop and the other handler cases
        // from running against the stopped threads and player.
        mHandler.removeCallbacksAndMessages(null);
        mDrawThread.doStop();
        mWebLrc.ThreadExit();
        try {
            mService.stop();
        } catch (RemoteException e) {
            Log.e(LOGTAG, "player", e);
        }
        super.onDestroy();
    }
}
