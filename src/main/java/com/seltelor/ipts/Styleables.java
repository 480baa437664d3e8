package com.seltelor.ipts;

/**
 * Attribute sets read with obtainStyledAttributes. The order of each array is the index the view
 * reads it by.
 */
public class Styleables {

    public static class MultiProgressStyleables {
        // MultiProgress reads index 0 as the progress colour and index 1 as the background colour.
        public static final int[] MultiProgress = {R.attr.progressColor, R.attr.backgroundColor};
    }
}
