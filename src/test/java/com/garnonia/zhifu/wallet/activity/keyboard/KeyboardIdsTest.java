package com.garnonia.zhifu.wallet.activity.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.garnonia.zhifu.wallet.activity.db.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyPreviewPopupTest {

    /** The popup binds its key text from the db/R layout by the db/R id. */
    @Test
    public void previewPopupFindsItsKeyTextInTheInflatedLayout() {
        Context context = RuntimeEnvironment.getApplication();
        View layout = LayoutInflater.from(context).inflate(R.layout.pop_key, null);
        KeyPreviewPopup popup = new KeyPreviewPopup(layout, 66, 66);
        assertNotNull(popup.getKeyText());
        assertEquals(R.id.key_text, popup.getKeyText().getId());
    }

    /** Every number that db/R holds is the one aapt gave the resource of that name. */
    @Test
    public void handWrittenIdsMatchTheGeneratedR() throws Exception {
        for (Class<?> type : R.class.getClasses()) {
            if (type.getSimpleName().equals("styleable")) continue;
            Class<?> generated = Class.forName("com.garnonia.zhifu.wallet.activity.R$" + type.getSimpleName());
            for (Field field : type.getFields()) {
                assertEquals(type.getSimpleName() + "." + field.getName(), field.getInt(null), generated.getField(field.getName()).getInt(null));
            }
        }
    }
}
