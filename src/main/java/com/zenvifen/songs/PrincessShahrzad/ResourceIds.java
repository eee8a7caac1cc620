package com.zenvifen.songs.PrincessShahrzad;

/**
 * The resource ids that the views read, under the names they use.
 */
final class ResourceIds
{
  static final class styleable
  {
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
  }
}
