/*
 * Gives other classes static access to whatever player is stored in sService.
 */
package com.gartalin.MusicPlayer;

/**
 * Holds the player that the activity created, for the parts that ask it about the playing track.
 */
public class MusicPlayInterface {
    /**
     * Null until something assigns it, so readers must check it first.
     */
    public static IMusicPlayService sService = null;
}
