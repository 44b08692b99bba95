package com.garnonia.zhifu.wallet.activity.keyboard;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The first row of the letter keyboard; the rows linked to it route their letter touches the same
 * way (see LetterKeyBoardNormalLineContainer).
 */
public class LetterKeyBoardFirstLineContainer extends LetterKeyBoardNormalLineContainer {

	public LetterKeyBoardFirstLineContainer(Context context) {
		super(context);
	}

	public LetterKeyBoardFirstLineContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addLinkedLine(LetterKeyBoardNormalLineContainer line) {
		linked = true;
		line.linked = true;
		// Before the keyboard is shown its root is the popup's content view, which carries the
		// letter touch listener: it takes the touch, so that the move and up events reach it too.
		getRootView().setClickable(true);
	}
}
