/*
 * Robolectric tests that measure AspectRatioImageView around a 200x100 drawable, a 2:1 ratio. They
 * cover each fit mode, a cap set by a named ancestor, and a window with no such ancestor. Every
 * case builds a fresh view through measure(), with attributes made by Robolectric's attribute-set
 * builder.
 */
package com.E.L.I.lab.dev3939.andapps060;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * A single activity per test instance supplies the context for every view.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** A view with a 200x100 drawable, measured in the given specs; returns {width, height}. */
    private int[] measure(AttributeSet attrs, FrameLayout parent, int widthSpec, int heightSpec) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // With a null parent the view has no ancestors at all.
        if (parent != null) parent.addView(view);
        view.measure(widthSpec, heightSpec);
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    /**
     * The mode decides which side the view is made to take and which it may choose, up to the
     * given size.
     */
    private static int exactly(int size) { return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY); }
    private static int atMost(int size) { return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST); }

    private static AttributeSet fit(String mode) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.fit, mode).build();
    }

    @Test
    public void keepsTheDrawableRatioForEachFitMode() {
        // With the width fixed at 400, the 2:1 ratio gives a height of 200.
        int[] width = measure(fit("width"), null, exactly(400), atMost(1000));
        assertEquals(400, width[0]);
        assertEquals(200, width[1]);

        // With the height fixed at 300, the ratio gives a width of 600.
        int[] height = measure(fit("height"), null, atMost(1000), exactly(300));
        assertEquals(600, height[0]);
        assertEquals(300, height[1]);

        // Both sides are fixed at 400x300. Matching the height would need a 600 width, so the
        // expected size is 400 wide and 200 high.
        int[] both = measure(fit("width|height"), null, exactly(400), exactly(300));
        assertEquals(400, both[0]);
        assertEquals(200, both[1]);
    }

    @Test
    public void staysWithinTheRatioOfTheNamedAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // The ancestor's 800x600 layout size is what the width ratio is measured against.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(800, 600));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width|height")
                .addAttribute(R.attr.withinId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.25")
                .build();

        // Although the spec allows 1000, the expected width of 200 is 0.25 of the ancestor's 800,
        // and the height of 100 follows from the 2:1 ratio.
        int[] size = measure(attrs, parent, exactly(1000), exactly(1000));
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);

        AttributeSet widthOnly = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width")
                .addAttribute(R.attr.withinId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.25")
                .build();
        // The same cap is expected when only the width is fitted.
        int[] width = measure(widthOnly, parent, exactly(1000), atMost(1000));
        assertEquals(200, width[0]);
        assertEquals(100, width[1]);
    }

    @Test
    public void measuresInAWindowWithNoAncestorOfTheNamedId() {
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.withinId, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.25")
                .build());
        // The view itself is the content, so no ancestor carries the list id. Measuring must still
        // return the 400 width from the spec.
        activity.setContentView(view);
        view.measure(exactly(400), exactly(300));
        assertEquals(400, view.getMeasuredWidth());
    }
}
