/*
 * Sizes an image view so its box follows the aspect ratio of its drawable's intrinsic size. The
 * constructor reads the styled attributes once into final fields. onMeasure takes the size offered
 * by the measure specs, less padding, and may cap it by a scaled size of a named ancestor. It then
 * derives the height, the width or both from the drawable's ratio and passes exact specs to
 * ImageView's own measuring. With no drawable, no usable intrinsic size or no mode flag, measuring
 * falls through to ImageView unchanged.
 */
package com.mivorio.dev872461.app1019666;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final boolean fromWidth;
    private final boolean fromHeight;
    /**
     * Fractions of the named ancestor's width and height that the content may fill. Both default
     * to 1.0, and while both stay at 1.0 the ancestor lookup is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        // Passes a zero default style, so both inflation constructors share one attribute-reading
        // path.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Get the xml attributes for the view
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMode is a flag set: fromWidth (1) derives height from width, fromHeight (2) derives
        // width from height, and both together fit the whole drawable inside the space.
        fromWidth = ( a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1 ) == 1;
        fromHeight = ( a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2 ) == 2;
        // NO_ID means no ancestor is named, which skips the ancestor cap in onMeasure.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // The fields hold plain values copied out of the TypedArray, so it is not read after being
        // recycled here.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int padding_horizontal = getPaddingLeft() + getPaddingRight();
        int padding_vertical = getPaddingTop() + getPaddingBottom();

        // Content-box limits: the offered size minus padding. The ancestor cap below can only
        // lower them.
        double max_width = MeasureSpec.getSize(widthMeasureSpec) - padding_horizontal;
        double max_height = MeasureSpec.getSize(heightMeasureSpec) - padding_vertical;

        // If we have a defined parent and either the width or height scale is not 1, try to find and constrain to the parent size
        if( this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0) )
        {
            // getParent() may return a ViewParent that is not a View, such as the view root, so
            // each step checks before casting.
            View parent = this.getParent() instanceof View ? (View)this.getParent() : null;
            // Walks up the parent chain and stops at the first view with the matching id, or at
            // the first non-View parent, such as the view root.
            while( parent != null )
            {
                if( parent.getId() == this.parentId )
                {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if( params != null )
                    {
                        double parent_width;
                        double parent_height;

                        // A positive layout size in pixels is used when set. MATCH_PARENT and
                        // WRAP_CONTENT are negative constants, so those fall back to the measured
                        // size. Example: ancestor width 400, widthRatio 0.5, padding 20 gives 180.
                        if( params.width > 0 )
                            parent_width = params.width * this.widthRatio - padding_horizontal;
                        else
                            parent_width = parent.getMeasuredWidth() * this.widthRatio - padding_horizontal;

                        if( params.height > 0 )
                            parent_height = params.height * this.heightRatio - padding_vertical;
                        else
                            parent_height = parent.getMeasuredHeight() * this.heightRatio - padding_vertical;

                        // The ancestor only tightens a limit. A result of zero or less, or one
                        // larger than the spec-based limit, leaves that limit unchanged.
                        if( parent_width > 0 && max_width > parent_width )
                            max_width = parent_width;
                        if( parent_height > 0 && max_height > parent_height )
                            max_height = parent_height;
                    }
                    // The walk ends at the first matching id even when that view has no layout
                    // params.
                    break;
                }
                parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();
        if( drawable != null )
        {
            // If both width and height are required to match drawable then do so
            if( this.fromWidth && this.fromHeight )
            {
                double drawable_width = drawable.getIntrinsicWidth();
                double drawable_height = drawable.getIntrinsicHeight();

                // Drawables with no intrinsic size, such as colour drawables that report -1, fall
                // back to ImageView's normal measuring.
                if( drawable_width <= 0 || drawable_height <= 0 )
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                else
                {
                    // Uses the smaller of the two scale factors so the drawable fits both limits.
                    // Example: limits 300x300 and drawable 600x400 give min(0.5, 0.75) = 0.5, so
                    // content is 300x200 plus padding. Adding 0.5 before the int cast rounds to
                    // nearest.
                    double scale = Math.min( Math.abs(max_width / drawable_width), Math.abs(max_height / drawable_height) );
                    width = (int)(drawable_width * scale + 0.5) + padding_horizontal;
                    height = (int)(drawable_height * scale + 0.5) + padding_vertical;
                    // Both specs are EXACTLY, so the computed size is imposed on ImageView's
                    // measuring.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
            }
            else if( this.fromWidth )
            {
                double drawable_width = drawable.getIntrinsicWidth();
                double drawable_height = drawable.getIntrinsicHeight();

                if( drawable_width <= 0 )
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                else
                {
                    // Height follows the width limit and the drawable ratio, while the incoming
                    // width spec passes through unchanged. Example: max_width 300 and drawable
                    // 200x100 give 150 plus vertical padding.
                    height = (int)(max_width * drawable_height / drawable_width + 0.5) + padding_vertical;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
                }
            }
            else if( this.fromHeight )
            {
                double drawable_width = drawable.getIntrinsicWidth();
                double drawable_height = drawable.getIntrinsicHeight();

                if( drawable_height <= 0 )
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                else
                {
                    // Mirrors the width case: width follows the height limit. Example: max_height
                    // 200 and drawable 400x100 give 800 plus horizontal padding.
                    width = (int)(max_height * drawable_width / drawable_height + 0.5) + padding_horizontal;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
            }
            else
            {
                // Not constrained to drawable size
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
