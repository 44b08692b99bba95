/*
 * Attaches the app's two text watchers to plain EditTexts and checks what each setText leaves
 * behind: the amount watcher drops leading zeros and extra dots, keeps at most two decimals and
 * reports whether the amount is usable, and the card watcher drops non-digits and groups the rest
 * by four.
 */
package com.garnonia.zhifu.wallet.activity.control;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoneyAndCardWatcherTest {

    @Test
    public void amountIsFormattedAndItsValidityReported() {
        // One setText can fire the listener more than once, so only the last report is checked.
        final List<Boolean> reports = new ArrayList<Boolean>();
        EditText money = new EditText(RuntimeEnvironment.getApplication());
        money.addTextChangedListener(new AmountFormatWatcher(new AmountFormatWatcher.InputChangeListener() {
            @Override
            public void onInputChanged(boolean isEnabled) {
                reports.add(isEnabled);
            }
        }));
        // "0012.345" loses its leading zeros and third decimal, becoming "12.34", and is reported
        // as usable.
        money.setText("0012.345");
        assertEquals("12.34", money.getText().toString());
        assertEquals(Boolean.TRUE, reports.get(reports.size() - 1));
        // The second dot is dropped, so "1.2.3" becomes "1.23".
        money.setText("1.2.3");
        assertEquals("1.23", money.getText().toString());
        // An amount of zero is reported as not usable.
        money.setText("0");
        assertEquals(Boolean.FALSE, reports.get(reports.size() - 1));
    }

    @Test
    public void cardNumberIsGroupedByFourWithoutNonDigits() {
        EditText card = new EditText(RuntimeEnvironment.getApplication());
        card.addTextChangedListener(new CardNumberTextWatcher());
        // The letter is removed and the sixteen digits left are split into four groups.
        card.setText("6222a020212345678");
        assertEquals("6222 0202 1234 5678", card.getText().toString());
    }
}
