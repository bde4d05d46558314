package com.E.L.I.lab.dev3939.andapps060;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that scales itself to keep its drawable's aspect ratio, fitting the width, the
 * height or both. Optionally it also keeps itself within a ratio of the width and height of an
 * ancestor view with a given id.
 * <p> </p>
 * With neither fit flag set it works like a regular ImageView, except that it still constrains
 * itself relative to that ancestor view.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean mFitWidth;
    private final boolean mFitHeight;

    private final int mWithinId;

    private final double mWidthRatio;
    private final double mHeightRatio;


    @SuppressWarnings("unused")
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // fit mode flags: 1 = fit width, 2 = fit height
        int key = a.getInt(R.styleable.AspectRatioImageView_fit, 0);
        // Bit 0 of the fit attribute selects fit-width and bit 1 selects fit-height, so a value of
        // 3 sets both and the image fits inside the box.
        mFitWidth = (key & 1) == 1;
        mFitHeight = (key & 2) == 2;

        // -1 means no ancestor constraint, and onMeasure checks for that value before walking the
        // parents.
        mWithinId = a.getResourceId(R.styleable.AspectRatioImageView_withinId, -1);

        // A ratio of 1.0 on both axes turns the ancestor constraint off even when an id is given.
        mWidthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        mHeightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The TypedArray has to be recycled once every value has been read, and all fields are
        // final so they must be set before this call.
        a.recycle();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        //--- all scaled sizes now exclude this view's padding ---
        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();
        // These are the content box sizes, with this view's padding removed. The fit code works on
        // these and adds the padding back at the end.
        double newWidthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double newHeightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        double d;
        //---

        if (mWithinId != -1 && (mWidthRatio != 1.0 || mHeightRatio != 1.0)) {
            //--- make sure we aren't too big relative to our given ratios ---
            ViewParent parent = getParent();

            // This walks up the ancestors until one has the given id. If none matches, the sizes
            // keep the values taken from the measure specs.
            while (parent instanceof View) {
                if (((View)parent).getId() == mWithinId) {
                    ViewGroup.LayoutParams params = ((View)parent).getLayoutParams();
                    if (params != null) {
                        //--- first deal with width ---
                        if (params.width > 0) {
                            d = params.width;
                        } else {
                            d = ((View)parent).getMeasuredWidth();
                        }
                        // For example, a ratio of 0.5, an ancestor 800 wide and 20 of padding give
                        // a limit of 380 for the content width.
                        d = mWidthRatio * d - paddingWidth;
                        //--- subtract padding now so we don't have to later ---
                        if (d > 0.0 && newWidthSize > d) {
                            newWidthSize = d;
                        }

                        //--- next deal with height ---
                        if (params.height > 0) {
                            d = params.height;
                        } else {
                            d = ((View)parent).getMeasuredHeight();
                        }
                        d = mHeightRatio * d - paddingHeight;
                        //--- subtract padding now so we don't have to later ---
                        if (d > 0.0 && newHeightSize > d) {
                            newHeightSize = d;
                        }
                    }
                    // Only the nearest matching ancestor is used, even when its layout params are
                    // null.
                    break;
                }

                parent = parent.getParent();
            }
            //---
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (mFitWidth && mFitHeight) {
                //--- we want to keep the aspect ratio and make sure the image fits ---
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                // A drawable with no intrinsic size (-1) or zero size falls back to normal
                // ImageView measuring.
                if (drawableWidth > 0.0 && drawableHeight > 0.0) {
                    // The smaller scale factor keeps both sides inside the box. For example,
                    // 400x300 space and a 200x100 image give min(2, 3) = 2, so the result is
                    // 400x200 plus padding.
                    double scale = Math.min(Math.abs(newWidthSize/drawableWidth),
                            Math.abs(newHeightSize/drawableHeight));

                    //--- round and add padding back in ---
                    int newWidth = ((int)(drawableWidth * scale + 0.5)) + paddingWidth;
                    int newHeight = ((int)(drawableHeight * scale + 0.5)) + paddingHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (mFitWidth) {
                //--- we want to keep the aspect ratio and we want the width to be the known quantity ---
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0.0) {
                    //--- round and add padding back in ---
                    int newHeight = (int)(0.5 + newWidthSize * drawableHeight / drawableWidth) + paddingHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) Math.round(newWidthSize) + paddingWidth, widthMode),
                            MeasureSpec.makeMeasureSpec(newHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (mFitHeight) {
                //--- we want to keep the aspect ratio and we want the height to be the known quantity ---
                double drawableHeight = drawable.getIntrinsicHeight();
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableHeight > 0.0) {
                    //--- round and add padding back in ---
                    int newWidth = (int)(0.5 + newHeightSize * drawableWidth / drawableHeight) + paddingWidth;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) Math.round(newHeightSize) + paddingHeight, heightMode));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(MeasureSpec.makeMeasureSpec((int) Math.round(newWidthSize) + paddingWidth, widthMode),
                        MeasureSpec.makeMeasureSpec((int) Math.round(newHeightSize) + paddingHeight, heightMode));
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
