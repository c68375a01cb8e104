package com.cyneto;

/**
 * View ids that ShuffleCodeActivity looks up, taken from the R that aapt makes from res/.
 */
final class Ids {
    static final int lay_main = R.id.lay_main;
    static final int lay_prevention = R.id.lay_prevention;
    static final int pgb_loading = R.id.pgb_loading;
    static final int lbl_unique_code = R.id.lbl_unique_code;
    static final int lbl_current_version = R.id.lbl_current_version;
    static final int lbl_photo_upload_top_title = R.id.lbl_photo_upload_top_title;
    static final int lbl_instruction_below = R.id.lbl_instruction_below;
    static final int lay_shape_top_right = R.id.lay_shape_top_right;
    static final int lay_shape_top_left = R.id.lay_shape_top_left;
    static final int lay_shape_bottom_left = R.id.lay_shape_bottom_left;
}
