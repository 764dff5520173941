/*
 * Declares the calls the activity and the playlist's views make on the player. open loads a queue
 * and starts one track, and the other calls move through that queue, pause or resume it, and
 * report where it is. Every call may throw RemoteException, so each caller has to handle it.
 */
package com.gartalin.MusicPlayer;

import android.os.RemoteException;

/**
 * What the activity and the playlist's views ask of the player. The audio id of a track is its
 * index in the queue.
 */
public interface IMusicPlayService {
    /** Sets the queue (full paths, in play order) and plays the track at position. */
    void open(String[] queue, int position) throws RemoteException;
    void play() throws RemoteException;
    void pause() throws RemoteException;
    void prev() throws RemoteException;
    void next() throws RemoteException;
    /** Stops playing and frees the player. */
    void stop() throws RemoteException;
    boolean isPlaying() throws RemoteException;
    int getQueuePosition() throws RemoteException;
    int getAudioId() throws RemoteException;
    /** The playing time of the track, in ms. */
    long position() throws RemoteException;
    /** The length of the track, in ms. */
    long duration() throws RemoteException;
}
