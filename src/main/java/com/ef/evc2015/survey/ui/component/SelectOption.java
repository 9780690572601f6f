/*
 * A selectable row: it inflates its layout into itself and shows a title, a radio-style icon and a
 * bottom divider line. The checked flag changes only through setCheckedInternal, which swaps the
 * icon, toggles bold text and stores the flag in one step, so what is drawn and what getChecked
 * returns stay in step.
 */
package com.ef.evc2015.survey.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ef.evc2015.R;

public class SelectOption extends LinearLayout {
    View bottomLine;
    private ImageView checkedIcon;
    private TextView titleView;
    /**
     * Mirrors what the icon shows; initViews draws the unchecked state so the visuals agree with
     * this default.
     */
    private boolean checked = false;

    public SelectOption(Context context) {
        super(context);
        initViews(context);
    }

    public SelectOption(Context context,AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
        // Reads the title at index 3 and the checked flag at index 0 of the app_attributes
        // styleable; a missing checked attribute counts as false.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.app_attributes);

        // index 3: title attribute
        CharSequence title = a.getString(3);
        titleView.setText(title);

        // index 0: checked attribute
        boolean checked = a.getBoolean(0, false);
        // Goes through setChecked, so a false value changes nothing, because initViews already
        // drew the unchecked state.
        this.setChecked(checked);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_survey_select_option, this);
        bottomLine = findViewById(R.id.bottom_line);
        checkedIcon = (ImageView)findViewById(R.id.imgChecked);
        titleView = (TextView)findViewById(R.id.txtTitle);
        setCheckedInternal(false);
    }

    public boolean getChecked(){
        return checked;
    }

    public void setChecked(boolean checked){
        // Skips the redraw when the state is unchanged; for example, calling setChecked(true)
        // twice swaps the icon only once.
        if(checked == this.checked)return;
        setCheckedInternal(checked);
    }

    private void setCheckedInternal(boolean isCheck){
        checkedIcon.setImageResource(isCheck ? R.drawable.ic_survey_radiobox_selected : R.drawable.ic_survey_radiobox_unselected);
        titleView.setTypeface(null, isCheck ? Typeface.BOLD : Typeface.NORMAL);
        this.checked = isCheck;
    }

    public CharSequence getTitle(){
        return titleView.getText();
    }

    public void setTitle(CharSequence title){
        titleView.setText(title);
    }

    public void setBottomLineVisibility(int vis){
        bottomLine.setVisibility(vis);
    }
}
