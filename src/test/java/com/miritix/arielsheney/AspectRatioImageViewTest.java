/*
 * Measures an AspectRatioImageView holding a 200x100 drawable under an exact 300-pixel width and
 * checks which dimension follows the other for each aspectMode value. Every test builds a fresh
 * view from a Robolectric attribute set; only the last places it in an activity's content, so the
 * parentId lookup has ancestors to search.
 */
package com.miritix.arielsheney;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /** Measures a view showing a 200x100 drawable with the given mode in a 300x300 spec. */
    private static AspectRatioImageView measured(String mode) {
        // The height spec is exactly 300 like the width, so the spec alone favours neither
        // dimension.
        return measured(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode).build(),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), null);
    }

    /** The same in a width spec of exactly 300 and the given height spec, in the window's content if one is given. */
    private static AspectRatioImageView measured(AttributeSet attrs, int heightSpec, Activity window) {
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        // A 2:1 drawable: a width of 300 makes the height 150, a height of 300 makes the width
        // 600.
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        if (window != null) {
            window.setContentView(view);
        }
        // The content view is set before measuring so the view already has its parent chain.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), heightSpec);
        return view;
    }

    @Test
    public void heightFollowsWidth() {
        AspectRatioImageView view = measured("height");
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void widthFollowsHeight() {
        AspectRatioImageView view = measured("width");
        // Width follows height: 300 tall at 2:1 gives 600, larger than the exact 300 width spec.
        assertEquals(600, view.getMeasuredWidth());
        assertEquals(300, view.getMeasuredHeight());
    }

    @Test
    public void bothFitInsideTheLimits() {
        AspectRatioImageView view = measured("height|width");
        // Both modes together expect 300x150, which fits the 300x300 limits, rather than 600x300,
        // which would not.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void bothFitTheWidthWhenTheHeightIsUnspecified() {
        // With an unspecified height only the width limits the view, so the height follows it to
        // 150.
        AspectRatioImageView view = measured(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "height|width").build(),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), null);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatNoAncestorCarriesLeavesTheLimits() {
        AspectRatioImageView view = measured(Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "height")
                .addAttribute(R.attr.parentId, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build(),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), Robolectric.buildActivity(Activity.class).setup().get());
        // The 0.5 widthRatio changes nothing when no ancestor carries the recycler id, so the size
        // stays 300x150.
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
