/*
 * Checks through reflection that each int constant in the nested classes of the hand-written db.R
 * equals the constant of the same name in the app's generated R, leaving out styleable.
 */
package com.garnonia.zhifu.wallet.activity.keyboard;

import static org.junit.Assert.assertEquals;

import com.garnonia.zhifu.wallet.activity.db.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardIdsTest {

    /** Every number that db/R holds is the one aapt gave the resource of that name. */
    @Test
    public void handWrittenIdsMatchTheGeneratedR() throws Exception {
        for (Class<?> type : R.class.getClasses()) {
            // styleable is left out of the comparison because every field here is read with
            // getInt.
            if (type.getSimpleName().equals("styleable")) continue;
            // The generated class is found by the nested class's simple name, so a db.R group with
            // no generated counterpart fails with ClassNotFoundException.
            Class<?> generated = Class.forName("com.garnonia.zhifu.wallet.activity.R$" + type.getSimpleName());
            for (Field field : type.getFields()) {
                assertEquals(type.getSimpleName() + "." + field.getName(), field.getInt(null), generated.getField(field.getName()).getInt(null));
            }
        }
    }
}
