package com.mivorio.dev872461.app1019666;

/**
 * Attribute arrays of the app's custom views, as read by their constructors.
 */
final class ViewAttrs
{
    /**
     * Styleable arrays, sorted by attribute id as obtainStyledAttributes needs.
     */
    public static final class styleable
    {
        /** Attributes of AspectRatioImageView: aspectMode, heightRatio, parentId, widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
