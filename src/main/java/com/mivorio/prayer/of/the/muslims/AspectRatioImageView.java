package com.mivorio.prayer.of.the.muslims;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView} variant that sizes itself to match the aspect ratio of the
 * drawable set on it as its image content.
 *
 * <p>Flag 1 keeps the available width and derives the height from the drawable's aspect ratio,
 * flag 2 keeps the available height and derives the width, and both flags together scale the
 * drawable to fit inside the available space. Without a drawable or without matching,
 * <code>super.onMeasure()</code> is run instead.</p>
 *
 * <p>An optional target view id limits the available width and height to the size of that
 * ancestor view multiplied by a width ratio and a height ratio (both default to 1.0). The limit
 * is only applied when one of the ratios differs from 1.0.</p>
 */
public class AspectRatioImageView extends ImageView 
{
    private final boolean matchWidth;
    private final boolean matchHeight;
    private final int     targetViewId;
    private final double  widthRatio;
    private final double  heightRatio;
    
    public AspectRatioImageView(Context context, AttributeSet attrs) 
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0x01 selects width matching and bit 0x02 height matching, so a value of 3 sets
        // both.
        matchWidth       = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x01) == 0x01;
        matchHeight      = (a.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x02) == 0x02;
        // -1 means no target view, and the whole limit block in onMeasure is then skipped.
        targetViewId     = a.getResourceId(R.styleable.AspectRatioImageView_targetViewId, -1);
        this.widthRatio  = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Recycle only after every attribute has been read, because the TypedArray must not be
        // used afterwards.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Padding is taken off first so ratios apply to the content area, and it is added back
        // when the final size is built.
        int horizLimit = this.getPaddingLeft() + this.getPaddingRight();
        int vertLimit  = this.getPaddingTop() + this.getPaddingBottom();
        double innerWidth = MeasureSpec.getSize(widthMeasureSpec) - horizLimit;
        double innerHeight = MeasureSpec.getSize(heightMeasureSpec) - vertLimit;

        // Check if the width and height should be limited
        if ((targetViewId != -1) && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            View v = (View)this.getParent();
            while (v != null) 
            {
                if (v.getId() == targetViewId) 
                {
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) 
                    {
                        // A positive layout size is used as given, while MATCH_PARENT and
                        // WRAP_CONTENT (negative) fall back to the ancestor's measured size. For
                        // example, an ancestor width of 400 with ratio 0.5 and padding 20 gives
                        // 180.
                        double newWidth  = ((lp.width  > 0) ? lp.width  : v.getMeasuredWidth()) * widthRatio  - horizLimit;
                        double newHeight = ((lp.height > 0) ? lp.height : v.getMeasuredHeight()) * heightRatio - vertLimit;
                        // The limit can only shrink the inner size, never grow it, and a
                        // non-positive result is ignored.
                        if ((newWidth  > 0) && (innerWidth  > newWidth)) innerWidth  = newWidth;
                        if ((newHeight > 0) && (innerHeight > newHeight)) innerHeight = newHeight;
                    }
                    // Only the nearest ancestor with the target id is used.
                    break;
                }
                v = (View)v.getParent();
            }
        }

        Drawable d = this.getDrawable();

        if (d != null) 
        {
            if (matchWidth && matchHeight) 
            {
                // Scale the drawable so that it fits inside both the width and the height.
                double dwidth = d.getIntrinsicWidth();
                double dheight = d.getIntrinsicHeight();

                // Try to avoid risking a divide by zero.
                if (dwidth > 0 && dheight > 0) 
                {
                    // The smaller scale keeps the whole image inside the available space
                    double scale;
                    // innerWidth or innerHeight turns negative when padding exceeds the spec size,
                    // and abs keeps the scale positive. Inner 300x200 with a 100x50 drawable gives
                    // scales 3 and 4, so 3 is used and the content is 300x150.
                    scale = Math.min(Math.abs(innerWidth / dwidth), Math.abs(innerHeight / dheight));
                    int newWidth = (int)(scale * dwidth + 0.5) + horizLimit;
                    int newHeight = (int)(scale * dheight + 0.5) + vertLimit;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                } 
                else 
                {
                    // Image has no intrinsic size -- just allow View to make it whatever it can.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } 
            else if (matchWidth) 
            {
                // Size to fit width, and scale height to maintain aspect ratio.
                double dwidth  = d.getIntrinsicWidth();
                if (dwidth > 0) 
                {
                    // Inner width 300 with a 100x50 drawable gives 150; the width spec is passed
                    // through unchanged.
                    double newHeight = innerWidth * d.getIntrinsicHeight() / dwidth;
                    newHeight += 0.5; // Round to nearest integer.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) newHeight + vertLimit, MeasureSpec.EXACTLY));
                } 
                else 
                {
                    // Image has no intrinsic size -- just allow View to make it whatever it can.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } 
            else if (matchHeight) 
            {
                // Size to fit height, and scale width to maintain aspect ratio.
                double dheight = d.getIntrinsicHeight();
                if (dheight > 0) 
                {
                    // Inner height 200 with a 100x50 drawable gives 400; the height spec is passed
                    // through unchanged.
                    double newWidth = innerHeight * d.getIntrinsicWidth() / dheight;
                    newWidth += 0.5; // Round to nearest integer.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) newWidth + horizLimit, MeasureSpec.EXACTLY), heightMeasureSpec);
                } 
                else 
                {
                    // Image has no intrinsic size -- just allow View to make it whatever it can.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } 
            else 
            {
                // Measure as before, since no matching is required to be done.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } 
        else 
        {
            // Without a drawable there is no ratio to keep.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
