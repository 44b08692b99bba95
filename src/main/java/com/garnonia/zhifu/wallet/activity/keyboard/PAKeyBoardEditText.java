/*
 * Replaces the system soft keyboard of an EditText with a PayKeyboard popup and checks the typed
 * text against password rules. setInputMethod builds the popup, either as a single digit pad or as
 * a flipper of letter, digit and symbol pages, and feeds its key presses back through
 * dispatchKeyEvent. Focus changes and clicks show the popup and then, after a delay, scroll the
 * root view's first child so the field stays above it; the back key, the sure key, loss of focus
 * and hideKeyBoard dismiss it and undo that scroll. onTextChanged trims the text to maxLength,
 * runs validate, swaps the background and reports the resulting error bit mask to a
 * TextChangedListener. Call setInputMethod with a value other than -1 before the field is focused
 * or clicked, since the popup only exists after that call.
 */
package com.garnonia.zhifu.wallet.activity.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.garnonia.zhifu.wallet.activity.db.R;
import com.garnonia.zhifu.wallet.activity.db.sqlite3sec;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Acts as its own focus, click and text listener; init registers the first two on itself.
 */
public class PAKeyBoardEditText extends EditText implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener {
    private PayKeyboard keyBoardPopup;
    private Drawable clearDrawable;// 清空按钮

    private OnBtnShowStateListener onBtnShowStateListener;// 键盘确定按钮状态改变监听
    private OnEditFocusListener onEditFocusListener;// 焦点改变监听
    private OnEditOnClickListener onEditOnClickListener;// edit点击监听
    private InputMethodManager inputMethodManager;
    private int screenHeight;
    private LayoutInflater inflater;
    private ViewFlipper keyBoardFlipper;
    private OnHideKeyBoardListener onHideKeyBoardListener;// 设置键盘隐藏监听
    private OnBtnSureClickListener onBtnSureClickListener;// 键盘确定按钮点击监听
    private Context context;
    /**
     * A value of 0 means unset; onTextChanged only swaps backgrounds when both resources are
     * nonzero.
     */
    private int validBackgroundRes = 0;
    private int invalidBackgroundRes = 0;

    /**
     * Set once adjustScrollForKeyBoard has scrolled the content, and checked before each
     * resetScroll.
     */
    private boolean keyBoardScrolled = false;
    /**
     * -1 shows no popup and lets onClick switch to plain text input; 0 and 1 disable or enable the
     * popup's point button; 2 builds the letter, digit and symbol flipper.
     */
    private int inputMethod = -1;// 输入法，默认没有
    /**
     * One bit per rule, and the same bits are reported in errorMask: 0x1 min length, 0x2 max
     * length, 0x4 type count, 0x8 repeat, 0x10 digit repeat, 0x20 digit pair, 0x40 digit triple,
     * 0x80 checkSymbolSequence, 0x100 digit sequence, 0x200 date, 0x400 forbidden words. init sets
     * 0x7FF, enabling all eleven.
     */
    public long enabledRules;
    public long minLength;
    public long maxLength;
    /**
     * Counted over digits, lower case, upper case (only when upperCaseAsType is true) and symbols;
     * validate skips this rule when the value is below 2.
     */
    public long minCharTypes;
    public boolean upperCaseAsType;
    /**
     * A value of 0 makes validate skip the per-suffix check and flag only text made of one
     * repeated character.
     */
    public long repeatCount;
    public boolean repeatConsecutive;
    public long charRepeatCount;
    public boolean charRepeatConsecutive;
    public long pairRepeatCount;
    public boolean pairRepeatConsecutive;
    public long tripleRepeatCount;
    public boolean tripleRepeatConsecutive;
    /**
     * A value of 0 makes validate skip the per-suffix check and test the whole text as one
     * sequence instead.
     */
    public long symbolSequenceLength;
    public long digitSequenceLength;
    /**
     * The date rule runs only when year, month and day are all nonzero, and init sets all three to
     * 0.
     */
    public long yearValue;
    public long monthValue;
    public long dayValue;
    /**
     * matchDelimiter returns an index into this array, and the date rule needs the same index
     * after the year and after the month.
     */
    public char[] dateDelimiters;
    /**
     * validate runs the date rule only when bits 0x100, 0x2 and 0x4 are set and 0x8 through 0x80
     * are clear; the default 0x106 meets this.
     */
    public long dateRuleMask;
    /**
     * These three arrays run in parallel, entry by entry; validate skips the forbidden-word rule
     * unless all three are non-null and of equal length.
     */
    public String[] forbiddenWords;
    public int[] forbiddenMinLengths;
    public boolean[] forbiddenWholeWord;
    /**
     * Bits 1 digit, 2 lower case, 4 upper case, 8 symbol; validate clears and rebuilds it on each
     * call.
     */
    private long charTypeMask = 0;
    private long errorMask = 0;
    /**
     * Indexed in the same order as charTypeMask bits: digit, lower, upper, symbol.
     */
    private int[] charTypeCounts = new int[4];
    
