/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, optionally capped by a fraction
 * of a chosen ancestor's size. The constructor reads the adjust flags, the ancestor id and the two
 * ratios from XML attributes once. onMeasure then shrinks the available space to the ancestor cap
 * and derives the width, the height or both from the drawable's proportions. It passes exact specs
 * to ImageView, and falls back to ImageView's own measuring when there is no drawable, no usable
 * intrinsic size or no adjust flag.
 */
package com.weldalix.nadaderingmobillegends;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeight;
    private final boolean adjustWidth;

    /**
     * -1 means no ancestor cap. It is also the getResourceId default, so omitting
     * aspect_parentView disables the cap.
     */
    private final int    parentViewId;

    /**
     * widthRatio and heightRatio are fractions of the ancestor's size and both default to 1; when
     * both are 1 the ancestor lookup is skipped entirely.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspect_adjust is a bit set: 0x01 turns on adjustWidth and 0x02 turns on adjustHeight, so
        // a value of 3 sets both.
        this.adjustWidth   = (typedArray.getInt(R.styleable.AspectRatioImageView_aspect_adjust, 0)
                                              & 0x01) == 0x01;
        this.adjustHeight  = (typedArray.getInt(R.styleable.AspectRatioImageView_aspect_adjust, 0)
                                              & 0x02) == 0x02;
        this.parentViewId  = typedArray.getResourceId(R.styleable.AspectRatioImageView_aspect_parentView, -1);
        this.widthRatio    = typedArray.getFloat(R.styleable.AspectRatioImageView_aspect_widthRatio, 1);
        this.heightRatio   = typedArray.getFloat(R.styleable.AspectRatioImageView_aspect_heightRatio, 1);

        // The TypedArray must be recycled after use, so every attribute is read into a final field
        // before this call.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Account for padding if caller has set it.
        int wPadding = this.getPaddingLeft() + this.getPaddingRight();
        int hPadding = this.getPaddingTop()  + this.getPaddingBottom();

        // The spec mode is ignored and only its size is used, so an UNSPECIFIED spec of size 0
        // leaves a zero or negative available size once padding is taken off.
        double wAvailable = MeasureSpec.getSize(widthMeasureSpec)  - wPadding;
        double hAvailable = MeasureSpec.getSize(heightMeasureSpec) - hPadding;

        if ((this.parentViewId != -1) &&
            ((this.widthRatio  != 1 ||
              this.heightRatio != 1))) {
            View parentView = null;

            // Try to find the View bearing the parent container ID specified by caller in the xml.
            ViewParent parentCandidate = this.getParent();

            // Walks up the ancestors until one has the wanted id. A match sets parentCandidate to
            // null to end the loop, and a miss clears parentView. The loop also stops at the first
            // parent that is not a View, so a null parentView afterwards means no match.
            while (parentCandidate instanceof View) {
                parentView      = (View) parentCandidate;
                parentCandidate = null;

                if (parentView.getId() != this.parentViewId) {
                    parentCandidate = parentView.getParent();
                    parentView      = null;
                }
            }

            if (parentView != null) {
                ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();

                if (layoutParams != null) {
                    double w;
                    double h;

                    // A fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are not positive, so
                    // the ancestor's measured size is used instead, which is 0 if it has not been
                    // measured yet.
                    if (layoutParams.width > 0) {
                        w = layoutParams.width;
                    } else {
                        w = parentView.getMeasuredWidth();
                    }

                    if (layoutParams.height > 0) {
                        h = layoutParams.height;
                    } else {
                        h = parentView.getMeasuredHeight();
                    }

                    // Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
                    // horizontal padding gives constW 480, so a wAvailable of 700 is lowered to
                    // 480.
                    w *= this.widthRatio;
                    h *= this.heightRatio;

                    double constW = w - wPadding;
                    double constH = h - hPadding;

                    // The cap only shrinks the available space and never enlarges it, and a
                    // non-positive cap is ignored.
                    if (constW > 0 && wAvailable > constW) {
                        wAvailable = constW;
                    }

                    if (constH > 0 && hAvailable > constH) {
                        hAvailable = constH;
                    }
                }
            }
        }

        Drawable d = this.getDrawable();

        if (d != null) {
            // With both flags set, one uniform scale keeps the image inside both limits. Example:
            // a 200x100 drawable with 480x300 available gives min(2.4, 3) = 2.4, so 480x240 plus
            // padding.
            if (this.adjustWidth && this.adjustHeight) {
                double iW = d.getIntrinsicWidth();
                double iH = d.getIntrinsicHeight();

                if (iW > 0 && iH > 0) {
                    int w;
                    int h;

                    // Math.abs keeps the scale positive when padding exceeds the spec size and the
                    // available size is negative.
                    double scaleFactor = Math.min(Math.abs(wAvailable / iW),
                                                  Math.abs(hAvailable / iH));

                    w = (int) (iW * scaleFactor + 0.5) + wPadding; // Round to the nearest integer.
                    h = (int) (iH * scaleFactor + 0.5) + hPadding; // Round to the nearest integer.

                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (this.adjustWidth) {
                double w;
                double h;

                double iW = d.getIntrinsicWidth();
                double iH = d.getIntrinsicHeight();

                // Only the height is derived: wAvailable 300 with a 200x100 drawable gives 150
                // plus padding. The width keeps the caller's original spec, so the ancestor cap on
                // width reaches this view only through the derived height.
                if (iW > 0) {
                    w = wAvailable;
                    h = (w * iH / iW);

                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (h + 0.5) + hPadding, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (this.adjustHeight) {
                double w;
                double h;

                double iW = d.getIntrinsicWidth();
                double iH = d.getIntrinsicHeight();

                // Mirrors the width case: the height comes from hAvailable, and the width is
                // derived as h times iW over iH.
                if (iH > 0) {
                    h = hAvailable;
                    w = (h * iW / iH);

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (w + 0.5) + wPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
            }
        }

        // Reached without a drawable, without an adjust flag, or when the needed intrinsic
        // dimension is not positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
