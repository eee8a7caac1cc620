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

  private TrackInfo(String paramString1, String paramString2, String paramString3)
  {
    this.artist = paramString1;
    this.album = paramString2;
    this.genre = paramString3;
  }

  /**
   * Null when the file has none of the three tags; a missing one of them is empty. A file that can't be read as audio throws the
   * retriever's exception.
   */
  static TrackInfo read(String paramString)
  {
    MediaMetadataRetriever localRetriever = new MediaMetadataRetriever();
    try
    {
      localRetriever.setDataSource(paramString);
      String str1 = localRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      String str2 = localRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      String str3 = localRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
      if ((str1 == null) && (str2 == null) && (str3 == null))
        return null;
      return new TrackInfo(str1 != null ? str1 : "", str2 != null ? str2 : "", str3 != null ? str3 : "");
    }
    finally
    {
      try
      {
        localRetriever.release();
      }
      catch (IOException localIOException)
      {
        // nothing is left to free
      }
    }
  }
}
