/*
 * Callback through which the tags read for a track are delivered.
 */
package com.zenvifen.songs.PrincessShahrzad;

interface TrackInfoListener
{
  void onTrackInfo(TrackInfo paramTrackInfo);
}
