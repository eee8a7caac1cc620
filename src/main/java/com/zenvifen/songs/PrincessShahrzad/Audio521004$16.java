package com.zenvifen.songs.PrincessShahrzad;

final class Audio521004$16
  implements TrackLookup.Listener
{
  final Audio521004 activity;
  final AudioItem item;

  Audio521004$16(Audio521004 paramAudio521004, AudioItem paramAudioItem)
  {
    this.activity = paramAudio521004;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(LookupResult paramLookupResult)
  {
    Audio521004.access$3300(this.activity, this.item, paramLookupResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 update lastError. Other codes are ignored and leave the previous
    // message in place.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastError = paramString;
  }
}
