/*
 * Describes one carousel banner parsed from a JSON object: image, caption, link, display order,
 * per-slide stay time and an active window. Instances sort by their index field through compareTo.
 * getStartTime and getEndTime expose the window as epoch milliseconds, widened to the extreme long
 * values when a bound is missing.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * Banner image bean
 */
public class BannerInfo implements Comparable {
    private String icon;//图片地址
    private String text;//展示文字
    private int index;//展示顺序
    private String link;//超级链接
    private int requestType;//requesttype
    private int stayTime;//图片轮播展示时间
    private long startTime;//图片展示开始时间
    private long endTime;//图片展示结束时间

    /**
     * Raw Comparable: passing anything other than a BannerInfo throws ClassCastException from the
     * cast.
     */
    @Override
    public int compareTo(Object another) {
        return compareIndex((BannerInfo) another);
    }

    public BannerInfo() {

    }

    /**
     * A null object leaves the strings null, the ints 0 and both times 0, not the open-ended
     * defaults that parsing assigns.
     */
    public BannerInfo(JSONObject jsonObject) {
        parseFromJson(jsonObject);
    }

    private void parseFromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            // Times must match yyyy-MM-dd HH:mm:ss and are read in the default time zone; the
            // formatter is local, so no SimpleDateFormat instance is shared between calls.
            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            icon = (jsonObject.isNull("icon")) ? "" : jsonObject.optString("icon");
            text = (jsonObject.isNull("text")) ? "" : jsonObject.optString("text");
            index = jsonObject.optInt("index");
            link = (jsonObject.isNull("link")) ? "" : jsonObject.optString("link");

            requestType = jsonObject.optInt("requesttype");
            stayTime = jsonObject.optInt("staytime");

            String startTimeStr = (jsonObject.isNull("starttime")) ? "" : jsonObject.optString("starttime");
            try {
                startTime = format.parse(startTimeStr).getTime();
            } catch (ParseException e) {
                // An absent or unparseable start leaves the window open at the past end.
                startTime = Long.MIN_VALUE;
            }
            String endTimeStr = (jsonObject.isNull("endtime")) ? "" : jsonObject.optString("endtime");
            try {
                endTime = format.parse(endTimeStr).getTime();
            } catch (ParseException e) {
                // An absent or unparseable end leaves the window open at the future end, so a
                // banner with neither time never expires.
                endTime = Long.MAX_VALUE;
            }

        }
    }


    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getIcon() {
        return icon;
    }

    public String getText() {
        return text;
    }

    public int getIndex() {
        return index;
    }

    public String getLink() {
        return link;
    }

    public int getRequestType() {
        return requestType;
    }

    public int getStayTime() {
        return stayTime;
    }

    /**
     * Orders ascending by index: 2 against 5 gives -1 and 5 against 5 gives 0. Comparing instead
     * of subtracting cannot overflow.
     */
    public int compareIndex(BannerInfo another) {
        return (getIndex() > another.getIndex() ? 1 : (getIndex() == another.getIndex() ? 0 : -1));
    }
}
