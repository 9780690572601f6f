/*
 * Loads a technical survey from a web service, shows it, and posts the answers back. onCreate
 * wires the views and listeners, stores the class id from the intent and starts loadSurvey, whose
 * result bindSurvey shows as an opening yes/no question taken from group 0. "Yes" saves a single
 * answer at once and shows the end screen. "No" reveals a list built by surveyAdapter from the
 * remaining groups. Option rows keep their checked state both in view tags and in the shared
 * optionsById map, and the free-text comment option switches into an editing panel tracked by
 * state. Submit turns the checked options and comment into details, saves them, and ok returns the
 * class id as the activity result.
 */
package com.ef.evc2015.techsurvey;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ef.evc.classroom.base.BaseActivity;
import com.ef.evc2015.BaseWebService;
import com.ef.evc2015.R;
import com.ef.evc2015.notification.TopBarNotification;
import com.ef.evc2015.retrofit.model.response.TechSurvey;
import com.ef.evc2015.utils.DeviceSupport;
import com.ef.evc2015.utils.Logger;
import com.ef.evc2015.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TechSurveyActivity extends BaseActivity {

    /**
     * Question type that marks a free-text comment question; its row opens the comment editor
     * instead of toggling a check mark.
     */
    private static String USER_INPUT_TYPE = "UserInput";

    /**
     * Screen states kept in state; while it equals STATE_INPUT_EDITING the close and submit
     * buttons act as cancel and commit for the comment editor.
     */
    private static int STATE_INITIAL = 0;

    private static int STATE_INPUT_DONE = 1;
    public static String TAG = TechSurveyActivity.class.getSimpleName();
    private static int STATE_INPUT_EDITING = 2;
    private static int STATE_COMPLETED = 3;

    /**
     * Key used both to read the class id in onCreate and to return it in doneListener's result
     * intent.
     */
    public static final String INTENT_EXTRA_classId = "classId";

    TopBarNotification topBarNotification;

    ImageView closeButton;

    ImageView submitButton;

    TextView okButton;

    View noButton;

    View yesButton;

    View refreshButton;

    View balloon;

    View cloudLayout;

    TextView noText;

    TextView yesText;

    TextView beginQuestion;

    TextView titleText;

    TextView feedbackText;

    EditText inputText;

    ListView questionList;

    View refreshLayout;

    View surveyLayout;

    View surveyBegin;

    View surveyQuestion;

    View surveyComment;

    View surveyEnd;

    View navigator;

    View progressLayout;

    /**
     * Null until a load succeeds; bindSurvey shows the refresh panel while it is null, and the
     * adapter reads it, so the adapter is attached only in bindSurvey's non-null branch.
     */
    TechSurvey techSurvey;
    /**
     * Number of non-comment options currently checked, kept in step with each toggle; the comment
     * counts separately through inputContent.
     */
    int checkedOptionCount = 0;
    /**
     * Committed comment text, cut to maxInputLength in endTextInput; empty means no comment was
     * given.
     */
    String inputContent = "";
    /**
     * Prompt text of the comment option, captured when the adapter builds that row and reused as
     * the editor hint.
     */
    String hintText;
    /**
     * Option id used as the key of the comment detail in buildDetails; it stays 0 until the
     * adapter has built the comment row.
     */
    int commentOptionId = 0;

    /**
     * Pixel heights set by computeOptionHeights; they are 0 until the no button runs it.
     */
    int optionHeight = 0;
    int questionHeight = 0;
    /**
     * Shared by the adapter and the click handlers: the adapter reuses the stored object for an
     * id, so a checked flag survives rows being rebuilt, and buildDetails reads the flags from
     * here.
     */
    private Map<Integer, TechSurvey.Options> optionsById = new HashMap<>();
    int state = STATE_INITIAL;
    int maxInputLength = 140;

    private TechnicalSurveyService techSurveyService;
    /**
     * classId is filled in onCreate and the survey id and title in bindSurvey; detail is replaced
     * on every saveSurvey call.
     */
    private TechSurveySaveModel saveModel = new TechSurveySaveModel();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_techsurvey);

        topBarNotification = new TopBarNotification(this, findViewById(R.id.notificationLayout));
        // findViews must run before setListeners and loadSurvey, which both use the fields it
        // fills.
        findViews();
        setListeners();
        saveModel.surveyResult.classId = getIntent().getStringExtra(INTENT_EXTRA_classId);
        techSurveyService = new TechnicalSurveyService();
        loadSurvey();
    }

    /**
     * Group 0's first question is the opening question: option 0 feeds the no label and option 1
     * the yes label, and each option id is stored as a tag on its text view so yesListener can
     * send the yes id.
     */
    private void bindSurvey() {
        Logger.d(TAG, "refresh");

        if (techSurvey == null) {
            refreshLayout.setVisibility(View.VISIBLE);
            surveyLayout.setVisibility(View.GONE);
        } else {
            Logger.d(TAG, "survey info: " + techSurvey.toString());

            refreshLayout.setVisibility(View.GONE);
            surveyLayout.setVisibility(View.VISIBLE);
            surveyBegin.setVisibility(View.VISIBLE);
            // Expects at least one group whose first question has at least two options.
            TechSurvey.Groups openingGroup = techSurvey.survey.groups[0];
            noText.setText(openingGroup.questions[0].options[0].text);
            noText.setTag(R.id.no_text, openingGroup.questions[0].options[0].id);
            yesText.setText(openingGroup.questions[0].options[1].text);
            yesText.setTag(R.id.yes_text, openingGroup.questions[0].options[1].id);
            beginQuestion.setText(openingGroup.questions[0].text);
            titleText.setText(techSurvey.survey.text);
            saveModel.surveyResult.surveyId = techSurvey.survey.surveyId;
            saveModel.surveyResult.surveyTitle = techSurvey.survey.title;
            questionList.setAdapter(surveyAdapter);
            questionList.invalidate();
        }
    }

    /**
     * Divides the usable screen height into 11 slots. Example: heightPixels 1920, status bar 60,
     * navigator 120, top margin 40 gives 1700 / 11 = 154; the question height is 154 * 0.8 = 123
     * on a phone or 86 after the extra 0.7 on other devices, and the option height becomes 154 *
     * 86 / 80 = 165.
     */
    private void computeOptionHeights() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int availableHeight = metrics.heightPixels - getStatusBarHeight() - navigator.getHeight() -
                getResources().getDimensionPixelOffset(R.dimen.tech_survey_option_margin_top);

        optionHeight = availableHeight / 11;
        // The question height is taken from the slot height before the 86/80 enlargement of the
        // option height.
        questionHeight = (int) (optionHeight * 0.8f);
        if (!DeviceSupport.isPhoneDevice(this)) {
            questionHeight = (int) (questionHeight * 0.7f);
        }
        optionHeight = (int) (optionHeight * 86.0f / 80.0f);
        Logger.d(TAG, "OptionHeight:" + optionHeight);
        questionList.invalidate();
    }

    /**
     * Looks up the platform status bar dimension by name and returns 0 when no such resource
     * exists.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private void findViews() {
        closeButton = (ImageView) findViewById(R.id.close);
        submitButton = (ImageView) findViewById(R.id.submit);
        okButton = (TextView) findViewById(R.id.ok);
        noButton = (View) findViewById(R.id.no_button);
        yesButton = (View) findViewById(R.id.yes_button);
        refreshButton = (View) findViewById(R.id.refresh);
        balloon = findViewById(R.id.balloon);
        cloudLayout = findViewById(R.id.cloud_layout);
        noText = (TextView) findViewById(R.id.no_text);
        yesText = (TextView) findViewById(R.id.yes_text);
        beginQuestion = (TextView) findViewById(R.id.begin_question);
        titleText = (TextView) findViewById(R.id.title);
        feedbackText = (TextView) findViewById(R.id.feedback);
        inputText = (EditText) findViewById(R.id.input_text);
        inputText.setImeActionLabel("Done", EditorInfo.IME_ACTION_DONE);
        questionList = (ListView) findViewById(R.id.questions);
        questionList.setDividerHeight(0);
        refreshLayout = findViewById(R.id.refresh_layout);
        surveyLayout = findViewById(R.id.survey_layout);
        surveyBegin = findViewById(R.id.survey_begin);
        surveyQuestion = findViewById(R.id.survey_question);
        surveyComment = findViewById(R.id.survey_comment);
        surveyEnd = findViewById(R.id.survey_end);
        navigator = findViewById(R.id.navigator);
        progressLayout = findViewById(R.id.progressLayout);
        // A font that fails to load is only logged, and the feedback text keeps its default
        // typeface.
        try {
            Typeface font = Typeface.createFromAsset(getAssets(),
                    "fonts/Georgia Italic.ttf");
            feedbackText.setTypeface(font);
        } catch (Exception e) {
            Logger.d(TAG, "Set font failure");
        }
    }

    private void setListeners() {
        closeButton.setOnClickListener(closeListener);
        submitButton.setOnClickListener(submitListener);
        okButton.setOnClickListener(doneListener);
        yesButton.setOnClickListener(yesListener);
        noButton.setOnClickListener(noListener);
        refreshButton.setOnClickListener(refreshListener);
        inputText.setOnEditorActionListener(editorActionListener);
    }

    /**
     * Back always closes the screen, even while a comment is being edited, unlike the close
     * button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeActivity();
    }

    private void closeActivity() {
        finish();
    }

    /**
     * While editing, the field is reset to the last committed text before endTextInput re-reads
     * it, so cancelling leaves the committed comment unchanged; in any other state the screen
     * closes.
     */
    private OnClickListener closeListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (state == STATE_INPUT_EDITING) {
                inputText.setText(inputContent);
                endTextInput();
            } else {
                closeActivity();
            }
        }
    };

    /**
     * Hands the class id back with RESULT_OK so the caller can tell which class was surveyed.
     */
    private OnClickListener doneListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra(INTENT_EXTRA_classId, saveModel.surveyResult.classId);
            setResult(RESULT_OK, intent);
            closeActivity();
        }
    };

    /**
     * While editing, this button is the tick that commits the comment; otherwise it saves only
     * when checkAnswered(true) passes, which shows a notification when nothing is answered.
     */
    private OnClickListener submitListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (state == STATE_INPUT_EDITING) {
                endTextInput();
            } else if (checkAnswered(true)) {
                progressLayout.setVisibility(View.VISIBLE);
                saveSurvey(buildDetails(), new BaseWebService.SingleAction<Integer>() {
                    @Override
                    public void invoke(Integer result) {
                        if (result == BaseWebService.SUCCESS_CODE) {
                            // View.post runs the end-screen changes on the UI thread's message
                            // queue.
                            yesButton.post(new Runnable() {
                                @Override
                                public void run() {
                                    surveyQuestion.setVisibility(View.GONE);
                                    progressLayout.setVisibility(View.GONE);
                                    // The balloon and cloud start offset and the ok button
                                    // transparent, so animateIn can slide and fade them into
                                    // place.
                                    balloon.setTranslationY(300);
                                    cloudLayout.setTranslationY(-100);
                                    okButton.setAlpha(0.0f);
                                    surveyEnd.setVisibility(View.VISIBLE);
                                    navigator.setVisibility(View.GONE);
                                    animateIn();
                                }
                            });
                        } else if (result == BaseWebService.INVALID_TOKEN) {

                            // An invalid token ends the session and sends the user to login
                            // instead of showing the network notification.
                            Utils.logoutAndGoLogin(TechSurveyActivity.this, true);
                        } else {
                            Logger.d(TAG, result.toString());
                            progressLayout.setVisibility(View.GONE);
                            topBarNotification.showNotification(TopBarNotification.INVALID_NETWORK);
                        }
                    }
                });
            }
        }
    };

    /**
     * A yes to the opening question saves one detail right away, keyed by the yes option id with
     * value "0", order 1 and type 3, the same type buildDetails gives checked options; on success
     * the end screen appears after 200 ms.
     */
    private OnClickListener yesListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            yesButton.setBackgroundResource(R.drawable.yellow_yes);
            yesText.setTextColor(getResources().getColor(R.color.tech_survey_begin_text_active_color));
            progressLayout.setVisibility(View.VISIBLE);
            TechSurveySaveModel.Detail[] details = new TechSurveySaveModel.Detail[1];
            TechSurveySaveModel.Detail detail = new TechSurveySaveModel.Detail();
            detail.type = 3;
            detail.value = "0";
            detail.key = (Integer) yesText.getTag(R.id.yes_text);
            detail.order = 1;
            details[0] = detail;

            saveSurvey(details, new BaseWebService.SingleAction<Integer>() {
                @Override
                public void invoke(Integer result) {
                    if (result == BaseWebService.SUCCESS_CODE) {
                        yesButton.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Marks the survey finished; no further state change follows on
                                // this path.
                                state = STATE_COMPLETED;
                                progressLayout.setVisibility(View.GONE);
                                surveyBegin.setVisibility(View.GONE);
                                balloon.setTranslationY(150);
                                cloudLayout.setTranslationY(-100);
                                okButton.setAlpha(0.0f);
                                surveyEnd.setVisibility(View.VISIBLE);
                                navigator.setVisibility(View.GONE);
                                animateIn();
                            }
                        }, 200);
                    } else if (result == BaseWebService.INVALID_TOKEN) {
                        Utils.logoutAndGoLogin(TechSurveyActivity.this, true);
                    } else {
                        Logger.d(TAG, result.toString());
                        progressLayout.setVisibility(View.GONE);
                        topBarNotification.showNotification(TopBarNotification.INVALID_NETWORK);
                    }
                }
            });

        }
    };

    /**
     * A no answer saves nothing: it computes the row heights now that the navigator has been laid
     * out, highlights the button, and after 200 ms swaps the opening panel for the question list.
     */
    private OnClickListener noListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            noButton.setBackgroundResource(R.drawable.yellow_no);
            noText.setTextColor(getResources().getColor(R.color.tech_survey_begin_text_active_color));
            computeOptionHeights();
            noButton.postDelayed(new Runnable() {
                @Override
                public void run() {
                    surveyBegin.setVisibility(View.GONE);
                    submitButton.setVisibility(View.VISIBLE);
                    surveyQuestion.setVisibility(View.VISIBLE);
                }
            }, 200);
        }
    };

    /**
     * Reads the tags createOptionView set: current checked state, question type and option id. A
     * comment row opens the editor and leaves its checked state to endTextInput; any other row
     * flips its state and updates the count, the style, the tag and the shared model.
     */
    private OnClickListener optionClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            boolean checked = (boolean) v.getTag(R.id.option_check);
            String questionType = v.getTag(R.id.survey_question).toString();
            int id = (int) v.getTag(R.id.option_text);

            checked = !checked;
            if (questionType.equals(USER_INPUT_TYPE)) {
                surveyComment.setVisibility(View.VISIBLE);
                surveyQuestion.setVisibility(View.GONE);
                state = STATE_INPUT_EDITING;
                inputText.setText(inputContent);
                inputText.setHint(hintText);
                inputText.setSelection(inputContent.length());
                inputText.requestFocus();
                // Keeps the tapped row on the field so endTextInput can write the committed text
                // and checked state back to that row.
                inputText.setTag(R.id.option_text, v);

                closeButton.setImageResource(R.drawable.close);
                submitButton.setImageResource(R.drawable.tick);
                submitButton.setVisibility(View.VISIBLE);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(inputText, InputMethodManager.SHOW_IMPLICIT);
            } else {
                if (checked) {
                    ++checkedOptionCount;
                } else {
                    --checkedOptionCount;
                }
                Logger.d(TAG, "checkedOptions: " + checkedOptionCount);
                updateSubmitVisibility();
                updateOptionStyle(v, checked, questionType);
                v.setTag(R.id.option_check, checked);
                // Keeps the shared model in step so rebuilt rows and buildDetails see the new
                // state.
                optionsById.get(id).checked = checked;
            }
        }
    };

    private OnClickListener refreshListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            loadSurvey();
        }
    };


    /**
     * Done commits the comment; returning false leaves the event unconsumed so the default editor
     * handling still runs.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
            if (id == EditorInfo.IME_ACTION_DONE) {
                endTextInput();
            }
            return false;
        }
    };

    /**
     * Slides the balloon and cloud back to their rest positions over 500 ms and fades the ok
     * button in after a 300 ms delay, so all are settled by 800 ms.
     */
    private void animateIn() {

        balloon.animate().translationY(0).setDuration(500).start();
        cloudLayout.animate().translationY(0).setDuration(500).start();
        okButton.animate().alpha(1).setDuration(500).setStartDelay(300).start();
    }

    /**
     * Checked rows get a tinted background, and a check mark only when they are not the comment
     * row; unchecked rows return to white with the mark hidden.
     */
    private void updateOptionStyle(View v, boolean checked, String questionType) {
        if (checked) {
            v.findViewById(R.id.option_layout).setBackground(new ColorDrawable(0xfffdf9f1));
            if (!questionType.equals(USER_INPUT_TYPE)) {
                v.findViewById(R.id.option_check).setVisibility(View.VISIBLE);
            }
        } else {
            v.findViewById(R.id.option_layout).setBackground(new ColorDrawable(0xffffffff));
            v.findViewById(R.id.option_check).setVisibility(View.INVISIBLE);
        }
        v.invalidate();
    }


    /**
     * Needs optionClickListener to have stored the comment row on the field first. It hides the
     * keyboard, commits the text cut to maxInputLength (150 typed characters keep the first 140),
     * restores the back and submit icons, marks the row checked only when the text is non-empty,
     * and returns to the question list.
     */
    private void endTextInput() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(inputText.getWindowToken(), 0);

        inputContent = inputText.getText().toString();
        if (inputContent.length() > maxInputLength) {
            inputContent = inputContent.substring(0, maxInputLength);
        }
        state = STATE_INPUT_DONE;
        Logger.d(TAG, "input text:" + inputContent);
        closeButton.setImageResource(R.drawable.back);
        submitButton.setImageResource(R.drawable.submit);


        View v = (View) inputText.getTag(R.id.option_text);
        int optionId = (int) v.getTag(R.id.option_text);
        // Not allow empty comment!
        boolean checked = !inputContent.isEmpty();
        TextView optionTextView = (TextView) v.findViewById(R.id.option_text);
        optionTextView.setText(inputContent);

        updateSubmitVisibility();

        updateOptionStyle(v, checked, USER_INPUT_TYPE);

        v.setTag(R.id.option_check, checked);
        // The comment option is also an entry in optionsById, so when it is checked buildDetails
        // emits a type-3 detail for it as well as the text detail.
        optionsById.get(optionId).checked = checked;

        surveyComment.setVisibility(View.GONE);
        surveyQuestion.setVisibility(View.VISIBLE);
    }


    // check if is submit is needed.
    private void updateSubmitVisibility() {
        // Only ever shows the button; checkAnswered(false) then clears an existing notification
        // once something is answered, without raising a new one.
        if (checkedOptionCount > 0 || !inputContent.isEmpty()) {
            submitButton.setVisibility(View.VISIBLE);
        }

        checkAnswered(false);
    }



    /**
     * Emits one type-3 detail with value "1" per checked option, in the map's iteration order,
     * numbering order from 1, then a type-1 detail with the comment text. Example: options 12 and
     * 15 checked and comment "slow" give orders 1 and 2 to the options and 3 to the comment.
     * Nothing answered gives an empty array.
     */
    private TechSurveySaveModel.Detail[] buildDetails() {
        List<TechSurveySaveModel.Detail> details = new ArrayList<>();
        // Zero-length typed array that lets toArray return a Detail[].
        TechSurveySaveModel.Detail emptyDetails[] = new TechSurveySaveModel.Detail[0];
        int index = 1;
        int id;
        for (Integer key : optionsById.keySet()) {
            id = key.intValue();
            if (optionsById.get(id).checked) {
                TechSurveySaveModel.Detail detail = new TechSurveySaveModel.Detail();
                detail.key = id;
                detail.value = "1";
                detail.order = index++;
                detail.type = 3;
                details.add(detail);
            }
        }

        if (!TextUtils.isEmpty(inputContent)) {
            TechSurveySaveModel.Detail detail = new TechSurveySaveModel.Detail();
            detail.key = commentOptionId;
            detail.value = inputContent;
            detail.order = index++;
            detail.type = 1;
            details.add(detail);
        }
        return details.toArray(emptyDetails);

    }


    /**
     * Lists every group after the opening one, so there are groups.length - 1 rows and position p
     * shows group p + 1; each getView inflates a fresh row and rebuilds its option views.
     */
    private BaseAdapter surveyAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return techSurvey.survey.groups.length - 1;
        }

        @Override
        public Object getItem(int position) {
            return techSurvey.survey.groups[position + 1];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Positions outside the list get back whatever view was passed in.
            if (position >= getCount() || position < 0) {
                return convertView;
            }

            TechSurvey.Groups group = techSurvey.survey.groups[position + 1];
            View contentView = getLayoutInflater().inflate(R.layout.view_survey_question, parent, false);
            contentView.setTag(group);

            TextView questionTitle = (TextView) contentView.findViewById(R.id.question_title);
            questionTitle.setText(group.text);
            // The row is inflated against the parent, so its title normally has layout params and
            // takes questionHeight; without params it falls back to a full-width block of
            // optionHeight.
            ViewGroup.LayoutParams layoutParams = questionTitle.getLayoutParams();
            if (layoutParams == null) {
                layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, optionHeight);
            } else {
                layoutParams.height = questionHeight;
            }
            questionTitle.setLayoutParams(layoutParams);

            LinearLayout questionOption = (LinearLayout) contentView.findViewById(R.id.question_option);

            // A comment question has no option list, so one option is made from the question's id
            // and text, or the stored one is reused if it already exists.
            if (group.questions[0].type.equals(USER_INPUT_TYPE)) {
                TechSurvey.Options option;
                if (optionsById.containsKey(group.questions[0].id)) {
                    option = optionsById.get(group.questions[0].id);
                } else {
                    option = new TechSurvey.Options();
                    option.id = group.questions[0].id;
                    option.text = group.questions[0].text;
                }
                View optionView = createOptionView(0, group.questions[0].type, option);
                questionOption.addView(optionView, 0);
            } else {
                for (int i = 0; i < group.questions[0].options.length; ++i) {
                    View optionView = createOptionView(i, group.questions[0].type, group.questions[0].options[i]);
                    questionOption.addView(optionView, i);
                }
            }

            return contentView;
        }

        // The first object registered for an id is kept, and later calls swap in that stored
        // object, so its checked flag persists across rebuilds. The tags set here are what the
        // click handlers read. A comment row also shows the pen, records the hint and
        // commentOptionId, and shows the grey hint or the black committed text.
        private View createOptionView(int optionIndex, String questionType, TechSurvey.Options option) {
            if (optionsById.containsKey(option.id)) {
                option = optionsById.get(option.id);
            } else {
                optionsById.put(option.id, option);
            }


            // Inflated without a parent, so the row gets new params whose height is optionHeight.
            View optionView = getLayoutInflater().inflate(R.layout.view_survey_option, null, false);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) optionView.getLayoutParams();
            if (lp == null) {
                lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, optionHeight);
            } else {
                lp.height = optionHeight;
            }
            optionView.setLayoutParams(lp);
            optionView.setTag(R.id.survey_question, questionType);
            optionView.setTag(R.id.option_check, option.checked);
            optionView.setTag(R.id.option_text, option.id);
            TextView optionTextView = (TextView) optionView.findViewById(R.id.option_text);
            optionTextView.setText(option.text);

            if (questionType.equals(USER_INPUT_TYPE)) { // comment
                optionView.findViewById(R.id.option_pen).setVisibility(View.VISIBLE);
                hintText = option.text;
                commentOptionId = option.id;
                if (TextUtils.isEmpty(inputContent)) {
                    optionTextView.setText(hintText);
                    optionTextView.setTextColor(0xff929292);
                } else {
                    optionTextView.setText(inputContent);
                    optionTextView.setTextColor(0xff000000);
                }
            }
            // Draws the row from the stored checked state so a rebuilt row matches earlier taps.
            updateOptionStyle(optionView, option.checked, questionType);
            optionView.setOnClickListener(optionClickListener);
            return optionView;
        }


    };

    /**
     * Used at startup and by the refresh button. Success stores the survey and posts bindSurvey
     * through navigator; an invalid token logs out, and any other error brings back the refresh
     * panel.
     */
    private void loadSurvey() {
        progressLayout.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);
        techSurveyService.getTechSurvey(new BaseWebService.SingleAction<TechSurvey>() {
            @Override
            public void invoke(TechSurvey result) {
                onSurveyLoaded(result);
            }

            public void onSurveyLoaded(final TechSurvey result) {
                techSurvey = result;
                navigator.post(new Runnable() {
                    @Override
                    public void run() {
                        progressLayout.setVisibility(View.GONE);
                        bindSurvey();
                    }
                });
            }
        }, new BaseWebService.SingleAction<Integer>() {
            @Override
            public void invoke(Integer error) {
                onLoadError(error);
            }

            public void onLoadError(Integer error) {
                if (error == BaseWebService.INVALID_TOKEN) {
                    Utils.logoutAndGoLogin(TechSurveyActivity.this, true);
                } else {
                    navigator.post(new Runnable() {
                        @Override
                        public void run() {
                            progressLayout.setVisibility(View.GONE);
                            refreshLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }, this.getApplicationContext());
    }



    /**
     * The same model is sent on the yes path and on submit, so both carry the class id and survey
     * fields with only the details differing.
     */
    private void saveSurvey(TechSurveySaveModel.Detail[] details, BaseWebService.SingleAction<Integer> action) {
        saveModel.detail = details;
        techSurveyService.saveTechSurvey(saveModel, action);
    }

    /**
     * An answer exists when any option is checked or the comment is non-empty; a passing check
     * always clears the notification, and a failing one shows a notification only when asked to.
     */
    private boolean checkAnswered(boolean showNotification) {
        boolean result = checkedOptionCount > 0 || !TextUtils.isEmpty(inputContent);
        if (result) {
            topBarNotification.dismissNotification();
        } else {
            if (showNotification) {
                topBarNotification.showNotification(TopBarNotification.NO_ELEMENT_SELECTED);
            }
        }
        return result;
    }

}
