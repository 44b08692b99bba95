/*
 * Lookup table for custom view attributes read with obtainStyledAttributes. Each int[] lists the
 * R.attr ids for one view or theme, and each Name_attr int is the position of that attribute in
 * the array called Name, passed to TypedArray getters. Positions follow array order, not the
 * alphabetical order in which the constants appear: for example, PAEditTextStyle_hint is 7 because
 * R.attr.hint is the eighth entry of PAEditTextStyle. Reordering an array without renumbering its
 * constants makes views read the wrong attribute.
 */
package com.garnonia.zhifu.wallet.activity;

public final class ResourceIds {
    /**
     * These are compile-time constants, so code that uses them embeds the numbers and must be
     * rebuilt when they change.
     */
    public static final class Styleable {
        /**
         * A single-entry array, so its only attribute sits at position 0.
         */
        public static final int CustomTheme_gifMoviewViewStyle = 0;
        public static final int GifMoviewView_gif = 0;
        public static final int GifMoviewView_paused = 1;
        /**
         * PAEditTextStyle constants run from 0 to 23 across its 24-entry array; background at 13
         * matches R.attr.background as the fourteenth id.
         */
        public static final int PAEditTextStyle_background = 13;
        public static final int PAEditTextStyle_decimal = 18;
        public static final int PAEditTextStyle_decimalLength = 19;
        public static final int PAEditTextStyle_del_margin_right = 15;
        public static final int PAEditTextStyle_digits = 22;
        public static final int PAEditTextStyle_focusDrawable = 20;
        public static final int PAEditTextStyle_gravity = 14;
        public static final int PAEditTextStyle_hint = 7;
        public static final int PAEditTextStyle_hintTextColor = 8;
        public static final int PAEditTextStyle_inputMethod = 17;
        public static final int PAEditTextStyle_inputType = 23;
        public static final int PAEditTextStyle_isStartZero = 16;
        public static final int PAEditTextStyle_maxLength = 10;
        public static final int PAEditTextStyle_noFocusDrawable = 21;
        public static final int PAEditTextStyle_numeric = 9;
        public static final int PAEditTextStyle_paddingBottom = 4;
        public static final int PAEditTextStyle_paddingLeft = 2;
        public static final int PAEditTextStyle_paddingRight = 1;
        public static final int PAEditTextStyle_paddingTop = 3;
        public static final int PAEditTextStyle_password = 11;
        public static final int PAEditTextStyle_singleLine = 12;
        public static final int PAEditTextStyle_text = 0;
        public static final int PAEditTextStyle_textColor = 6;
        public static final int PAEditTextStyle_textSize = 5;
        public static final int PALineTextView_lineSpacing = 0;
        public static final int PullScrollView_head_tip = 2;
        public static final int PullScrollView_refresh_pull = 1;
        public static final int PullScrollView_show_refresh = 0;
        /**
         * SlidingMenu constants cover positions 0 to 13 of its 14 ids; fadeDegree at 11 is the
         * twelfth entry, after fadeEnabled at 10.
         */
        public static final int SlidingMenu_behindOffset = 3;
        public static final int SlidingMenu_behindScrollScale = 5;
        public static final int SlidingMenu_behindWidth = 4;
        public static final int SlidingMenu_fadeDegree = 11;
        public static final int SlidingMenu_fadeEnabled = 10;
        public static final int SlidingMenu_mode = 0;
        public static final int SlidingMenu_selectorDrawable = 13;
        public static final int SlidingMenu_selectorEnabled = 12;
        public static final int SlidingMenu_shadowDrawable = 8;
        public static final int SlidingMenu_shadowWidth = 9;
        public static final int SlidingMenu_touchModeAbove = 6;
        public static final int SlidingMenu_touchModeBehind = 7;
        public static final int SlidingMenu_viewAbove = 1;
        public static final int SlidingMenu_viewBehind = 2;
        public static final int[] CustomTheme = new int[]{R.attr.gifMoviewViewStyle};
        /**
         * Empty arrays declare no attributes, so obtainStyledAttributes with them yields a
         * TypedArray of length zero.
         */
        public static final int[] EditTextNoCoverByKeyboard = new int[0];
        public static final int[] GifMoviewView = new int[]{R.attr.gif, R.attr.paused};
        public static final int[] InterceptLinearLayout = new int[0];
        /**
         * Any insertion here shifts every later position, so the matching constants above must be
         * renumbered with it.
         */
        public static final int[] PAEditTextStyle = new int[]{R.attr.text, R.attr.paddingRight, R.attr.paddingLeft, R.attr.paddingTop, R.attr.paddingBottom, R.attr.textSize, R.attr.textColor, R.attr.hint, R.attr.hintTextColor, R.attr.numeric, R.attr.maxLength, R.attr.password, R.attr.singleLine, R.attr.background, R.attr.gravity, R.attr.del_margin_right, R.attr.isStartZero, R.attr.inputMethod, R.attr.decimal, R.attr.decimalLength, R.attr.focusDrawable, R.attr.noFocusDrawable, R.attr.digits, R.attr.inputType};
        public static final int[] PALineTextView = new int[]{R.attr.lineSpacing};
        public static final int[] PullScrollView = new int[]{R.attr.show_refresh, R.attr.refresh_pull, R.attr.head_tip};
        public static final int[] SlidingMenu = new int[]{R.attr.mode, R.attr.viewAbove, R.attr.viewBehind, R.attr.behindOffset, R.attr.behindWidth, R.attr.behindScrollScale, R.attr.touchModeAbove, R.attr.touchModeBehind, R.attr.shadowDrawable, R.attr.shadowWidth, R.attr.fadeEnabled, R.attr.fadeDegree, R.attr.selectorEnabled, R.attr.selectorDrawable};
    }
}
