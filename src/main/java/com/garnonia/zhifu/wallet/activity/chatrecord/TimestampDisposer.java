/*
 * Decides, record by record, whether a chat record shows a time label. A shown label is written
 * into sourceUrl with pending set to true, and pending is false when the label is suppressed.
 * Records must go in order through one instance: a label falling in the same or next minute as the
 * last label is suppressed, measured against lastShownTime for today and lastDayTime for earlier
 * days.
 */
package com.garnonia.zhifu.wallet.activity.chatrecord;

import android.text.format.Time;

import com.garnonia.zhifu.wallet.activity.bean.ChatRecord;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;

public class TimestampDisposer {
    /**
     * Fixed at construction, so an instance kept past midnight still treats its creation day as
     * today.
     */
    Time todayTime = new Time();
    Time lastDayTime = new Time();
    Time lastShownTime = new Time();
    /**
     * While true, a record inside the suppression window is still labeled; today labels and
     * in-window earlier-day labels clear it, and nothing sets it back.
     */
    boolean isFirstInBatch = true;
    

    
    TimestampDisposer() {
      todayTime.setToNow();
      lastDayTime.setToNow();
      lastShownTime.setToNow();
    }
    
    ChatRecord disposeTimestamp(ChatRecord cr) {
        // Records without a creation time get no label and leave the state untouched.
        if ( cr.getCreateCST() == null ) {
            cr.pending = false;
            return cr;
        }
        
        Time time = new Time();
        time.set(Long.valueOf(cr.getCreateCST()));
        
        if (todayTime.year == time.year
                && todayTime.month == time.month
                && todayTime.monthDay == time.monthDay) {
            // Today's records are suppressed when they share the hour of the last today label and
            // fall in that minute or the next. After a label at 10:05, 10:06 is hidden but 10:07
            // is labeled and becomes the new reference. The hour must match, so 10:59 followed by
            // 11:00 is labeled.
            if (lastShownTime.hour == time.hour
                    && (lastShownTime.minute == time.minute || lastShownTime.minute+1 == time.minute)) {

              if ( isFirstInBatch ) {
            	WalletLogger.logDebug("disposerTimestamp isNew = true");
                formatAsToday(cr, time);
                isFirstInBatch = false;
              } else {

                cr.pending = false;
              }
            } else {
              formatAsToday(cr, time);
              isFirstInBatch = false;
            }
          } else if (lastDayTime.year == time.year
                    && lastDayTime.month == time.month
                    && lastDayTime.monthDay == time.monthDay
                    && lastDayTime.hour == time.hour
                    && (lastDayTime.minute == time.minute || lastDayTime.minute+1 == time.minute)) {

              // In the window of the last earlier-day label, the record shows the yesterday format
              // when it falls on the day before today in the same year, otherwise the full date.
              if ( isFirstInBatch ) {
                if ( time.yearDay + 1 == todayTime.yearDay && time.year == todayTime.year) {
                  formatAsYesterday(cr, time);
                } else {
                  formatAsDate(cr, time);
                }
                isFirstInBatch = false;
              } else {
                cr.pending = false;
              }
          } else {

            // Outside every window a label is always issued. It uses the yesterday format for the
            // previous day, which includes the last day of the previous year when today is the
            // year's first day, and the full date otherwise.
            if ( (time.yearDay + 1 == todayTime.yearDay && time.year == todayTime.year)
                    || (time.year + 1 == todayTime.year && todayTime.yearDay == 0
                        && time.month == 11 && time.monthDay == 31)) {
              formatAsYesterday(cr, time);
            } else {
              formatAsDate(cr, time);
            }

        }
        return cr;
    }

    /**
     * Label formats are "昨天 HH:MM" for yesterday, "HH:MM" for today and "YYYY-MM-DD HH:MM"
     * otherwise; yesterday and date labels move lastDayTime, and today labels move lastShownTime.
     */
    private void formatAsYesterday(ChatRecord cr, Time time) {
        cr.pending = true;
        cr.sourceUrl = time.format("昨天 %H:%M");
        lastDayTime.set(time);
    }

    private void formatAsToday(ChatRecord cr, Time time) {
        cr.pending = true;
        cr.sourceUrl = time.format("%H:%M");
        lastShownTime.set(time);
    }
    
    private void formatAsDate(ChatRecord cr, Time time) {
        cr.pending = true;
        cr.sourceUrl = time.format("%Y-%m-%d %H:%M");
        lastDayTime.set(time);
    }
}
