/*
 * Edits a birthday with three wheels for year, month and day, each backed by a NumberAdapter of
 * consecutive integers. The incoming "birthday" extra, or 1995-1-1, sets the starting position.
 * Moving the year or month wheel recounts the days in that month and shrinks or grows the day
 * wheel. Save writes "year-month-day" with no zero padding and returns it through
 * DataFieldActivity.saved.
 */
package com.prilabex.once.activity.data;

import android.content.Intent;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prilabex.once.R;
import com.prilabex.once.view.WheelView;
import com.prilabex.once.view.wheel.OnWheelChangedListener;
import com.prilabex.once.view.wheel.WheelViewAdapter;

import java.util.Calendar;

/**
 * 生日编辑<br>
 * 年、月、日三个滚轮；传入并返回 "birthday"（yyyy-M-d）
 */
public class DataBirthdayActivity extends DataFieldActivity implements OnWheelChangedListener {

    /**
     * Year wheel index 0 is this year; index = year - MIN_YEAR.
     */
    private static final int MIN_YEAR = 1950;

    private WheelView yearWV, monthWV, dayWV;
    private NumberAdapter yearAdapter, monthAdapter, dayAdapter;

    @Override
    protected int layout() {
        return R.layout.activity_data_birthday;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // The year range runs from 1950 to the current calendar year inclusive.
        yearAdapter = new NumberAdapter(MIN_YEAR, thisYear, getResources().getString(R.string.data_year_text));
        monthAdapter = new NumberAdapter(1, 12, getResources().getString(R.string.data_month_text));
        dayAdapter = new NumberAdapter(1, 31, getResources().getString(R.string.data_day_text));
        yearWV = (WheelView) findViewById(R.id.year_wv);
        monthWV = (WheelView) findViewById(R.id.month_wv);
        dayWV = (WheelView) findViewById(R.id.day_wv);
        yearWV.setViewAdapter(yearAdapter);
        monthWV.setViewAdapter(monthAdapter);
        dayWV.setViewAdapter(dayAdapter);

        // 默认1995-1-1，传入的生日（yyyy-M-d）优先
        int year = 1995, month = 1, day = 1;
        String birthday = getIntent().getStringExtra("birthday");
        if (birthday != null) {
            // Any failure rolls all three parts back to the default. That covers fewer than three
            // dash-separated parts (index out of bounds) and non-numeric text alike.
            try {
                String[] parts = birthday.split("-");
                year = Integer.parseInt(parts[0].trim());
                month = Integer.parseInt(parts[1].trim());
                day = Integer.parseInt(parts[2].trim());
            } catch (Exception e) {
                year = 1995;
                month = 1;
                day = 1;
            }
        }
        // Year and month must be set before updateDays, so the day wheel has the right length
        // before the day is placed on it.
        yearWV.setCurrentItem(year - MIN_YEAR);
        monthWV.setCurrentItem(month - 1);
        updateDays();
        dayWV.setCurrentItem(day - 1);
        // Listeners are added only after the initial positions are set, so setting up does not
        // trigger extra recounts. The day wheel has no listener, because changing the day never
        // changes the month length.
        yearWV.addChangingListener(this);
        monthWV.addChangingListener(this);
    }

    @Override
    public void onChanged(WheelView wheel, int oldValue, int newValue) {
        updateDays();
    }

    // 当月天数
    private void updateDays() {
        // clear() resets every field, so only the year, the month and day 1 are set. The month
        // wheel index 0..11 is already Calendar's zero-based month.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(yearAdapter.value(yearWV.getCurrentItem()), monthWV.getCurrentItem(), 1);
        // Example: year 2000 with month index 1 gives 29; year 1999 gives 28.
        dayAdapter.setMax(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    @Override
    protected void save() {
        Intent intent = new Intent();
        // Example: wheels at 1995, January and day 1 give "1995-1-1".
        intent.putExtra("birthday", yearAdapter.value(yearWV.getCurrentItem()) + "-"
                + monthAdapter.value(monthWV.getCurrentItem()) + "-" + dayAdapter.value(dayWV.getCurrentItem()));
        saved(intent);
    }

    /**
     * 数字滚轮适配器：min..max，后接单位
     */
    private class NumberAdapter implements WheelViewAdapter {
        private final DataSetObservable observable = new DataSetObservable();
        private final int min;
        private int max;
        private final String label;

        NumberAdapter(int min, int max, String label) {
            this.min = min;
            this.max = max;
            this.label = label;
        }

        /**
         * Maps a wheel index to its number; index 0 is min.
         */
        int value(int index) {
            return min + index;
        }

        void setMax(int max) {
            // Only a real change notifies observers, which avoids a wheel redraw on every year or
            // month move that keeps the same length.
            if (this.max != max) {
                this.max = max;
                observable.notifyChanged();
            }
        }

        @Override
        public int getItemsCount() {
            // Inclusive range: min 1 and max 28 give 28 items.
            return max - min + 1;
        }

        @Override
        public View getItem(int index, View convertView, ViewGroup parent) {
            // Reuses the recycled view when it is a TextView; otherwise a new one is built.
            TextView textView = convertView instanceof TextView ? (TextView) convertView : newText();
            textView.setText(value(index) + label);
            return textView;
        }

        @Override
        public View getEmptyItem(View convertView, ViewGroup parent) {
            TextView textView = convertView instanceof TextView ? (TextView) convertView : newText();
            textView.setText("");
            return textView;
        }

        private TextView newText() {
            TextView textView = new TextView(DataBirthdayActivity.this);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(18);
            textView.setTextColor(0xFF333333);
            // setTextSize uses sp, while these padding values are raw pixels.
            textView.setPadding(0, 12, 0, 12);
            return textView;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            observable.registerObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            observable.unregisterObserver(observer);
        }
    }
}
