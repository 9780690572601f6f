/*
 * Shows the "why did you leave" survey question with three fixed choices: a material reason, a
 * teacher reason and an other reason. Picking the material or teacher choice reveals a
 * SingleTagSelect row of sub-reasons, and picking the teacher choice also shows a subtitle. Every
 * choice click first calls resetOptions, so only one choice is checked and only its tag row is
 * visible. The widget records the chosen index (0, 1 or 2) and a separate remembered sub-index for
 * each of the first two choices. It reports each change to the optional listener and exposes both
 * values through getIndex and getSubIndex. All labels come from BlurbService.
 */
package com.ef.evc2015.survey.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ef.evc2015.R;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.blurb.BlurbService;

public class SelectAbortReason extends LinearLayout {

    public interface OnItemSelectedListener {
        void onItemSelected(Integer index, Integer subIndex);
    }

    /**
     * Receives the choice index and the sub-index. The sub-index is null for the other choice, and
     * also null for a choice whose tag row has not been used yet.
     */
    OnItemSelectedListener itemSelectedListener = null;

    public void setOnItemSelectedListener(OnItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    public SelectAbortReason(Context context) {
        super(context);
        initView(context);
    }

    public SelectAbortReason(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflate.inflate(R.layout.view_survey_select_abort_reason, this);
        titleView = (TextView) findViewById(R.id.txtTitle);

        materialOption = (SelectOption) findViewById(R.id.select_abort_material_option);
        teacherOption = (SelectOption) findViewById(R.id.select_abort_teacher_option);
        otherOption = (SelectOption) findViewById(R.id.select_abort_other_option);

        materialSuggestionTag = (SingleTagSelect) findViewById(R.id.select_abort_material_suggestion_tag);
        teacherSuggestionTag = (SingleTagSelect) findViewById(R.id.select_abort_teacher_suggestion_tag);
        teacherOptionSubTitle = findViewById(R.id.txt_teacher_option_sub_title);

        titleView.setText(BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_TITLE));
        materialOption.setTitle(BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION1));

            // INVISIBLE hides the divider but keeps its space in the layout.
            materialOption.setBottomLineVisibility(View.INVISIBLE);
            // The value reported is the previously remembered material sub-index, not a reset one.
            // If the user picked tag 2 earlier, switched away and came back, this reports (0, 2).
            materialOption.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetOptions();
                    materialOption.setChecked(true);
                    materialSuggestionTag.setVisibility(VISIBLE);
                    index = 0;
                    if (itemSelectedListener != null) {
                        itemSelectedListener.onItemSelected(index, materialSubIndex);
                    }
                }
            });
            // The tag row stays hidden until the material choice is clicked.
            materialSuggestionTag.setVisibility(GONE);
            materialSuggestionTag.setTags(new String[]{
                    BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION1_TAG1),
                    BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION1_TAG2),
                    BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION1_TAG3),
                    BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION1_TAG4)
            });
            // The callback's own index parameter shadows the field, so the field is reached
            // through SelectAbortReason.this. Picking a tag also sets the top-level index to 0,
            // even if the material choice row itself was never clicked.
            materialSuggestionTag.setOnItemSelectedListener(new SingleTagSelect.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index, Object option) {
                    SelectAbortReason.this.index = 0;
                    SelectAbortReason.this.materialSubIndex = index;
                    if (itemSelectedListener != null) {
                        itemSelectedListener.onItemSelected(SelectAbortReason.this.index, SelectAbortReason.this.materialSubIndex);
                    }
                }
            });

        teacherOption.setTitle(BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION2));
            teacherOption.setBottomLineVisibility(View.INVISIBLE);
            teacherOption.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetOptions();
                    teacherOption.setChecked(true);
                    teacherSuggestionTag.setVisibility(VISIBLE);
                    teacherOptionSubTitle.setVisibility(VISIBLE);
                    index = 1;
                    if (itemSelectedListener != null) {
                        itemSelectedListener.onItemSelected(index, teacherSubIndex);
                    }
                }
            });
            teacherSuggestionTag.setVisibility(GONE);
            // getTag() is read while the constructor runs. With the one-argument constructor no
            // tag has been set yet, so the eight-item list is used. The "PL" list has seven items
            // because it omits TAG6. A sub-index therefore refers to a position in whichever list
            // was built.
            if ("PL".equals(getTag())) {
                teacherSuggestionTag.setTags(new String[]{
                        BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION2_TAG1),
                        BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION2_TAG2),
                        BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION2_TAG3),
                        BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION2_TAG8),
                        BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION2_TAG4),
                        BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION2_TAG5),
                        BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION2_TAG7)
                });
            } else {
                teacherSuggestionTag.setTags(new String[]{
                        BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION2_TAG1),
                        BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION2_TAG2),
                        BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION2_TAG3),
                        BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION2_TAG8),
                        BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION2_TAG4),
                        BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION2_TAG5),
                        BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION2_TAG6),
                        BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION2_TAG7)
                });
            }

            // Mirrors the material tag listener: picking a tag forces the index to 1 and remembers
            // the teacher sub-index.
            teacherSuggestionTag.setOnItemSelectedListener(new SingleTagSelect.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int index, Object option) {
                    SelectAbortReason.this.index = 1;
                    SelectAbortReason.this.teacherSubIndex = index;
                    if (itemSelectedListener != null) {
                        itemSelectedListener.onItemSelected(SelectAbortReason.this.index, SelectAbortReason.this.teacherSubIndex);
                    }
                }
            });

        otherOption.setTitle(BlurbService.getInstance().getString(BlurbEnum.SURVEY_ABORT_OPTION3));
            // The other choice has no tag row, so it always reports a null sub-index.
            otherOption.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    resetOptions();
                    otherOption.setChecked(true);
                    index = 2;
                    if (itemSelectedListener != null) {
                        itemSelectedListener.onItemSelected(index, null);
                    }
                }
            });
    }

    /**
     * Clears all three checks and hides both tag rows and the teacher subtitle. Each choice
     * handler calls this first and then checks its own row and reveals its own extras.
     */
    private void resetOptions() {
        teacherOption.setChecked(false);
        materialOption.setChecked(false);
        otherOption.setChecked(false);
        materialSuggestionTag.setVisibility(GONE);
        teacherSuggestionTag.setVisibility(GONE);
        teacherOptionSubTitle.setVisibility(GONE);
    }

    SelectOption materialOption;
    SelectOption teacherOption;
    SelectOption otherOption;
    TextView titleView;
    SingleTagSelect materialSuggestionTag;
    SingleTagSelect teacherSuggestionTag;
    View teacherOptionSubTitle;
    /**
     * Null until the user clicks a choice or picks a tag.
     */
    private Integer index;
    /**
     * The two sub-indexes are kept separately and are never cleared, so switching between choices
     * keeps each one's last pick.
     */
    private Integer materialSubIndex;
    private Integer teacherSubIndex;


    public Integer getIndex() {
        return index;
    }

    /**
     * Returns the sub-index that belongs to the current choice. For index 2 it returns null.
     */
    public Integer getSubIndex() {
        if (index == 0) {
            return materialSubIndex;
        } else if (index == 1) {
            return teacherSubIndex;
        }
        return null;
    }
}
