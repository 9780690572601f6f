/*
 * Lists a week of topics as rows of weekday name and topic, with separators, and marks the row
 * whose date matches today's date string. fillSchedule rebuilds every row and keeps one holder per
 * row. setToday later re-marks those rows without rebuilding, so rows and weeklyTopics must keep
 * the same order.
 */
package com.ef.evc2015.gl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ef.evc2015.R;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.gl.web.GetWeeklyTopicResponse;
import com.ef.evc2015.utils.Utils;

import java.util.ArrayList;

public class WeeklyScheduleView extends LinearLayout {

    ViewGroup detailLayout;
    /**
     * Kept from the last fillSchedule so setToday can compare dates against the rows already
     * built.
     */
    GetWeeklyTopicResponse.WeeklyTopic[] weeklyTopics;
    /**
     * One holder per topic, in topic order; separators are not tracked.
     */
    ArrayList<WeekRowHolder> rows = new ArrayList<>();
    /**
     * Compared case-insensitively with each topic's date. It stays empty until setToday runs, so
     * rows built earlier are unmarked unless a topic's date is also empty.
     */
    String todayDate ="";

    private static class WeekRowHolder {
        ImageView indicator;
        TextView weekdayText;
        TextView topicText;
    }

    public WeeklyScheduleView(Context context) {
        this(context, null);
    }

    public WeeklyScheduleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_gl_weekly_schedule, this);
        detailLayout = (ViewGroup)findViewById(R.id.layout_weekly_schedule_detail);
    }

    public void fillSchedule(GetWeeklyTopicResponse.WeeklyTopic[] topics) {
        weeklyTopics = topics;
        // clear old rows and fill schedule info
        detailLayout.removeAllViews();
        rows.clear();
        LayoutInflater layoutInflater;
        ViewGroup row;
        WeekRowHolder rowHolder;
        // A separator goes before every row, the first one included: three topics give separator,
        // row, separator, row, separator, row.
        for (int i=0; i<topics.length; i++) {
            // separator
            inflate(getContext(), R.layout.view_gl_weekly_schedule_row_separator, detailLayout);

            // row
            layoutInflater = LayoutInflater.from(this.getContext());
            // attachToRoot is false so the row root itself comes back for lookups; it is added to
            // the layout once its fields are set.
            row = (ViewGroup) layoutInflater.inflate(R.layout.view_gl_weekly_schedule_row, detailLayout, false);
            rowHolder = new WeekRowHolder();
            rowHolder.indicator = (ImageView)row.findViewById(R.id.img_today_indicator);
            rowHolder.weekdayText = (TextView)row.findViewById(R.id.tv_row_weekday);
            rowHolder.topicText = (TextView)row.findViewById(R.id.tv_row_topic);
            rows.add(rowHolder);

            if (topics[i].date.equalsIgnoreCase(todayDate)) {
                rowHolder.indicator.setVisibility(VISIBLE);
            }
            else {
                // INVISIBLE rather than GONE keeps the indicator's space, so weekday text lines up
                // on every row.
                rowHolder.indicator.setVisibility(View.INVISIBLE);
            }
            rowHolder.weekdayText.setText(weekdayName(topics[i].dayOfWeek));
            rowHolder.topicText.setText(topics[i].topic);

            detailLayout.addView(row);
        }

    }

    public void setToday(String today) {
        todayDate = today;
        // Before any fillSchedule, rows is empty and the loop ends before touching the null
        // weeklyTopics; the date is still stored for the next fill.
        for (int i=0; i<rows.size() && i<weeklyTopics.length; i++) {
            WeekRowHolder rowHolder = rows.get(i);
            if (weeklyTopics[i].date.equalsIgnoreCase(todayDate)) {
                rowHolder.indicator.setVisibility(VISIBLE);
            }
            else {
                rowHolder.indicator.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Maps 1 for Monday through 7 for Sunday to localized blurb strings; any other value gives an
     * empty label.
     */
    private String weekdayName(int dayOfWeek) {
        String weekdayName = "";
        switch (dayOfWeek) {
            case 1: weekdayName = Utils.getBlurbString(BlurbEnum.GL_MONDAY); break;
            case 2: weekdayName = Utils.getBlurbString(BlurbEnum.GL_TUESDAY); break;
            case 3: weekdayName = Utils.getBlurbString(BlurbEnum.GL_WEDNESDAY); break;
            case 4: weekdayName = Utils.getBlurbString(BlurbEnum.GL_THURSDAY); break;
            case 5: weekdayName = Utils.getBlurbString(BlurbEnum.GL_FRIDAY); break;
            case 6: weekdayName = Utils.getBlurbString(BlurbEnum.GL_SATURDAY); break;
            case 7: weekdayName = Utils.getBlurbString(BlurbEnum.GL_SUNDAY); break;
        }
        return weekdayName;
    }

    /**
     * Measured height of the rows area, which stays 0 until it has been laid out.
     */
    public int getDetailPartHeight() {
        return detailLayout.getHeight();
    }

}
