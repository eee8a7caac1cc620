/*
 * Measures the artwork view inside the inflated main layout at given root sizes and compares it
 * with the drawable's intrinsic size. The width is 800 in both cases; the root height decides
 * whether the drawable's aspect sets the height or the 0.4 cap does, in which case the width
 * shrinks to match.
 */
package com.zenvifen.songs.PrincessShahrzad;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
  // the main layout fits the artwork to the width, and its height to 0.4 of the root's height
  private static AspectRatioImageView measureArtwork(int paramInt1, int paramInt2)
  {
    View localView = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.main, null);
    localView.setLayoutParams(new FrameLayout.LayoutParams(paramInt1, paramInt2));
    // Exact specs force the root to the given size, as a parent would.
    localView.measure(View.MeasureSpec.makeMeasureSpec(paramInt1, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(paramInt2, View.MeasureSpec.EXACTLY));
    return (AspectRatioImageView)localView.findViewById(R.id.artwork);
  }

  @Test
  public void heightFollowsTheDrawableAspect()
  {
    AspectRatioImageView localView = measureArtwork(800, 2000);
    int i = localView.getDrawable().getIntrinsicWidth();
    int j = localView.getDrawable().getIntrinsicHeight();
    assertEquals(800, localView.getMeasuredWidth());
    // A 400 by 200 drawable, for example, would give round(800 * 200 / 400) = 400.
    assertEquals(Math.round(800.0 * j / i), localView.getMeasuredHeight());
  }

  @Test
  public void ancestorLimitsTheHeightAndTheWidthFollows()
  {
    AspectRatioImageView localView = measureArtwork(800, 1000);
    int i = localView.getDrawable().getIntrinsicWidth();
    int j = localView.getDrawable().getIntrinsicHeight();
    // 0.4 of the 1000-pixel root is 400, so the height is capped and the width is scaled from it
    // by the drawable's aspect.
    assertEquals(400, localView.getMeasuredHeight());
    assertEquals(Math.round(400.0 * i / j), localView.getMeasuredWidth());
  }
}