    public PAKeyBoardEditText(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public PAKeyBoardEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public PAKeyBoardEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        init();
    }

    /**
     * Runs from every constructor after the context is stored, which it needs for the system
     * services and the resources.
     */
    private void init() {
        yearValue = 0;
        monthValue = 0;
        dayValue = 0;
        // Keeps the system keyboard from opening when the field gains focus, so only the popup
        // takes input.
        disableSoftInputOnFocus(PAKeyBoardEditText.this);
        Selection.selectAll(getText());

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Cached once and later used to work out how far the popup covers the field.
        screenHeight = windowManager.getDefaultDisplay().getHeight();
        inflater = LayoutInflater.from(context);
        this.setOnFocusChangeListener(this);
        this.setOnClickListener(this);
        // Default rules: 8 to 20 characters, at least 2 character types, and all rule bits on.
        this.enabledRules = 0x7FF;
        this.minLength = 8;
        this.maxLength = 20;
        this.minCharTypes = 2;
        this.upperCaseAsType = true;
        this.repeatCount = 6;
        this.repeatConsecutive = true;
        this.charRepeatCount = 6;
        this.charRepeatConsecutive = true;
        this.pairRepeatCount = 3;
        this.pairRepeatConsecutive = true;
        this.tripleRepeatCount = 2;
        this.tripleRepeatConsecutive = true;
        this.symbolSequenceLength = 6;
        this.digitSequenceLength = 6;
        this.yearValue = 0;
        this.monthValue = 0;
        this.dayValue = 0;
        this.dateDelimiters = new char[2];
        this.dateDelimiters[0] = '/';
        this.dateDelimiters[1] = '-';
        this.dateRuleMask = 0x106;
        this.forbiddenWords = null;
        this.forbiddenMinLengths = null;
        this.forbiddenWholeWord = null;
        setLongClickable(false);
        clearDrawable = this.getResources().getDrawable(R.drawable.edittext_clear);
      //设置输入框的有效区域     
         int rightSpacing = this.getPaddingRight();
         // With no right padding set, a default dimension is applied to the right edge only; the
         // other paddings are kept.
         if (rightSpacing <= 0) {            
            rightSpacing=context.getResources().getDimensionPixelSize(R.dimen.default_pakeyboard_padding);  
            this.setPadding(this.getPaddingLeft(), this.getPaddingTop(),
             rightSpacing,this.getPaddingBottom());
         }
    }

    private boolean passwordMode = true;
    /**
     * Hides the text with dots when true and shows it plainly when false, then puts the cursor
     * back at the end.
     */
    public void setPassword(boolean isPassword) {
        passwordMode = isPassword;
        if (isPassword) {
             this.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
             this.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }
        setSelection(this.length());
    }

    /**
     * Builds a new popup on each call and wires its key, sure and switch callbacks to this field.
     */
    public void setInputMethod(int inputMethod) {
        this.inputMethod = inputMethod;
        View digitKeyBoardView = inflater.inflate(R.layout.keyboard_digit, null);
        // Child order is fixed: letters 0, digits 1, symbols 2; the digit page swaps its last row
        // for the variant used inside the flipper.
        if (inputMethod == 2) {
            keyBoardFlipper = new ViewFlipper(context);
            keyBoardFlipper.addView(inflater.inflate(R.layout.keyboard_letter, null), 0);// 顺序：字母、数字、符号
            digitKeyBoardView.findViewById(R.id.relative_last_line).setVisibility(View.GONE);
            digitKeyBoardView.findViewById(R.id.linear_last_line).setVisibility(View.VISIBLE);
            keyBoardFlipper.addView(digitKeyBoardView, 1);
            View charView = inflater.inflate(R.layout.keyboard_sign, null);
            keyBoardFlipper.addView(charView, 2);
            keyBoardPopup = new PayKeyboard(keyBoardFlipper, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 2, context);
        } else {
            keyBoardPopup = new PayKeyboard(digitKeyBoardView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, -1, context);
        }
        keyBoardPopup.setOnKeyDownListener(new PayKeyboard.OnKeyDownListener() {
            private boolean shifted;

            // Forwards each popup key to this field through dispatchKeyEvent, so the EditText
            // inserts or deletes text as if from hardware keys.
            @Override
            public void onKeyDown(KeyEvent event) {
                // The keyboard sends shifted keys between SHIFT_LEFT down and up: the key gets the
                // shift meta state here.
                if (event.getKeyCode() == KeyEvent.KEYCODE_SHIFT_LEFT) {
                    // SHIFT_LEFT down turns the flag on and its up turns it off; keys in between
                    // are rebuilt with the shift meta state so letters come out upper case.
                    shifted = event.getAction() == KeyEvent.ACTION_DOWN;
                } else if (shifted) {
                    event = new KeyEvent(event.getDownTime(), event.getEventTime(), event.getAction(),
                            event.getKeyCode(), event.getRepeatCount(), KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON);
                }
                // An unknown-key down event is dispatched ahead of every key.
                KeyEvent emptyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN);
                dispatchKeyEvent(emptyEvent);
                dispatchKeyEvent(event);
            }
        });
        // The sure key notifies the listener first and then dismisses the popup and undoes any
        // scroll.
        keyBoardPopup.setOnKeySureListener(new PayKeyboard.OnKeySureListener() {
            @Override
            public void onKeySure() {
                if (onBtnSureClickListener != null) {
                    onBtnSureClickListener.onSureClick();
                }
                hideKeyBoard();
            }
        });
        keyBoardPopup.setOnSwitchKeyBoardListener(new PayKeyboard.OnSwitchKeyBoardListener() {
            @Override
            public void onSwitchKeyBoard(int keyBoardType) {
                if (keyBoardType == 1) {
                    keyBoardPopup.setKeyBoardType(1);
                    keyBoardFlipper.setDisplayedChild(1);
                } else if (keyBoardType == 2) {
                    keyBoardPopup.setKeyBoardType(2);
                    keyBoardFlipper.setDisplayedChild(0);
                } else if (keyBoardType == 3) {
                    keyBoardPopup.setKeyBoardType(3);
                    keyBoardFlipper.setDisplayedChild(2);
                }
            }
        });
        keyBoardPopup.setAnimationStyle(android.R.style.Animation_InputMethod);

