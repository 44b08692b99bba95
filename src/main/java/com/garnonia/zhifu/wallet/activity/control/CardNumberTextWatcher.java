package com.garnonia.zhifu.wallet.activity.control;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Bank card number field: non-digits are removed and the digits grouped by four with spaces
 * ("6222020212345678" shows as "6222 0202 1234 5678"); readers strip the spaces.
 */
public class CardNumberTextWatcher implements TextWatcher {

	@Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}
	
	/** Called with the grouped number after each change of the digits. */
	protected void onGrouped(Editable s) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		    if(0==s.length())
		    {
			}
			else{
				// Spaces are stripped first so the digits are regrouped from scratch.
				String ss=s.toString().replace(" ", "");
				if(ss.matches("[0-9]*"))
				{	
					//每4位数字插入一个空格
					final StringBuilder sb = new StringBuilder();
					for (int i = 0; i < ss.length(); i++) {
						final char c = ss.charAt(i);
						sb.append(c);
						// Puts a space before the 5th, 9th, 13th... digit, e.g.
						// "6222020212345678" becomes "6222 0202 1234 5678".
						if (i > 0 && i % 4 == 0 && ss.charAt(i - 1) != ' ')
							sb.insert(sb.length() - 1, " ");
					}
					// Replacing the text fires this watcher again; on that pass the text
					// already matches, which ends the loop.
					if (!s.toString().equals(sb.toString())) {
						s.replace(0, s.length(), sb.toString());
						
					}
					 onGrouped(s);
				}
				else{
					if (s.length()==1)
					{//输入的第一个字符就是非数字
						s.clear();
						return;
					}
					//删除第一个非数字字符
					for(int i=0;i<s.length();i++)
					{
						
						if((s.charAt(i)<'0')||(s.charAt(i)>'9'))
						{
							// Only one character is removed per call; the deletion fires
							// the watcher again, which removes the next non-digit.
							s.delete(i, i+1);
							return;
						}
					}
				}
			}
		
	}
}
