/*
 * Holds a sort mark string and a startEnglishWord flag as public fields with getters and setters;
 * the flag starts false and the mark null.
 */
package com.garnonia.zhifu.wallet.activity.bean;

public class SortableItem {

    public String sortedMark;
    public boolean startEnglishWord = false;

    public boolean isStartEnglishWord() {
        return startEnglishWord;
    }

    public void setStartEnglishWord(boolean startEnglishWord) {
        this.startEnglishWord = startEnglishWord;
    }

    public String getSortedMark() {
        return sortedMark;
    }

    public void setSortedMark(String sortedMark) {
        this.sortedMark = sortedMark;
    }
}
