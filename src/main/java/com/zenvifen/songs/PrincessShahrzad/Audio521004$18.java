package com.zenvifen.songs.PrincessShahrzad;

final class Audio521004$18
  implements Runnable
{
  final Audio521004 activity;
  final AudioItem item;

  Audio521004$18(Audio521004 paramAudio521004, AudioItem paramAudioItem)
  {
    this.activity = paramAudio521004;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same end state as the listener's null-info path: title and path come from the item, the
    // other fields are empty, and dialog 2 is shown.
    this.activity.removeDialog(3);
    Audio521004.access$5300(this.activity);
    Audio521004.access$5500(this.activity);
    this.activity.infoTitle = this.item.title;
    this.activity.infoArtist = "";
    this.activity.infoAlbum = "";
    this.activity.infoGenre = "";
    this.activity.infoExtra = "";
    this.activity.infoPath = this.item.path;
    Audio521004.access$5100(this.activity);
    this.activity.trackInfoReady = true;
    this.activity.showDialog(2);
  }
}
