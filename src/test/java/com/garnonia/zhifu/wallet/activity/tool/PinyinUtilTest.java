package com.garnonia.zhifu.wallet.activity.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PinyinUtilTest {

    /** Names sort and fall into a-z sections by their pinyin; other characters stay. */
    @Test
    public void sortKeysArePinyinWithoutTones() {
        assertEquals("zhangsan", PinyinUtil.toPinyin("张三"));
        assertEquals("lv", PinyinUtil.toPinyin("吕"));
        assertEquals("Tomli1", PinyinUtil.toPinyin("Tom李1"));
        assertEquals("", PinyinUtil.toPinyin(null));
        assertTrue(PinyinUtil.containsChinese("ab张"));
        assertFalse(PinyinUtil.containsChinese("zhang"));
    }

    /** Group names are limited in width, a Chinese character counting two. */
    @Test
    public void wideCharactersCountTwo() {
        assertEquals(6, PinyinUtil.getWidth("张三ab"));
        assertEquals("张三", PinyinUtil.truncateToWidth("张三李四", 5));
    }
}
