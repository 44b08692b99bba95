/*
 * Draws a vertical strip of 27 section letters (# then A to Z) beside a contact list and scrolls
 * that list as the finger slides over it. The touch Y divided by sectionHeight picks a letter, the
 * adapter maps that letter index to a list position, and the list selects that row, with header
 * rows added. A hint TextView shows the current letter and is hidden 200 ms after release.
 * setListView sets the spacing used by both drawing and touch, and setAdapter and
 * setSectionTextView supply the lookup and the hint.
 */
package com.garnonia.zhifu.wallet.activity.control.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.contacts.ContactSectionAdapter;

public class ContactSlideBar extends View {

    /**
     * Uppercase characters that are drawn and shown in the hint; they have the same order and
     * length as SECTION_LABELS, so one index serves both arrays.
     */
    public static final char[] SECTION_CHARS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    public static final String[] SECTION_LABELS = {"#", "a", "b", "c", "d", "e", "f", "g", "h", "i", "j", "k", "l",
            "m", "n", "o", "p", "q", "r", "s", "t", "u", "v", "w", "x", "y", "z"};

    private ListView listView;
    private ContactSectionAdapter adapter;
    private Paint paint;
    private TextView hintView; // 当前字母显示
    private Runnable hideHintTask;

    /**
     * Pixel height of one letter slot; it stays 50 until setListView recomputes it.
     */
    private int sectionHeight = 50; // 每个字母间进距离
    /**
     * Background colours while idle and while pressed; both are black with a low alpha, and the
     * pressed one is darker.
     */
    private final int colorNormal = 0x01000000;
    private final int colorPressed = 0x13000000;

    public ContactSlideBar(Context context) {
        super(context);
        init();
    }

    public ContactSlideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContactSlideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint();
        paint.setColor(0xee959595);
        paint.setAntiAlias(true);
        paint.setTextSize(getContext().getResources().getDimensionPixelSize(R.dimen.text_size_13));
        paint.setTextAlign(Paint.Align.CENTER);
        // Posted on release and removed on the next touch, so a quick re-press keeps the hint
        // visible.
        hideHintTask = new Runnable() {
            @Override
            public void run() {
                if(hintView != null) {
                    hintView.setVisibility(View.GONE);
                }
            }
        };

        setBackgroundColor(colorNormal);
    }

    public void setListView(ListView list) {
        listView = list;
        // Example: a 1350 px list gives 1350 / 27 = 50 px per letter. The height is read at the
        // time of this call.
        sectionHeight = list.getHeight() / SECTION_LABELS.length;
        invalidate();
    }

    public void setAdapter(ContactSectionAdapter contactAdapter) {
        adapter = contactAdapter;
    }

    public void setSectionTextView(TextView hintTextView) {
        hintView = hintTextView;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        int action = event.getAction();
        if(action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            setBackgroundColor(colorNormal);
            // A release returns here, before any lookup, so lifting the finger never scrolls the
            // list.
            postDelayed(hideHintTask, 200);
            return true;
        } else {
            setBackgroundColor(colorPressed);
            removeCallbacks(hideHintTask);
        }

        final int y = (int) event.getY();
        // Example: y 260 with 50 px slots gives index 5, the letter E. Touches above or below the
        // strip are clamped to # or Z.
        int idx = y / sectionHeight;
        if(idx >= SECTION_LABELS.length) {
            idx = SECTION_LABELS.length - 1;
        } else if(idx < 0) {
            idx = 0;
        }

        if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            int position = -1;
            if(adapter != null) {
                // A result of -1, which is also kept when no adapter is set, leaves both the hint
                // and the list unchanged.
                position = adapter.getPositionForSection(idx);
            }
            if(position != -1) {
                hintView.setVisibility(View.VISIBLE);
                hintView.setText(String.valueOf(SECTION_CHARS[idx]));
                // The header count is added to the adapter's position to reach the matching row in
                // the list.
                if(listView.getHeaderViewsCount() > 0) {
                    listView.setSelection(listView.getHeaderViewsCount() + position);
                } else {
                    listView.setSelection(position);
                }
            }
        }

        return true;

    }

    @Override
    protected void onDraw(Canvas canvas) {

        final float widthCenter = getMeasuredWidth() / 2;

        for (int i = 0; i < SECTION_LABELS.length; i++) {
            // Each letter sits on the bottom of its slot: letter i has its baseline at
            // sectionHeight * (i + 1) and is centred horizontally.
            canvas.drawText(String.valueOf(SECTION_CHARS[i]), widthCenter, sectionHeight + sectionHeight * i, paint);
        }
        super.onDraw(canvas);
    }

    /**
     * Returns the lowercase label for a section index; any index outside 0..26 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String getSectionLabel(int index) {
        return SECTION_LABELS[index];
    }
}
