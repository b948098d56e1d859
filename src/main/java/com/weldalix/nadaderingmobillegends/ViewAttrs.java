package com.weldalix.nadaderingmobillegends;

// The attributes of the app's own views.
final class ViewAttrs
{
    static final class Styleable
    {
        // adjust, heightRatio, parentView, widthRatio: indexes 0 to 3
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
