/*
 * Shows an AlertDialog holding either a DatePicker or a TimePicker, chosen by pickerType, and
 * writes the picked value into a caller's TextView. showDialog inflates the layout, seeds both
 * pickers from the initial string through parseCalendar, and registers this object as the listener
 * on both. Every date or time change goes through onDateChanged, which reads both widgets, formats
 * with the date or time pattern resource, and stores the text both in formattedDateTime and as the
 * dialog title. The positive button copies formattedDateTime into the TextView, and the negative
 * button puts the initial string back. parseCalendar and extractPart are static helpers that split
 * the initial string on localized year, month, day, hour and minute markers.
 */
package com.garnonia.zhifu.wallet.activity.modules.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimePickerDialog implements DatePicker.OnDateChangedListener,
        TimePicker.OnTimeChangedListener {
    private DatePicker datePicker;
    private TimePicker timePicker;
    /**
     * Assigned in showDialog; onDateChanged sets its title, so that callback must not run before
     * the dialog exists.
     */
    private AlertDialog dialog;
    private TextView dateView, timeView;        //用于存放日期和时间的TextView
    /**
     * Used both as the dialog's first title and as the text restored on cancel, and parseCalendar
     * must be able to read it.
     */
    private String initDateTime;                //记录初始时间
    /**
     * Null until onDateChanged first runs with pickerType 1 or 2; for any other type it is never
     * set.
     */
    private String formattedDateTime;           //格式化后的日期时间

    private Activity activity;
    private int pickerType = 0;                 //date_time_picker.xml中显示控件的标识（1为日期，2为时间）

    public DateTimePickerDialog(Activity activity, String initDateTime, int type) {
        super();
        this.activity = activity;
        this.initDateTime = initDateTime;
        pickerType = type;                      //记录date_time_picker.xml中显示控件的标识（1为日期，2为时间）
    }


    /**
     * 根据初始时间字符串初始化日期控件和时间控件，并为日期控件设置监听器
     */
    public void initPickers(DatePicker datePicker, TimePicker timePicker) {
        // A string without the month or hour marker leaves those fields at the current moment.
        Calendar calendar = parseCalendar(initDateTime);
        // DatePicker takes a zero-based month, the same as Calendar.MONTH, so no shift is needed
        // here; passing this registers onDateChanged.
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)
                , calendar.get(Calendar.DATE), this);
        // 24-hour mode lets HOUR_OF_DAY values 0 to 23 map straight onto the picker.
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

        if (pickerType == 1) {
            calendar = Calendar.getInstance();
        }
    }

    /**
     * 创建主view和它的子时间控件、日期控件并设置时间和日期的监听器
     * 根据初始时间初始化日期控件和时间控件，并按pickerType显示其中之一
     * 弹出的对话框包含上面创建的view，标题为当前选择的日期或时间
     * 并把对话框按钮设置为“设置”和“取消”
     */
    public AlertDialog showDialog(final TextView inputDate) {
        LinearLayout dateTimeLayout = (LinearLayout) activity
                .getLayoutInflater().inflate(R.layout.date_time_picker, null);
        this.datePicker = (DatePicker) dateTimeLayout
                .findViewById(R.id.datepicker);
        this.timePicker = (TimePicker) dateTimeLayout
                .findViewById(R.id.timepicker);

        this.dateView = (TextView) dateTimeLayout.findViewById(R.id.txt_date);
        this.timeView = (TextView) dateTimeLayout.findViewById(R.id.txt_time);

        // The pickers are seeded before the time listener is attached below, so the setup values
        // do not trigger time-change callbacks.
        initPickers(this.datePicker, this.timePicker);

        timePicker.setIs24HourView(true);
        timePicker.setOnTimeChangedListener(this);

        //隐藏datePicker中的日历视图
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setCalendarViewShown is looked up by reflection, and any failure is swallowed,
            // leaving the calendar view as the platform shows it.
            try {
                Method m = datePicker.getClass().getMethod("setCalendarViewShown", boolean.class);
                m.invoke(datePicker, false);
            } catch (Exception e) {}
        }

        // Type 1 shows only the date parts and type 2 only the time parts; any other value keeps
        // the layout's own visibility.
        if (pickerType == 1) {
            timeView.setVisibility(View.GONE);
            timePicker.setVisibility(View.GONE);
            dateView.setVisibility(View.VISIBLE);
            datePicker.setVisibility(View.VISIBLE);
        } else if (pickerType == 2) {
            dateView.setVisibility(View.GONE);
            datePicker.setVisibility(View.GONE);
            timeView.setVisibility(View.VISIBLE);
            timePicker.setVisibility(View.VISIBLE);
        }

        // The dialog opens with the raw initial string as its title; show() returns the dialog, so
        // the field is set before the title is refreshed below.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(initDateTime)
                .setView(dateTimeLayout)
                .setPositiveButton(R.string.setup_datetime,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Writes whatever onDateChanged last formatted.
                                inputDate.setText(formattedDateTime);
                            }
                        })
                .setNegativeButton(R.string.cancel_datetime,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel restores the untouched initial string rather than
                                // clearing the field.
                                inputDate.setText(initDateTime);
                            }
                        }).show();

        // Runs once the dialog field exists, to fill formattedDateTime and replace the raw title
        // with the formatted value; the zero arguments are ignored because onDateChanged reads the
        // widgets directly.
        onDateChanged(null, 0, 0, 0);

        // Date mode limits the range to whole calendar years, from the first day of last year to
        // the last day of next year, each at the current time of day.
        if (pickerType == 1) {
            Calendar minDate = Calendar.getInstance();

            minDate.add(Calendar.YEAR, -1);
            // Setting DAY_OF_YEAR to 1 moves to the first day of the year reached by the add
            // above.
            minDate.set(Calendar.DAY_OF_YEAR, 1);
            datePicker.setMinDate(minDate.getTimeInMillis());

            Calendar maxDate = Calendar.getInstance();
            maxDate.add(Calendar.YEAR, 1);
            maxDate.set(Calendar.DAY_OF_YEAR, 1);
            // roll changes only the day of the year and does not carry into the year field, so
            // stepping back from day 1 wraps to the last day of that same year, 365 or 366 as the
            // year needs.
            maxDate.roll(Calendar.DAY_OF_YEAR, -1);
            datePicker.setMaxDate(maxDate.getTimeInMillis());
        }

        return dialog;
    }

    /**
     * 时间变化时同样刷新格式化结果和标题
     */
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Shares one formatting path with date changes; the arguments are ignored.
        onDateChanged(null, 0, 0, 0);
    }

    /**
     * 从两个控件读取当前值，按pickerType格式化并设置为对话框标题
     */
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
        // Starts from now, so seconds and milliseconds keep their current values and only year
        // through minute come from the widgets.
        Calendar calendar = Calendar.getInstance();
        calendar.set(datePicker.getYear(), datePicker.getMonth(),
                datePicker.getDayOfMonth(), timePicker.getCurrentHour(),
                timePicker.getCurrentMinute());

        if (pickerType == 1) {
            DateFormat dateFormat = new SimpleDateFormat(
                    MyApp.getInstance().getString(R.string.date_format));
            formattedDateTime = dateFormat.format(calendar.getTime());
            dialog.setTitle(formattedDateTime);
        } else if (pickerType == 2) {
            DateFormat dateFormat = new SimpleDateFormat(
                    MyApp.getInstance().getString(R.string.time_format));
            formattedDateTime = dateFormat.format(calendar.getTime());
            dialog.setTitle(formattedDateTime);
        }
    }

    //解析时间
    public static Calendar parseCalendar(String initDateTime) {
        Calendar calendar = Calendar.getInstance();
        // The date part is read only when the month marker is present: the text is cut before the
        // day marker, then split at the year marker and at the month marker. The month is lowered
        // by one because Calendar months start at zero, and the time is set to 23:59.
        if (initDateTime.contains(MyApp.getInstance().getString(R.string.month_str))) {
            String strDateTime = extractPart(initDateTime,
                    MyApp.getInstance().getString(R.string.day_str), "index", "front");
            String year_str = extractPart(strDateTime,
                    MyApp.getInstance().getString(R.string.year_str), "index", "front");
            String strNew = extractPart(strDateTime,
                    MyApp.getInstance().getString(R.string.year_str), "index", "back");
            String month_str = extractPart(strNew,
                    MyApp.getInstance().getString(R.string.month_str), "index", "front");
            String day_str = extractPart(strNew,
                    MyApp.getInstance().getString(R.string.month_str), "index", "back");

            // Integer.valueOf throws NumberFormatException when a part is empty or not numeric,
            // for example when the year marker is absent.
            int currentYear = Integer.valueOf(year_str.trim());
            int currentMonth = Integer.valueOf(month_str.trim()) - 1;
            int currentDay = Integer.valueOf(day_str.trim());

            calendar.set(currentYear, currentMonth, currentDay, 23, 59);
        }
        // The time part is taken after the day marker when there is one, cut before the minute
        // marker and split at the hour marker. It overwrites hour and minute while keeping either
        // the date parsed above or the current date.
        if (initDateTime.contains(MyApp.getInstance().getString(R.string.hour_str))) {
            String timePart = initDateTime.contains(MyApp.getInstance().getString(R.string.day_str))
                    ? extractPart(initDateTime, MyApp.getInstance().getString(R.string.day_str),
                    "index", "back") : initDateTime;
            String strDateTime = extractPart(timePart,
                    MyApp.getInstance().getString(R.string.minute_str), "index", "front");
            String hour_str = extractPart(strDateTime,
                    MyApp.getInstance().getString(R.string.hour_str), "index", "front");
            String min_str = extractPart(strDateTime,
                    MyApp.getInstance().getString(R.string.hour_str), "index", "back");

            int currentHour = Integer.valueOf(hour_str.trim());
            int currentMin = Integer.valueOf(min_str.trim());

            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH)
                    , calendar.get(Calendar.DATE), currentHour, currentMin);
        }
        return calendar;
    }

    //用于提取子串，得到具体的日期或者时间中的年、月、日、时、分
    public static String extractPart(String srcStr, String pattern,
                                     String indexOrLast, String frontOrBack) {
        // An empty string is returned when the pattern is not found.
        String result = "";
        int loc = -1;
        // Any value other than "index", compared without case, searches from the end with
        // lastIndexOf.
        if (indexOrLast.equalsIgnoreCase("index")) {
            loc = srcStr.indexOf(pattern);
        } else {
            loc = srcStr.lastIndexOf(pattern);
        }
        // "front" keeps the text before the match; any other value keeps the text starting one
        // character after the match begins. For example, extractPart("12:30", ":", "index",
        // "front") gives "12", and with "back" it gives "30".
        if (frontOrBack.equalsIgnoreCase("front")) {
            if (loc != -1) {
                result = srcStr.substring(0, loc);
            }
        } else {
            if (loc != -1) {
                result = srcStr.substring(loc + 1, srcStr.length());
            }
        }
        return result;
    }
}
