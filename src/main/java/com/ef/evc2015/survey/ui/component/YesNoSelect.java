/*
 * Yes/no question row: a title plus two image buttons, each with a label. Either button calls
 * setIsYes, which highlights the chosen side in yellow with the active text color, greys the other
 * side, and then notifies the listener. No answer is stored; the choice lives only in the
 * drawables and colors, and resetButtons turns both back to grey.
 */
package com.ef.evc2015.survey.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ef.evc2015.R;

public class YesNoSelect extends LinearLayout {
    TextView titleView;
    TextView yesText, noText;
    ImageButton yesButton, noButton;

    public YesNoSelect(Context context) {
        super(context);
        initViews(context);
    }

    public YesNoSelect(Context context,AttributeSet attrs) {
        super(context, attrs);
        initViews(context);

        // Only the title is read from the attributes, at index 3 of app_attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.app_attributes);

        // index 3: title attribute
        CharSequence title = a.getString(3);
        this.setTitle(title);
    }
    /**
     * Optional; while null, taps only update the visuals.
     */
    private OnItemChangedListener itemChangedListener = null;

    /**
     * Runs on every tap, so pressing the same button twice notifies the listener twice with the
     * same value.
     */
    void setIsYes(boolean isYes){
        noButton.setBackgroundResource(isYes ? R.drawable.gray_no : R.drawable.yellow_no);
        yesButton.setBackgroundResource(isYes ? R.drawable.yellow_yes : R.drawable.gray_yes);
        int inactiveColor = getResources().getColor(R.color.tech_survey_begin_text_inactive_color);
        int activeColor =  getResources().getColor(R.color.tech_survey_begin_text_active_color);
        noText.setTextColor(isYes ? inactiveColor : activeColor);
        yesText.setTextColor(isYes ? activeColor : inactiveColor);
        if (itemChangedListener != null){
            itemChangedListener.onChanged(isYes);
        }
    }

    public void setOnItemChangedListener(OnItemChangedListener listener){
        itemChangedListener = listener;
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_survey_yes_no_select, this);
        titleView = (TextView)findViewById(R.id.txt_title);
        yesButton = (ImageButton)findViewById(R.id.btn_yes);
        noButton = (ImageButton)findViewById(R.id.btn_no);
        yesText = (TextView)findViewById(R.id.txt_yes);
        noText = (TextView)findViewById(R.id.txt_no);
        // The buttons are wired here, so both constructors get the same click behavior.
        yesButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setIsYes(true);
            }
        });
        noButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setIsYes(false);
            }
        });
    }

    public CharSequence getTitle(){
        return titleView.getText();
    }

    public void setTitle(CharSequence title){
        titleView.setText(title);
    }

    /**
     * Disabling the row also disables both buttons, since child buttons would otherwise still take
     * taps.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        yesButton.setEnabled(enabled);
        noButton.setEnabled(enabled);
    }

    /**
     * Clears the highlight without calling the listener, and makes both buttons tappable again
     * through setEnabled.
     */
    public void resetButtons() {

        noButton.setBackgroundResource(R.drawable.gray_no);
        yesButton.setBackgroundResource(R.drawable.gray_yes);
        int color = getResources().getColor(R.color.tech_survey_begin_text_inactive_color);
        noText.setTextColor(color);
        yesText.setTextColor(color);
        setEnabled(true);
    }

    public interface OnItemChangedListener{
        public void onChanged(boolean isYes);
    }
}
