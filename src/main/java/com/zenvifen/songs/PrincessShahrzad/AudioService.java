/*
 * Keeps whichever playlist arrived last in a static field. Loading and expanding both just replace
 * it.
 */
package com.zenvifen.songs.PrincessShahrzad;

/**
 * Keeps the playlist that the playlist manager last handed over.
 */
public class AudioService
{
  private static Playlist playlist;

  static void onPlaylistLoaded(Playlist paramPlaylist)
  {
    playlist = paramPlaylist;
  }

  static void onPlaylistExpanded(Playlist paramPlaylist)
  {
    playlist = paramPlaylist;
  }
}
