/*
 * An ImageView that sizes itself to keep its drawable's proportions, driven by flags and ratios
 * read once from XML attributes in the constructor. onMeasure takes each spec size minus padding
 * as a limit, may shrink those limits to a fraction of a chosen ancestor's size, and then either
 * derives one side from the other or scales the drawable to fit both sides. The result goes to
 * ImageView's own measuring as EXACTLY specs. With no drawable, a non-positive intrinsic size or
 * no mode flag set, the incoming specs pass through unchanged.
 */
package com.miritix.arielsheney;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean measureHeightFromWidth;
    private final boolean measureWidthFromHeight;
    /**
     * Resource id of the ancestor whose size can cap the limits; it is looked up again on every
     * measure pass.
     */
    private final int parentId;
    /**
     * Fractions of the ancestor's width and height; when both are 1.0 the ancestor walk is skipped
     * entirely.
     */
    private final double widthRatio;
    private final double heightRatio;

    /**
     * Used when inflating from XML; it delegates with no default style.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray must be recycled after all reads, as done at the end of this constructor.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMode is a flag set: height (1) derives height from width, width (2) derives width
        // from height, and both flags together fit the drawable inside both limits.
        this.measureHeightFromWidth = (ta.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        this.measureWidthFromHeight = (ta.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // NO_ID means no ancestor id, and the ancestor cap in onMeasure is then skipped.
        this.parentId = ta.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1, meaning the full ancestor size.
        this.widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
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
        double widthLimit = widthSize - paddingWidth;
        double heightLimit = heightSize - paddingHeight;

        // Limit the available size to a fraction of the ancestor view with the configured id
        if (this.parentId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            double selectedWidth = 0;
            // The walk ends at the root, whose parent is not a View.
            View parent = getParent() instanceof View ? (View) getParent() : null;

            while (parent != null) {
                // Only the nearest ancestor with the id is used: the break ends the walk whether
                // or not it has layout params.
                if (parent.getId() == this.parentId) {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();

                    if (params != null) {
                        // A positive layout width is a fixed pixel size and is preferred;
                        // MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
                        // measured width is used. Example: measured width 1000, widthRatio 0.5,
                        // padding 20 gives 480.
                        selectedWidth = (params.width > 0) ? params.width : parent.getMeasuredWidth();
                        selectedWidth = (selectedWidth * widthRatio) - paddingWidth;
                        double selectedHeight = (params.height > 0) ? (params.height * heightRatio) - paddingHeight : (parent.getMeasuredHeight() * heightRatio) - paddingHeight;

                        // The ancestor can only shrink a limit, never widen it, and a non-positive
                        // result, such as from an ancestor not yet measured, is ignored.
                        if ((selectedWidth > 0) && (widthLimit > selectedWidth)) {
                          widthLimit = selectedWidth;
                        }
                        
                        if ((selectedHeight > 0) && (heightLimit > selectedHeight)) {
                          heightLimit = selectedHeight;
                        }
                    }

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
                
                if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
                    // Scale the drawable to fit inside both limits
                    double scale = widthLimit / intrinsicWidth;
                    // A limit goes negative when padding exceeds the spec size, such as an
                    // UNSPECIFIED size of 0; abs keeps the scale non-negative.
                    scale = Math.abs(scale);
                    double heightScale = heightLimit / intrinsicHeight;
                    heightScale = Math.abs(heightScale);
                    // An unspecified side, as in a scrolling container, sets no limit: the other
                    // side decides.
                    if (heightMode == MeasureSpec.UNSPECIFIED) {
                        heightScale = scale;
                    } else if (widthMode == MeasureSpec.UNSPECIFIED) {
                        scale = heightScale;
                    }
                    // Example: drawable 200x100 with limits 400x100 gives scales 2 and 1; the
                    // smaller, 1, yields 200x100 plus padding.
                    scale = Math.min(scale, heightScale);
                    // Both specs are EXACTLY. Adding 0.5 rounds to nearest before the cast, and
                    // padding is added back because the limits exclude it.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * scale) + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * scale) + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
                }
            } else {
                if (this.measureHeightFromWidth) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    
                    if (intrinsicWidth > 0) {
                        double intrinsicHeight = drawable.getIntrinsicHeight();
                        // The derived height keeps the drawable's proportion at the width limit.
                        // Example: width limit 300 and drawable 600x400 give 200, plus padding;
                        // the width spec is passed on as received.
                        intrinsicHeight = (widthLimit * intrinsicHeight) / intrinsicWidth;
                        super.onMeasure(originalWidthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (intrinsicHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                    } else {
                        super.onMeasure(originalWidthMeasureSpec, originalHeightMeasureSpec);
                    }
                } else {
                    if (this.measureWidthFromHeight) {
                        double intrinsicHeight = drawable.getIntrinsicHeight();
                        
                        if (intrinsicHeight > 0) {
                            double intrinsicWidth = drawable.getIntrinsicWidth();
                            // Mirror of the height case: a height limit of 200 and drawable
                            // 600x400 give width 300, plus padding, and the height spec is passed
                            // on as received.
                            intrinsicWidth = (heightLimit * intrinsicWidth) / intrinsicHeight;
                            super.onMeasure(MeasureSpec.makeMeasureSpec((int) (intrinsicWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY), originalHeightMeasureSpec);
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
