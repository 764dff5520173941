package com.gartalin.MusicPlayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

/**
 * Shows the main layout and keeps the Resources for later use.
 */
public class MusicPlayerActivity extends Activity {
    private static final String PLAYLIST = "playlist";
    private static final String PLAYLISTDIR = "playlistdir";
    private static final String PLAYPOSITION = "playposition";
    private static final String LOGTAG = "MusicPlayerActivity";

    /**
     * This field is static, so one value is shared by every instance of this activity.
     */
    private static IMusicPlayService mService = null;
    public Resources res;
    
    private AlertDialog mDialog;

    private View.OnClickListener OnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            v.getId();
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // res is only set here, after the layout is loaded, so it stays null until onCreate runs.
        res = getResources();
    }

    @Override
    public void onDestroy()  {
        Log.v(LOGTAG,"onDestroy");
        super.onDestroy();
    }
}
