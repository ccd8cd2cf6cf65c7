package com.miritix.arielsheney;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes one or both dimensions from the drawable's intrinsic aspect ratio,
 * optionally capping the space to a fraction of a chosen ancestor.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean measureHeightFromWidth;
    private final boolean measureWidthFromHeight;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray ta = context.obtainStyledAttributes(attrs, ViewAttrs.styleable.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a bit set: bit 1 derives height from width, bit 2 derives width from
        // height, and both bits together fit the drawable inside both limits.
        this.measureHeightFromWidth = (ta.getInt(0, 0) & 1) == 1;
        this.measureWidthFromHeight = (ta.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor id, and the ancestor cap in onMeasure is then skipped.
        this.parentId = ta.getResourceId(2, -1);
        this.widthRatio = ta.getFloat(3, 1);
        this.heightRatio = ta.getFloat(1, 1);
        ta.recycle();
    }

    @Override
    protected void onMeasure(int originalWidthMeasureSpec, int originalHeightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(originalWidthMeasureSpec);
        int heightMode = MeasureSpec.getMode(originalHeightMeasureSpec);
        int widthSize = MeasureSpec.getSize(originalWidthMeasureSpec);
        int heightSize = MeasureSpec.getSize(originalHeightMeasureSpec);
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // The spec size minus padding is the limit in every mode; only the fit of both sides below
        // sets an unspecified side aside.
        double widthLimit = MeasureSpec.getSize(originalWidthMeasureSpec) - paddingWidth;
        double heightLimit = MeasureSpec.getSize(originalHeightMeasureSpec) - paddingHeight;

        // Limit the available size to a fraction of the ancestor view with the configured id
        if (this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            // The ancestor is only searched when a ratio differs from 1.0; with both ratios at 1.0
            // the id is ignored.
            double selected = 0;
            // The walk ends at the root, whose parent is not a View.
            View parent = getParent() instanceof View ? (View) getParent() : null;

            while (parent != null) {
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();

                    if (params != null) {
                        // A fixed layout width wins over the measured one. Negative values such as
                        // MATCH_PARENT fall back to the last measured size. Example: width 400,
                        // ratio 0.5, padding 20 gives 180.
                        selected = (params.width > 0) ? params.width : parent.getMeasuredWidth();
                        selected = (selected * widthRatio) - paddingWidth;
                        double selectedHeight = (params.height > 0) ? (params.height * heightRatio) - paddingHeight : (parent.getMeasuredHeight() * heightRatio) - paddingHeight;

                        // A cap only ever shrinks a limit; a zero or negative result, such as from
                        // an unmeasured ancestor, is ignored.
                        if ((selected > 0) && (widthLimit > selected)) {
                          widthLimit = selected;
                        }
                        
                        if ((selectedHeight > 0) && (heightLimit > selectedHeight)) {
                          heightLimit = selectedHeight;
                        }
                    }

                    // Only the nearest ancestor with the id is used, even when it has no layout
                    // params.
                    break;
                }
                
                parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();
        
        if (drawable != null) {
            if (this.measureHeightFromWidth && this.measureWidthFromHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                
                // A drawable without an intrinsic size reports -1 and falls back to normal
                // measuring.
                if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    // Scale the drawable to fit inside both limits
                    double multiplier = widthLimit / intrinsicWidth;
                    // abs keeps a negative limit, from padding larger than the spec size, from
                    // giving a negative size.
                    multiplier = Math.abs(multiplier);
                    double divisor = heightLimit / intrinsicHeight;
                    divisor = Math.abs(divisor);
                    // An unspecified side, as in a scrolling container, sets no limit: the other
                    // side decides.
                    if (heightMode == MeasureSpec.UNSPECIFIED) {
                        divisor = multiplier;
                    } else if (widthMode == MeasureSpec.UNSPECIFIED) {
                        multiplier = divisor;
                    }
                    // The smaller scale wins. Example: limits 300x200, drawable 100x50: min(3, 4)
                    // = 3 gives 300x150 plus padding.
                    multiplier = Math.min(multiplier, divisor);
                    // widthMode and heightMode now hold full EXACTLY specs. Adding 0.5 rounds to
                    // nearest before the cast, and padding is added back because the limits
                    // exclude it.
                    widthMode = MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * multiplier) + 0.5) + paddingWidth, MeasureSpec.EXACTLY);
                    heightMode = MeasureSpec.makeMeasureSpec((int)((intrinsicHeight * multiplier) + 0.5) + paddingHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMode, heightMode);
                } else {
                    super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
                }
            } else {
                if (this.measureHeightFromWidth) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    
                    if (intrinsicWidth > 0) {
                        double intrinsicHeight = drawable.getIntrinsicHeight();
                        // Example: width limit 300, drawable 200x100 gives height 150. The width
                        // spec passes through unchanged.
                        intrinsicHeight = (widthLimit * intrinsicHeight) / intrinsicWidth;
                        heightMode = MeasureSpec.makeMeasureSpec((int) (intrinsicHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY);
                        super.onMeasure(originalWidthMeasureSpec, heightMode);
                    } else {
                        super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
                    }
                } else {
                    if (this.measureWidthFromHeight) {
                        double intrinsicHeight = drawable.getIntrinsicHeight();
                        
                        if (intrinsicHeight > 0) {
                            double intrinsicWidth = drawable.getIntrinsicWidth();
                            // Mirrors the height case. Example: height limit 150, drawable 200x100
                            // gives width 300.
                            intrinsicWidth = (heightLimit * intrinsicWidth) / intrinsicHeight;
                            widthMode = MeasureSpec.makeMeasureSpec((int) (intrinsicWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY);
                            super.onMeasure(widthMode, originalHeightMeasureSpec);
                        } else {
                            super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
                        }
                    } else {
                        super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
                    }
                }
            }
        } else {
            super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
        }
    }
}
