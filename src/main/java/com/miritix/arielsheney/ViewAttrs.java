package com.miritix.arielsheney;

/**
 * R-like holder of the attribute ids that AspectRatioImageView reads, in the order of its
 * declare-styleable (aspectMode, heightRatio, parentId, widthRatio).
 */
final class ViewAttrs {
    private ViewAttrs() {
    }

    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }
    }
}
