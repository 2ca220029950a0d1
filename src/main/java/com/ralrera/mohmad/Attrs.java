package com.ralrera.mohmad;

/**
 * The app's styleable attribute arrays, as declared in res/values/attrs.xml.
 */
final class Attrs {
    static final class Styleable {
        /** Index 0 is the slide duration in milliseconds. */
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
