package com.zenvifen.songs.PrincessShahrzad;

/**
 * One track of a playlist. The path is the url of its audio file.
 */
public class AudioItem
{
  final String title;
  final String path;
  final String description;
  final String type;

  AudioItem(String paramString1, String paramString2, String paramString3, String paramString4)
  {
    this.title = paramString1;
    this.path = paramString2;
    this.description = paramString3;
    this.type = paramString4;
  }
}
