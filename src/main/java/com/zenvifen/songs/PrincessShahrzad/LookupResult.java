/*
 * An immutable pair returned by the track lookup. readTrackInfo reads the tags from its path.
 */
package com.zenvifen.songs.PrincessShahrzad;

/**
 * Where a track's audio file is: its url and the path of its file in the cache.
 */
final class LookupResult
{
  final String url;
  final String path;

  LookupResult(String paramUrl, String paramPath)
  {
    this.url = paramUrl;
    this.path = paramPath;
  }
}
