package com.zenvifen.songs.PrincessShahrzad;

final class Audio521004$17
  implements TrackInfoListener
{
  final Audio521004 activity;
  final AudioItem item;

  Audio521004$17(Audio521004 paramAudio521004, AudioItem paramAudioItem)
  {
    this.activity = paramAudio521004;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.activity.removeDialog(3);
    Audio521004.access$5300(this.activity);
    this.activity.infoTitle = this.item.title;
    // A null result still fills the fields, with empty strings for artist, album and genre, so
    // they are never null afterwards.
    if (paramTrackInfo != null)
    {
      this.activity.infoArtist = paramTrackInfo.artist;
      this.activity.infoAlbum = paramTrackInfo.album;
      this.activity.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.activity.infoArtist = "";
      this.activity.infoAlbum = "";
      this.activity.infoGenre = "";
    }
    this.activity.infoExtra = "";
    this.activity.infoPath = this.item.path;
    Audio521004.access$5100(this.activity);
    // The ready flag is set before dialog 2 is requested.
    this.activity.trackInfoReady = true;
    Audio521004.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
