/*
 * Shows a compound survey row with a teacher icon, a title, a subtitle and five star buttons that
 * set a rank. The rank field drives which stars are drawn as selected. A click on a star reads
 * that button's tag as the new rank, redraws the stars, notifies the optional listener and then
 * shrinks the row. initView must run before anything touches the buttons or text views, which is
 * why both constructors call it first.
 */
package com.ef.evc2015.survey.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ef.evc2015.R;

public class Ranking extends LinearLayout implements View.OnClickListener {

    public interface OnRankChangedListener {
        void onChanged(int rank);
    }

    /**
     * Starts at 0, meaning no star selected, until setRank or a click changes it.
     */
    private int rank = 0;

    private OnRankChangedListener rankChangedListener = null;


    public void setOnRankChangedListener(OnRankChangedListener rankChangedListener) {
        this.rankChangedListener = rankChangedListener;
    }

    public int getRank() {
        return rank;
    }

    /**
     * Each star is selected when the rank is at least its position. Example: rank 3 selects stars
     * 1 to 3 and clears 4 and 5. A value above 5 selects all five stars, and 0 or a negative value
     * clears them all.
     */
    public void setRank(int rank) {
        this.rank = rank;
        rank1Button.setImageResource(this.rank >= 1 ? R.drawable.ic_survey_star_selected : R.drawable.ic_survey_star_unselected);
        rank2Button.setImageResource(this.rank >= 2 ? R.drawable.ic_survey_star_selected : R.drawable.ic_survey_star_unselected);
        rank3Button.setImageResource(this.rank >= 3 ? R.drawable.ic_survey_star_selected : R.drawable.ic_survey_star_unselected);
        rank4Button.setImageResource(this.rank >= 4 ? R.drawable.ic_survey_star_selected : R.drawable.ic_survey_star_unselected);
        rank5Button.setImageResource(this.rank >= 5 ? R.drawable.ic_survey_star_selected : R.drawable.ic_survey_star_unselected);
    }

    public Ranking(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Reads app_attributes entries 3, 2 and 1 as the title, subtitle and initial rank, with the
     * rank defaulting to 0.
     */
    public Ranking(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.app_attributes);
        this.setTitle(a.getString(3));
        this.setSubTitle(a.getString(2));
        setRank(a.getInt(1, 0));
    }

    private void initView(Context context) {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflate.inflate(R.layout.view_survey_ranking, this);
        teacherIcon = (ImageView) findViewById(R.id.teacher_icon);
        titleView = (TextView) findViewById(R.id.txtTitle);
        subTitleView = (TextView) findViewById(R.id.txtTitle2);
        rank1Button = (ImageButton) findViewById(R.id.btnRank1);
        rank2Button = (ImageButton) findViewById(R.id.btnRank2);
        rank3Button = (ImageButton) findViewById(R.id.btnRank3);
        rank4Button = (ImageButton) findViewById(R.id.btnRank4);
        rank5Button = (ImageButton) findViewById(R.id.btnRank5);

        rank1Button.setOnClickListener(this);
        rank2Button.setOnClickListener(this);
        rank3Button.setOnClickListener(this);
        rank4Button.setOnClickListener(this);
        rank5Button.setOnClickListener(this);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void setTitle(CharSequence text) {
        titleView.setText(text);
    }

    public void setSubTitle(CharSequence text) {
        subTitleView.setText(text);
    }

    /**
     * Package-visible so shrink can resize it. Like the other views it is assigned in initView.
     */
    ImageView teacherIcon;

    /**
     * Sizes the icon at 60 by 45 dp converted to pixels and hides the title. Example: at density
     * 2.0 the icon becomes 120 by 90 px. The new LayoutParams replace any margins or weight the
     * icon had in the inflated layout.
     */
    public void shrink() {
        float scale = getResources().getDisplayMetrics().density;
        int heightPx = (int) (45f * scale);
        int widthPx = (int) (60f * scale);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthPx, heightPx);
        teacherIcon.setLayoutParams(params);
        titleView.setVisibility(GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnRank1:
            case R.id.btnRank2:
            case R.id.btnRank3:
            case R.id.btnRank4:
            case R.id.btnRank5:
                // Each star button's tag must hold its rank as a decimal string. A missing tag or
                // a non-numeric tag throws here.
                int rank = Integer.valueOf((String) v.getTag());
                // The rank is stored before the listener runs, so getRank inside onChanged already
                // returns the new value.
                setRank(rank);
                if (rankChangedListener != null) {
                    rankChangedListener.onChanged(rank);
                }
                // Runs on every star click, including repeat clicks, so the row stays in its
                // compact form after the first choice.
                shrink();

                break;
        }

    }


    private TextView titleView;
    private TextView subTitleView;
    private ImageButton rank1Button, rank2Button, rank3Button, rank4Button, rank5Button;
}
