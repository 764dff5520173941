/*
 * Keeps at most one MediaPlayer, for the queue index mPos. open, prev, next and each track's
 * completion all go through openTrack, which calls stop to release the old player before building
 * the next one. mPos changes only after a track has actually started. So if no file in the queue
 * can be opened, mPos keeps its old value and no player remains. The handler is told only about
 * tracks that started.
 */
package com.gartalin.MusicPlayer;

import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

/**
 * Plays a queue of files in order with MediaPlayer. Each new track is told to the handler as
 * MusicPlayerActivity.TRACK_CHANGED; when a track ends, the next one plays.
 */
public class MusicPlayer implements IMusicPlayService {
    private static final String TAG = "MusicPlayer";
    private Handler mHandler;
    private MediaPlayer mPlayer;
    private String[] mQueue = new String[0];
    /**
     * Stays -1 until a track starts. Because next reads it, calling next on a fresh player tries
     * index 0 (mPos + 1 = 0).
     */
    private int mPos = -1;

    public MusicPlayer(Handler h) {
        mHandler = h;
    }

    public void open(String[] queue, int position) {
        mQueue = queue;
        // Step 1 means that if queue[position] cannot be opened, the files after it are tried in
        // turn.
        openTrack(position, 1);
    }

    /* Plays queue[pos]; a file that cannot be opened is skipped, going on in the direction step. */
    private void openTrack(int pos, int step) {
        // For example, with queue {a, bad, c}, pos 1 and step 1: bad throws in prepare, the loop
        // moves on to 2 and plays c, so mPos becomes 2. A pos outside the queue makes no attempt
        // at all.
        for (; pos >= 0 && pos < mQueue.length; pos += step) {
            // Releases the previous track's player, and on a retry also the player that just
            // failed to open.
            stop();
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(mQueue[pos]);
                mPlayer.prepare();
            } catch (Exception e) {
                Log.w(TAG, "cannot play " + mQueue[pos], e);
                continue;
            }
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the last track next does nothing, so playback simply ends and this player
                    // is kept.
                    next();
                }
            });
            mPlayer.start();
            mPos = pos;
            mHandler.sendEmptyMessage(MusicPlayerActivity.TRACK_CHANGED);
            return;
        }
        // Reached only when no file from pos onward, in the direction of step, could be opened.
        stop();
    }

    public void play() {
        if (mPlayer != null) mPlayer.start();
    }

    public void pause() {
        if (isPlaying()) mPlayer.pause();
    }

    public void prev() {
        // Steps backwards, so unreadable files before mPos are skipped towards the start of the
        // queue.
        if (mPos > 0) openTrack(mPos - 1, -1);
    }

    public void next() {
        if (mPos + 1 < mQueue.length) openTrack(mPos + 1, 1);
    }

    public void stop() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public int getQueuePosition() {
        return mPos;
    }

    public int getAudioId() {
        return mPos;
    }

    public long position() {
        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
    }

    public long duration() {
        return mPlayer == null ? 0 : mPlayer.getDuration();
    }
}