        keyBoardPopup.setEditText(this);
    }

    public int getInputMethod() {
        return this.inputMethod;
    }

    /**
     * Above API 10 it looks up setShowSoftInputOnFocus by reflection, then
     * setSoftInputShowOnFocus. getMethod throws when neither exists, so the outer catch sets
     * TYPE_NULL, moves the cursor to the end and redraws. Older APIs set TYPE_NULL directly.
     */
    private void disableSoftInputOnFocus(EditText v) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            try {
                Class<EditText> cls = EditText.class;
                Method method = null;
                try {
                    method = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
                } catch (Exception e) {}
                if (method == null) {
                    method = cls.getMethod("setSoftInputShowOnFocus", boolean.class);
                }
                if (method != null) {
                    method.setAccessible(true);
                    method.invoke(v, false);
                } else {
                    v.setInputType(InputType.TYPE_NULL);
                }
            } catch (Exception e) {
                v.setInputType(InputType.TYPE_NULL);
                e.printStackTrace();
                setSelection(length());
                invalidate();
            }
        } else {
            v.setInputType(InputType.TYPE_NULL);
        }
    }

    public int getPassLength() {
        return this.length();
    }
    
    private boolean isDigit(char c) {
        return (c >= '0' && c <= '9');
    }

    /**
     * Covers every printable ASCII character from '!' to '~' that is not a digit or letter; space
     * is not a symbol.
     */
    private boolean isSymbol(char c) {
        return (c >= '!' && c <= '/') || (c >= ':' && c <= '@') || (c >= '[' && c <= '`') || (c >= '{' && c <= '~');
    }

    private int digitValue(char c) {
        return c - '0';
    }

    /**
     * Gets one suffix of the text at a time from validate. In consecutive mode it counts the run
     * of text[0] at the start; otherwise it counts every occurrence of text[0]. With repeatCount
     * 6, "aaaaaa1" gives a run of 6, and "a1a2a3a4a5a" has 6 a's when runs are not required.
     */
    private boolean checkRepeat(char[] text, int len) {
        long rptcount = 1;
        if ((enabledRules & 0x00000008) != 0 && len >= repeatCount) {
            if (repeatConsecutive) {
                for (int i = 1; rptcount < repeatCount && i < len; ++i) {
                    if (text[i] != text[0]) {
                        break;
                    }
                    ++rptcount;
                }
            } else {
                for (int i = 1; i < len && rptcount < repeatCount; ++i) {
                    if (text[i] == text[0]) {
                        ++rptcount;
                    }
                }
            }
            if (rptcount >= repeatCount) {
                return true;
            }
        }
        return false;
    }

    private boolean checkCharRepeat(char[] text, int len) {
        long rptcount = 1;
        // Same counting as checkRepeat, but only for suffixes that start with a digit, so "111111"
        // is flagged under 0x10 while "aaaaaa" is not.
        if ((enabledRules & 0x00000010) != 0 && len >= charRepeatCount && isDigit(text[0])) {
            if (charRepeatConsecutive) {
                for (int i = 1; rptcount < charRepeatCount && i < len; ++i) {
                    if (text[i] != text[0]) {
                        break;
                    }
                    ++rptcount;
                }
            } else {
                for (int i = 1; i < len && rptcount < charRepeatCount; ++i) {
                    if (text[i] == text[0]) {
                        ++rptcount;
                    }
                }
            }
            if (rptcount >= charRepeatCount) {
                return true;
            }
        }
        return false;
    }

    private boolean checkPairRepeat(char[] text, int len) {
        long rptcount = 1;
        // Compares two-digit blocks at offsets 2i, 2i+1 with the first pair. With pairRepeatCount
        // 3, "121212" matches at offsets 2 and 4, so rptcount reaches 3.
        if ((enabledRules & 0x00000020) != 0 && len >= pairRepeatCount * 2 && isDigit(text[0]) && isDigit((text[1]))) {
            if (pairRepeatConsecutive) {
                for (int i = 1; rptcount < pairRepeatCount && i * 2 + 1 < len; ++i) {
                    if (text[i * 2 + 0] != text[0] || text[i * 2 + 1] != text[1]) {
                        break;
                    }
                    ++rptcount;
                }
            } else {
                // Steps by 2, so only pairs aligned to even offsets in the suffix are counted; the
                // odd-offset "12" in "x12" is not.
                for (int i = 2; i + 1 < len && rptcount < pairRepeatCount; i += 2) {
                    if (text[i] == text[0] && text[i + 1] == text[1]) {
                        ++rptcount;
                    }
                }
            }
            if (rptcount >= pairRepeatCount) {
                return true;
            }
        }
        return false;
    }

    private boolean checkTripleRepeat(char[] text, int len) {
        long rptcount = 1;
        // Same as the pair check with three-digit blocks; with tripleRepeatCount 2, "123123" is
        // flagged.
        if ((enabledRules & 0x00000040) != 0 && len >= tripleRepeatCount * 3 && isDigit(text[0]) && isDigit((text[1])) && isDigit(text[2])) {
            if (tripleRepeatConsecutive) {
                for (int i = 1; rptcount < tripleRepeatCount && i * 3 + 2 < len; ++i) {
                    if (text[i * 3 + 0] != text[0] || text[i * 3 + 1] != text[1] || text[i * 3 + 2] != text[2]) {
                        break;
                    }
                    ++rptcount;
                }
            } else {
                for (int i = 3; i + 2 < len && rptcount < tripleRepeatCount; i += 3) {
                    if (text[i] == text[0] && text[i + 1] == text[1] && text[i + 2] == text[2]) {
                        ++rptcount;
                    }
                }
            }
            if (rptcount >= tripleRepeatCount) {
                return true;
            }
        }
        return false;
    }

    private boolean checkSymbolSequence(char[] text, int len) {
        int ruler;
        // Runs only when the suffix does not start with a symbol, and checks its first
        // symbolSequenceLength characters.
        if ((enabledRules & 0x00000080) != 0 && len >= symbolSequenceLength && !isSymbol(text[0]) && len >= 2) {
            // Picks descending order when text[0] is one more than text[1], otherwise ascending.
            // Trace "abcdef": 'a' is not 'b'+1, so ascending, and each step rises by 1, giving
            // true. With a first pair that steps neither way, the first loop pass fails.
            ruler = text[0] == text[1] + 1 ? 1 : -1;
            for (int i = 1; i < symbolSequenceLength; ++i) {
                if (ruler == 1 && text[i - 1] != text[i] + 1) {
                    return false;
                }
                if (ruler == -1 && text[i - 1] != text[i] - 1) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean checkDigitSequence(char[] text, int len) {
        int ruler;
        // Same stepping test as checkSymbolSequence, for suffixes that start with a digit;
        // "123456" and "654321" both match with length 6. Only the first character has to be a
        // digit; the rest are compared by char code.
        if ((enabledRules & 0x00000100) != 0 && len >= digitSequenceLength && isDigit(text[0]) && len >= 2) {
            ruler = text[0] == text[1] + 1 ? 1 : -1;
            for (int i = 1; i < digitSequenceLength; ++i) {
                if (ruler == 1 && text[i - 1] != text[i] + 1) {
                    return false;
                }
                if (ruler == -1 && text[i - 1] != text[i] - 1) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns how many characters matched the year: 2 for the last two digits, 4 for the full
     * year, 0 for no match. The two-digit form is tried first, so for yearValue 1990 "90.." gives
     * 2, while "1990" fails on "19" and then gives 4.
     */
    private int matchYear(char[] text, int len) {
        int temp;
        if (len >= 2 && isDigit(text[0]) && isDigit(text[1])) {
            temp = digitValue(text[0]) * 10 + digitValue(text[1]);
            if (temp == yearValue % 100) {
                return 2;
            }
            if (len >= 4 && isDigit(text[2]) && isDigit(text[3])) {
                temp = digitValue(text[0]) * 1000 + digitValue(text[1]) * 100 + digitValue(text[2]) * 10 + digitValue(text[3]);
                if (temp == yearValue) {
                    return 4;
                }
            }
        }
        return 0;
    }

    /**
     * Returns 1 or 2 characters matched, or 0. One digit is tried first, so with monthValue 1 the
     * text "12" returns 1; with monthValue 12, '1' fails and "12" returns 2.
     */
    private int matchMonth(char[] text, int len) {
        int temp;
        if (len >= 1 && isDigit(text[0])) {
            temp = digitValue(text[0]);
            if (temp == monthValue) {
                return 1;
            }
            if (len >= 2 && isDigit(text[1])) {
                temp = digitValue(text[0]) * 10 + digitValue(text[1]);
                if (temp == monthValue) {
                    return 2;
                }
            }
        }
        return 0;
    }

    /**
     * Works like matchMonth against dayValue, one digit first and then two.
     */
    private int matchDay(char[] text, int len) {
        int temp;
        if (len >= 1 && isDigit(text[0])) {
            temp = digitValue(text[0]);
            if (temp == dayValue) {
                return 1;
            }
            if (len >= 2 && isDigit(text[1])) {
                temp = digitValue(text[0]) * 10 + digitValue(text[1]);
                if (temp == dayValue) {
                    return 2;
                }
            }
        }
        return 0;
    }

    /**
     * Returns the delimiter's index in dateDelimiters, or -1 when the text is empty, starts with a
     * digit or holds no listed delimiter.
     */
    private int matchDelimiter(char[] text, int len) {
        if (len >= 1 && !isDigit(text[0])) {
            for (int i = 0; i < dateDelimiters.length; ++i) {
                if (text[0] == dateDelimiters[i]) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Removes disallowed characters, then returns an int mask with one bit set for each broken
     * rule, using the enabledRules bit layout; 0 means the text passed.
     */
    public int validate() {
        CharSequence text = this.getText();
        int len = text.length();
        int i = 0;

        errorMask = 0;
        charTypeMask = 0;

        // i only advances for kept characters; after a removal the next character moves into slot
        // i and is checked in turn.
        for (i = 0; i < len;) {
            char c = text.charAt(i);

            if (isDigit(c)) {
                ++charTypeCounts[0];
                charTypeMask |= 1;
            } else if (c >= 'a' && c <= 'z') {
                ++charTypeCounts[1];
                charTypeMask |= 2;
            } else if (c >= 'A' && c <= 'Z') {
                ++charTypeCounts[2];
                charTypeMask |= 4;
            } else if (isSymbol(c)) {
                ++charTypeCounts[3];
                charTypeMask |= 8;
            } else {
                // Rebuilds the text without the character at i, e.g. a space or non-ASCII letter,
                // and writes it back into the field.
                text = new StringBuilder(text.subSequence(0, i).toString()).append(text.subSequence(i + 1, len).toString()).toString();
                this.setText(text);
                --len;
                continue;
            }
            ++i;
        }

       // Puts the cursor at the end after any removal.
       this.setSelection(len);
        // Only one of these three is reported: the type count is only checked when the length is
        // within bounds, so "abc" sets just 0x1 even though it has one type.
        if ((enabledRules & 0x00000001) != 0 && len < minLength) {
            errorMask |= 0x00000001;
        } else if ((enabledRules & 0x00000002) != 0 && len > maxLength) {
            errorMask |= 0x00000002;
        } else if ((enabledRules & 0x00000004) != 0 && minCharTypes >= 2) {
            long typecount = 0;
            if ((charTypeMask & 1) != 0) {
                ++typecount;
            }
            if ((charTypeMask & 2) != 0) {
                ++typecount;
            }
            if ((charTypeMask & 4) != 0 && upperCaseAsType) {
                ++typecount;
            }
            if ((charTypeMask & 8) != 0) {
                ++typecount;
            }
            if (typecount < minCharTypes) {
                errorMask |= 0x00000004;
            }
        }

        // Runs each checker on every suffix text[i..len). Once a bit is set its check is skipped
        // for later suffixes, and each helper tests its own enabledRules bit.
        for (i = 0; i < len; ++i) {
            if ((errorMask & 0x00000008) == 0 && repeatCount != 0) {
                if (checkRepeat(text.subSequence(i, len).toString().toCharArray(), len - i)) {
                    errorMask |= 0x00000008;
                }
            }
            if ((errorMask & 0x00000010) == 0) {
                if (checkCharRepeat(text.subSequence(i, len).toString().toCharArray(), len - i)) {
                    errorMask |= 0x00000010;
                }
            }
            if ((errorMask & 0x00000020) == 0) {
                if (checkPairRepeat(text.subSequence(i, len).toString().toCharArray(), len - i)) {
                    errorMask |= 0x00000020;
                }
            }
            if ((errorMask & 0x00000040) == 0) {
                if (checkTripleRepeat(text.subSequence(i, len).toString().toCharArray(), len - i)) {
                    errorMask |= 0x00000040;
                }
            }
            if ((errorMask & 0x00000080) == 0 && symbolSequenceLength != 0) {
                if (checkSymbolSequence(text.subSequence(i, len).toString().toCharArray(), len - i)) {
                    errorMask |= 0x00000080;
                }
            }
            if ((errorMask & 0x00000100) == 0) {
                if (checkDigitSequence(text.subSequence(i, len).toString().toCharArray(), len - i)) {
                    errorMask |= 0x00000100;
                }
            }
        }

        // When repeatCount is 0, 0x8 is set only if the whole text is one repeated character;
        // "aaaa" and a single character both qualify.
        if ((enabledRules & 0x00000008) != 0 && repeatCount == 0 && len > 0) {
            char single = text.charAt(0);
            for (i = 1; i < len && text.charAt(i) == single; ++i) {}
            if (i >= len) {
                errorMask |= 0x00000008;
            }
        }

        // With symbolSequenceLength 0 and no symbols present, 0x80 is set only if the whole text
        // steps by one in a single direction, e.g. "abcd" or "4321".
        if ((enabledRules & 0x00000080) != 0 && symbolSequenceLength == 0 && (charTypeMask & 8) == 0 && len >= 2) {
            int direction = text.charAt(0) == text.charAt(1) + 1 ? 1 : -1;
            for (i = 1; i < len; ++i) {
                if (direction == 1 && text.charAt(i - 1) != text.charAt(i) + 1) {
                    break;
                }
                if (direction == -1 && text.charAt(i - 1) != text.charAt(i) - 1) {
                    break;
                }
            }
            if (i >= len) {
                errorMask |= 0x00000080;
            }
        }

        if ((enabledRules & 0x000000200) != 0 && yearValue != 0 && monthValue != 0 && dayValue != 0 && (dateRuleMask & 0x100) != 0 && (dateRuleMask & 2) != 0 && (dateRuleMask & 4) != 0 && (dateRuleMask & 8) == 0

                && (dateRuleMask & 0x10) == 0 && (dateRuleMask & 0x20) == 0 && (dateRuleMask & 0x40) == 0 && (dateRuleMask & 0x80) == 0) {
            // Only a text that is exactly year, month and day counts. Trace 1990/5/3 with
            // "1990-5-3": year gives 4, '-' is index 1 so pos 5, month gives 1 so pos 6, '-' again
            // index 1 so pos 7, day gives 1 so pos 8, which equals len, so 0x200 is set.
            int pos = matchYear(text.toString().toCharArray(), len);
            int matchLength, delimiterindex;
            if (pos > 0) {
                delimiterindex = matchDelimiter(text.subSequence(pos, len).toString().toCharArray(), len - pos);
                if (delimiterindex >= 0) {
                    ++pos;
                }
                matchLength = matchMonth(text.subSequence(pos, len).toString().toCharArray(), len - pos);
                if (matchLength > 0) {
                    pos += matchLength;
                    // The delimiter after the month must match the one after the year; -1 for both
                    // means "199053" with no delimiters is also caught.
                    if (delimiterindex == matchDelimiter(text.subSequence(pos, len).toString().toCharArray(), len - pos)) {
                        if (delimiterindex >= 0) {
                            ++pos;
                        }
                        matchLength = matchDay(text.subSequence(pos, len).toString().toCharArray(), len - pos);
                        if (matchLength > 0) {
                            pos += matchLength;
                            if (len == pos) {
                                errorMask |= 0x00000200;
                            }
                        }
                    }
                }
            }
        }

        // For each word it tries every substring from forbiddenMinLengths[i] characters up to the
        // whole word, and stops at the first one found in the text. Word "password" with minimum 4
        // and text "xpass1" sets 0x400 through "pass".
        if ((enabledRules & 0x00000400) != 0) {
            if (forbiddenWords != null && forbiddenMinLengths != null && forbiddenWholeWord != null && forbiddenWords.length == forbiddenMinLengths.length
                    && forbiddenWords.length == forbiddenWholeWord.length) {
                long count = forbiddenWords.length;
                for (i = 0; i < count; ++i) {
                    boolean tofind = true;
                    String str = forbiddenWords[i];
                    int minMatchLength = forbiddenMinLengths[i];
                    boolean wholeWordOnly = forbiddenWholeWord[i];
                    int strlen = str.length();
                    // A word shorter than its minimum match length is skipped.
                    if (minMatchLength > strlen) {
                        continue;
                    }
                    for (int j = minMatchLength; tofind && j <= strlen; ++j) {
                        for (int l = 0; tofind && l <= strlen - j; ++l) {
                            String substr = str.substring(l, l + j);
                            int begin = text.toString().indexOf(substr);
                            int end = begin + substr.length();
                            // An empty substring never counts. When wholeWordOnly is true, a hit
                            // counts only if it covers the entire text.
                            if (begin >= 0 && end - begin > 0 && !(wholeWordOnly && (begin != 0 || end - begin != len))) {
                                errorMask |= 0x00000400;
                                tofind = false;
                                break;
                            }
                        }
                    }
                }
            }
        }
        return (int) errorMask;
    }

    /**
     * Passes s1, the current text, s2 and s3 to sqlite3sec.Encry in that order and returns its
     * result.
     */
    public String encrypt(String s1, String s2, String s3) {
        return sqlite3sec.Encry(s1, this.getText().toString(), s2, s3);
    }
    
    /**
     * Digests the text's bytes in the platform default charset and turns the raw 16 digest bytes
     * into a String with that same charset, not hex. If MD5 is not available the text itself is
     * returned.
     */
    public String getInputMd5() {
        String result=this.getText().toString();
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] temp = this.getText().toString().getBytes();
            md5.update(temp, 0, temp.length);
            result = new String(md5.digest());
        } catch (NoSuchAlgorithmException e) {
           
        }
        return result;
    }
    @Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the popup is showing, back dismisses it, undoes any scroll and is consumed; any
        // other key reaches the EditText, including those the popup forwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            ViewGroup view = (ViewGroup) this.getRootView();
            if (keyBoardPopup != null && keyBoardPopup.isShowing()) {
                keyBoardPopup.dismiss();
                if (keyBoardScrolled) {
                    resetScroll(view);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);

    }

    /**
     * Relies on the popup created by setInputMethod.
     */
    public boolean isKeyBoardShowing() {
        return keyBoardPopup.isShowing();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            // The clear icon shows only while the field is focused and not empty.
            updateClearIcon(!TextUtils.isEmpty(this.getText()));
        } else {
            updateClearIcon(false);
        }
        disableSoftInputOnFocus((EditText) v);
        // Closes any system keyboard; its result decides how long to wait before adjusting the
        // scroll.
        boolean isHide = inputMethodManager.hideSoftInputFromWindow(getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        if (inputMethod != -1) {
            if (onEditFocusListener != null) {
                onEditFocusListener.onFocusChanged(hasFocus);
            }

            final ViewGroup view = (ViewGroup) this.getRootView();
            if (hasFocus && hasWindowFocus()) {
                if (onEditOnClickListener != null) {
                    onEditOnClickListener.onEditClick();
                }
                // Waits 600 ms instead of 200 when a system keyboard was just hidden.
                int time = 200;
                if (isHide) {
                    time = 600;
                }
                // Posted before the popup is shown but run later, once the popup content has been
                // laid out and has a height to measure.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        adjustScrollForKeyBoard(view, keyBoardPopup);
                    }
                }, time);

                keyBoardPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // inputMethod 2 leaves the point button as it is.
                if (inputMethod == 0) {
                    keyBoardPopup.getPointButton().setEnabled(false);
                } else if (inputMethod == 1) {
                    keyBoardPopup.getPointButton().setEnabled(true);
                }
            } else {
                // Losing focus, or focus while the window itself lacks focus, dismisses the popup
                // and undoes any scroll.
                if (keyBoardPopup.isShowing()) {
                    keyBoardPopup.dismiss();
                }
                if (keyBoardScrolled) {
                    resetScroll(view);
                }
            }
        }
        // Any listener set from outside is called after the internal handling; see
        // setOnFocusChangeListener.
        if (externalFocusListener != null) {
            externalFocusListener.onFocusChange(v, hasFocus);
        }
    }

    /**
     * Created with the view, so posted runnables run on the thread that built it.
     */
    private Handler handler = new Handler();
    private int[] locationInWindow = new int[2];

    private void adjustScrollForKeyBoard(ViewGroup view, PayKeyboard keyBoardView) {
        int keyBoardHeight = keyBoardView.getContentView().getHeight();
        this.getLocationInWindow(locationInWindow);
        // Computes how far the field's bottom falls below the popup's top. Example: screen 1920,
        // popup 600, field top 1500 and height 100 gives 1500 - 1320 + 100 = 280, so the content
        // scrolls up 280 px; 0 or less means no scroll.
        int movePosition = locationInWindow[1] - (screenHeight - keyBoardHeight) + this.getHeight();
        if (movePosition > 0) {
            scrollContent(view, movePosition);
            keyBoardScrolled = true;
        }
    }

    /**
     * Scrolls the root's first child back to the top.
     */
    private void resetScroll(ViewGroup view) {
        view.getChildAt(0).scrollTo(0, 0);
        view.postInvalidate();
    }

    private void scrollContent(ViewGroup view, int position) {
        view.getChildAt(0).scrollTo(0, position);
        view.postInvalidate();
    }

    @Override
    public void onClick(View v) {
        disableSoftInputOnFocus((EditText) v);
        inputMethodManager.hideSoftInputFromWindow(getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        if (onEditOnClickListener != null) {
            onEditOnClickListener.onEditClick();
        }
        if (inputMethod != -1) {

            final ViewGroup view = (ViewGroup) this.getRootView();
            if (!keyBoardPopup.isShowing()) {
                inputMethodManager.hideSoftInputFromWindow(getRootView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        adjustScrollForKeyBoard(view, keyBoardPopup);
                    }
                }, 200);
                keyBoardPopup.showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                if (inputMethod == 0) {
                    keyBoardPopup.getPointButton().setEnabled(false);
                } else if (inputMethod == 1) {
                    keyBoardPopup.getPointButton().setEnabled(true);
                }
            }
        } else {
             // With no custom keyboard, plain text input is turned on so the system keyboard can
             // be used.
             setInputType(InputType.TYPE_CLASS_TEXT);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateClearIcon(!TextUtils.isEmpty(s));
        if (onBtnShowStateListener != null) {
            onBtnShowStateListener.onStateChanged(true);
        }
        // Text over maxLength is cut back to it with the cursor at the end, e.g. a 21st character
        // is dropped when maxLength is 20. This pass returns without validating.
        if ((enabledRules & 0x00000002) != 0 && s.length() > maxLength) {
            setText(s.subSequence(0, (int)maxLength));
            setSelection((int)maxLength);
            return;
        }
        int illegal;
        // Both branches validate; the background is swapped only when both resources are set.
        if (validBackgroundRes == 0 || invalidBackgroundRes == 0) {
            illegal = validate();
        } else {
            illegal = validate();
             if (illegal!=0) {
                setBackgroundResource(invalidBackgroundRes);
            } else {
                setBackgroundResource(validBackgroundRes);
            }   
        }
        // The listener receives validate's mask, 0 meaning every enabled rule passed.
        if (textChangedListener != null) {
            textChangedListener.onInputValidated(illegal);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Clears the text when a touch is released over the right drawable, i.e. right of width
        // minus right padding, icon width and compound right padding. The event still goes on to
        // EditText.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Drawable drawableRight = this.getCompoundDrawables()[2];
            boolean touch = drawableRight != null && (event.getX() > getWidth() - getPaddingRight() - drawableRight.getIntrinsicWidth() - getCompoundPaddingRight());
            if (touch) {
                this.setText("");
            }
        }
        return super.onTouchEvent(event);
    }

    public void setOnBtnShowStateListener(OnBtnShowStateListener onKeyBoardBtnShowChangeListener) {
        this.onBtnShowStateListener = onKeyBoardBtnShowChangeListener;
    }

    public OnBtnShowStateListener getOnBtnShowStateListener() {
        return onBtnShowStateListener;
    }

    public void setOnEditFocusListener(OnEditFocusListener onEditFocusListener) {
        this.onEditFocusListener = onEditFocusListener;
    }

    public OnEditFocusListener getOnEditFocusListener() {
        return onEditFocusListener;
    }

    /**
     * Notifies onHide(true) and undoes the scroll only when the popup was actually showing.
     */
    public void hideKeyBoard() {
        ViewGroup view = (ViewGroup) this.getRootView();
        if (keyBoardPopup != null) {
            if (keyBoardPopup.isShowing()) {
                keyBoardPopup.dismiss();
                if (onHideKeyBoardListener != null) {
                    onHideKeyBoardListener.onHide(true);
                }
                if (keyBoardScrolled) {
                    resetScroll(view);
                }
            }
        }
    }

    /**
     * Keeps an existing right drawable or uses the clear icon when true; false removes the right
     * drawable. The other three drawables stay unchanged.
     */
    public void updateClearIcon(boolean clearIconVisiable) {
        Drawable[] drawables = this.getCompoundDrawables();
        Drawable drawableRight = null;
        if (clearIconVisiable) {
            drawableRight = drawables[2] != null ? drawables[2] : clearDrawable;
        }
        this.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], drawableRight, drawables[3]);
    }

    public void setOnEditOnClickListener(OnEditOnClickListener onEditOnClickListener) {
        this.onEditOnClickListener = onEditOnClickListener;
    }

    public void setOnHideKeyBoardListener(OnHideKeyBoardListener onHideKeyBoardListener) {
        this.onHideKeyBoardListener = onHideKeyBoardListener;
    }

    public void setOnBtnSureClickListener(OnBtnSureClickListener onBtnSureClickListener) {
        this.onBtnSureClickListener = onBtnSureClickListener;
    }

    public OnBtnSureClickListener getOnBtnSureClickListener() {
        return onBtnSureClickListener;
    }

    public interface OnBtnShowStateListener {
        void onStateChanged(boolean state);
    }

    public interface OnEditFocusListener {
        void onFocusChanged(boolean hasFocus);
    }

    public interface OnEditOnClickListener {
        void onEditClick();
    }

    public interface OnHideKeyBoardListener {
        void onHide(boolean isHide);
    }

    public interface OnBtnSureClickListener {
        void onSureClick();
    }

    /**
     * Receives the mask returned by validate after each text change.
     */
    public interface TextChangedListener {
        void onInputValidated(int errors);
    }

    private TextChangedListener textChangedListener = null;

    public void setTextChangedListener(TextChangedListener listener) {
        textChangedListener = listener;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener l) {
        if (l == this) {
            super.setOnFocusChangeListener(l);
        } else {
            externalFocusListener = l;
        }
    }

    @Override
    protected void finalize() {
        hideKeyBoard();
    }

    private OnFocusChangeListener externalFocusListener = null;
}
