/*
 * Holds a track's four fields. They are set once in the constructor and read by the list, the
 * lookup and the info dialog.
 */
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

  AudioItem(String paramTitle, String paramPath, String paramDescription, String paramType)
  {
    this.title = paramTitle;
    this.path = paramPath;
    this.description = paramDescription;
    this.type = paramType;
  }
}
