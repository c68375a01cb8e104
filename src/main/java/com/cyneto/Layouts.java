package com.cyneto;

/**
 * Layout ids that ShuffleCodeActivity inflates, taken from the R that aapt makes from res/.
 */
final class Layouts {
    static final int activity_shuffle_code = R.layout.activity_shuffle_code;
}
