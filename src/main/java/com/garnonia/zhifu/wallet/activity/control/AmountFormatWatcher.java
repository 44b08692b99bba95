package com.garnonia.zhifu.wallet.activity.control;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps a money field in the form of an amount: digits with one decimal point and at most two
 * decimals, no leading zeros ("05" becomes "5", "1.234" becomes "1.23"). A lone "." is left to the
 * screens. The listener learns after each change whether the text is an amount above zero.
 */
public class AmountFormatWatcher implements TextWatcher {

	public interface InputChangeListener {
		void onInputChanged(boolean isEnabled);
	}

	private InputChangeListener listener;

	public AmountFormatWatcher() {
	}

	public AmountFormatWatcher(InputChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String text = s.toString();
		StringBuilder sb = new StringBuilder();
		int point = -1;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '.' && point < 0) {
				point = sb.length();
				sb.append(c);
			} else if (c >= '0' && c <= '9' && (point < 0 || sb.length() - point <= 2)) {
				sb.append(c);
			}
		}
		while (sb.length() > 1 && sb.charAt(0) == '0' && sb.charAt(1) != '.') {
			sb.deleteCharAt(0);
		}
		if (!sb.toString().equals(text)) {
			// Fires this watcher again with the formatted text, which then reports it.
			s.replace(0, s.length(), sb);
			return;
		}
		if (listener != null) {
			boolean valid = false;
			try {
				valid = Double.parseDouble(text) > 0;
			} catch (NumberFormatException e) {
			}
			listener.onInputChanged(valid);
		}
	}
}
