package com.mivorio.prayer.of.the.muslims;

/**
 * The styled attributes of the app's own views, as declared in attrs.xml.
 */
class ViewStyles
{
    static class Styleable
    {
        // aspectMatch, heightRatio, targetViewId, widthRatio (indices 0 to 3)
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
