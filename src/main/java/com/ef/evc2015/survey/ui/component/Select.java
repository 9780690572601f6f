/*
 * Shows a titled survey question whose answer options are SelectOption rows built from a string
 * array. Options are laid out in a container, and a click handler on each row updates the checked
 * states. In single-select mode it keeps exactly one row checked; in multi-select mode it toggles
 * the clicked row. The optional listener then receives the clicked row's position and its new
 * checked state. The title and the SingleTagSelect suggestion row start hidden, and the suggestion
 * row is exposed to callers through a getter.
 */
package com.ef.evc2015.survey.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ef.evc2015.R;

public class Select extends LinearLayout {

    public interface OnItemSelectedListener {
        void onItemSelected(int index, boolean checked);
    }

    OnItemSelectedListener itemSelectedListener = null;

    public void setOnItemSelectedListener(OnItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    /**
     * Every call clears the existing rows first, so calling it again replaces the options rather
     * than adding to them. A null array leaves the list empty. New rows all start unchecked.
     */
    public void setOptions(String[] options) {
        optionContainer.removeAllViews();
        if (options != null) {
            for (int i = 0; i < options.length; i++) {
                String option = options[i];
                SelectOption so = new SelectOption(getContext());
                so.setTitle(option);
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                so.setLayoutParams(params);
                so.setChecked(false);
                // Every row except the last shows its bottom divider. Example: with three options,
                // rows 0 and 1 show it and row 2 hides it.
                so.setBottomLineVisibility(i == options.length - 1 ? View.GONE : View.VISIBLE);
                so.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SelectOption option = (SelectOption) v;
                        // The clicked row's index is found by searching the current children by
                        // identity, so it matches the row's position at click time.
                        int optionCount = optionContainer.getChildCount();

                        int selectedIndex = -1;
                        // multiSelect is read when the click happens, so setMultiSelect takes
                        // effect for options that were added earlier.
                        if (multiSelect) {
                            for (int j = 0; j < optionCount; j++) {
                                SelectOption so = (SelectOption) optionContainer.getChildAt(j);
                                if (so == option) {
                                    so.setChecked(!so.getChecked());
                                    selectedIndex = j;
                                    break;
                                }
                            }

                        } else {
                            // Example: with three options, a click on row 1 checks row 1 and
                            // clears rows 0 and 2. Clicking the checked row again keeps it
                            // checked.
                            for (int j = 0; j < optionCount; j++) {
                                SelectOption so = (SelectOption) optionContainer.getChildAt(j);
                                if (so == option) {
                                    so.setChecked(true);
                                    selectedIndex = j;
                                } else {
                                    so.setChecked(false);
                                }
                            }

                        }

                        if (itemSelectedListener != null) {
                            // In single-select mode the reported state is always true. In
                            // multi-select mode it is the toggled value.
                            itemSelectedListener.onItemSelected(selectedIndex, option.getChecked());
                        }
                    }
                });
                optionContainer.addView(so);
            }
        }
    }

    public Select(Context context) {
        super(context);
        initView(context);
    }

    public Select(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.app_attributes);
        // The text is set directly rather than through setTitle, so the title keeps the GONE
        // visibility applied in initView.
        String title = a.getString(3);
        titleView.setText(title);
    }

    private void initView(Context context) {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflate.inflate(R.layout.view_survey_select, this);
        titleView = (TextView) findViewById(R.id.txtTitle);
        optionContainer = (LinearLayout) findViewById(R.id.option_container);
        suggestionTag = (SingleTagSelect) findViewById(R.id.select_action_suggestion_tag);
        // hidden by default
        titleView.setVisibility(View.GONE);
        suggestionTag.setVisibility(GONE);
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void setTitle(CharSequence text) {
        // A null or empty title hides the view and any other text shows it.
        titleView.setVisibility(text == null || TextUtils.isEmpty(text)? View.GONE : View.VISIBLE);
        titleView.setText(text);
    }

    TextView titleView;
    LinearLayout optionContainer;
    SingleTagSelect suggestionTag;
    private boolean multiSelect = false;

    public SingleTagSelect getSingleTagSelect() {
        return suggestionTag;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
