/*
 * Sizes an ImageView so its box follows the aspect ratio of its drawable. The constructor reads
 * flags and limits from layout attributes into final fields. onMeasure first caps the available
 * content size at a multiple of a chosen ancestor's size. It then derives the missing dimension
 * from the drawable's intrinsic size and passes exact specs to the ImageView measurement.
 */
package com.zenvifen.songs.PrincessShahrzad;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/*
* Sizes the image to the aspect ratio of its drawable, optionally limited by a
* multiple of the size of an ancestor view.
*/
public class AspectRatioImageView extends ImageView {

    private final boolean useImageWidth;
    private final boolean useImageHeight;
    /**
     * Stays -1 when no ancestor id is set in the layout, and onMeasure then skips the ancestor
     * limit.
     */
    private final int ratioViewId;
    /**
     * These multiply the ancestor's width and height; when both are 1.0 the ancestor search is
     * skipped even if an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Flag 0x01 of aspectFrom makes the height follow the measured width, and flag 0x02 makes
        // the width follow the height. A value of 3 sets both, and the drawable is then fitted
        // inside the available box.
        useImageWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectFrom, 0) & 0x01) == 0x01;
        useImageHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectFrom, 0) & 0x02) == 0x02;
        ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Only the spec sizes are read, never the modes, so an AT_MOST bound is treated as the
        // space to fill. Padding is removed here so the ratio math works on the content area, and
        // it is added back when the specs are rebuilt.
        double width = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double height = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            ViewParent parent = getParent();
            // Walks up through the parents and stops at the first ancestor whose id matches, or at
            // the top of the hierarchy.
            while (true) {
                // the top of the hierarchy is a ViewParent that is not a View
                if (!(parent instanceof View)) {
                    break;
                }
                View v = (View) parent;
                if (v.getId() == ratioViewId) {
                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive layout width is a fixed size and is preferred. MATCH_PARENT
                        // and WRAP_CONTENT are negative constants, so those (and 0) fall back to
                        // the ancestor's last measured width.
                        double ratioViewWidth = layoutParams.width > 0 ? layoutParams.width : v.getMeasuredWidth();
                        // For example, widthRatio 0.5, an ancestor width of 1000 and padding of 20
                        // give a limit of 480, so a content width of 700 shrinks to 480. A limit
                        // of zero or less is ignored.
                        double widthLimit = widthRatio * ratioViewWidth - horizontalPadding;
                        double heightLimit = layoutParams.height > 0 ?
                                (heightRatio * layoutParams.height) - verticalPadding :
                                heightRatio * v.getMeasuredHeight() - verticalPadding;
                        if (widthLimit > 0 && width > widthLimit) {
                            width = widthLimit;
                        }
                        if (heightLimit > 0 && height > heightLimit) {
                            height = heightLimit;
                        }
                    }
                    // The search ends at the matching ancestor even when it has no layout params,
                    // so an ancestor further up is never used.
                    break;
                }
                parent = v.getParent();
            }
        }

        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // With both flags set, the smaller scale fits the drawable inside the box. For
            // example, a 400x300 area and a 200x100 drawable give scales 2 and 3, so the result is
            // 400x200. Math.abs keeps the scale non-negative when padding exceeds the spec size.
            if (useImageWidth && useImageHeight) {
                double imgWidth = drawable.getIntrinsicWidth();
                double imgHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so those fall through to normal
                // ImageView measuring.
                if (imgWidth > 0 && imgHeight > 0) {
                    double dwscale = width / imgWidth;
                    double dhscale = height / imgHeight;
                    double scale = Math.min(Math.abs(dwscale), Math.abs(dhscale));
                    width = imgWidth * scale;
                    height = imgHeight * scale;
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(
                                        (int) (width + 0.5) + horizontalPadding,
                                        MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(
                                            (int) (height + 0.5) + verticalPadding,
                                            MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useImageWidth) {
                double imgWidth = drawable.getIntrinsicWidth();
                if (imgWidth > 0) {
                    double imgHeight = drawable.getIntrinsicHeight();
                    // The width spec is passed on unchanged. A content width of 300 and a 200x100
                    // drawable give a height of 150, plus vertical padding.
                    height = width * imgHeight / imgWidth;
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height + 0.5) + verticalPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (useImageHeight) {
                double imgHeight = drawable.getIntrinsicHeight();
                if (imgHeight > 0) {
                    double imgWidth = drawable.getIntrinsicWidth();
                    // The height spec is kept. A content height of 150 and a 200x100 drawable give
                    // a width of 300, plus horizontal padding.
                    width = height * imgWidth / imgHeight;
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width + 0.5) + horizontalPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }
}
