/*
 * Reads the artist, album and genre tags of an audio file through MediaMetadataRetriever and keeps
 * them as final strings.
 */
package com.zenvifen.songs.PrincessShahrzad;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of an audio file.
 */
final class TrackInfo
{
  final String artist;
  final String album;
  final String genre;

  private TrackInfo(String paramArtist, String paramAlbum, String paramGenre)
  {
    this.artist = paramArtist;
    this.album = paramAlbum;
    this.genre = paramGenre;
  }

  /**
   * Null when the file has none of the three tags; a missing one of them is empty. A file that can't be read as audio throws the
   * retriever's exception.
   */
  static TrackInfo read(String paramPath)
  {
    MediaMetadataRetriever localRetriever = new MediaMetadataRetriever();
    try
    {
      localRetriever.setDataSource(paramPath);
      String localArtist = localRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      String localAlbum = localRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      String localGenre = localRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
      if ((localArtist == null) && (localAlbum == null) && (localGenre == null))
        return null;
      // An absent tag becomes an empty string, so callers can format all three without null
      // checks; a file with only an artist gives that artist, "" and "".
      return new TrackInfo(localArtist != null ? localArtist : "", localAlbum != null ? localAlbum : "", localGenre != null ? localGenre : "");
    }
    finally
    {
      try
      {
        // Runs even when setDataSource throws, so the retriever is released on the return, null
        // and exception paths alike.
        localRetriever.release();
      }
      catch (IOException localIOException)
      {
        // nothing is left to free
      }
    }
  }
}
