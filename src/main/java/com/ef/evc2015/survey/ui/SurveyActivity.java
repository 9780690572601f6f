/*
 * Runs a two-page survey after a class and queues the answers for upload. The first page asks
 * whether the user was satisfied. A yes leads to teacher questions, or abort questions when the
 * category extra names the abort survey. A no leads to audio and video quality checkboxes. Every
 * widget listener writes into the shared `answers` object and then calls `updateViews`, which
 * recomputes what is visible and whether submit is enabled. Submit shows the thanks layout and,
 * once the first question has been answered, turns `answers` into a 1-based code map through
 * `buildAnswerMap` and hands it to `SurveyManager` with the ids read from the intent.
 */
package com.ef.evc2015.survey.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.transition.Fade;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ViewSwitcher;

import com.ef.evc2015.R;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.blurb.BlurbService;
import com.ef.evc2015.survey.SurveyManager;
import com.ef.evc2015.survey.SurveyWebApiClient;
import com.ef.evc2015.survey.ui.component.Ranking;
import com.ef.evc2015.survey.ui.component.Select;
import com.ef.evc2015.survey.ui.component.SelectAbortReason;
import com.ef.evc2015.survey.ui.component.SingleTagSelect;
import com.ef.evc2015.survey.ui.component.Thanks;
import com.ef.evc2015.survey.ui.component.YesNoSelect;
import com.ef.evc2015.utils.BuglyUtilKt;
import com.ef.evc2015.utils.Utils;
import com.tencent.bugly.crashreport.CrashReport;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

public class SurveyActivity extends Activity {
    @Keep
    class Answers {
        int rank;
        int actionSuggestion = -1;
        int actionSuggestionEx = -1;
        int favoriteAspect = -1;
        /**
         * The array sizes must match the number of options passed to `audioQualitySelect` (4) and
         * `videoQualitySelect` (3), because listeners index these arrays directly and
         * `updateViews` reads each slot by literal index.
         */
        boolean[] audioQuality = new boolean[4];
        boolean[] videoQuality = new boolean[3];
        CharSequence techComment = null;
        CharSequence teacherComment = null;

        int abortReason = -1;
        int abortMaterialSuggestion = -1;
        int abortTeacherSuggestion = -1;
        CharSequence abortComment = null;

        /**
         * `satisfied` has meaning only while `satisfiedAnswered` is true. Back navigation clears
         * `satisfiedAnswered` but leaves the other answers as they were.
         */
        boolean satisfied;
        boolean satisfiedAnswered;
    }

    private final static String TAG = "SurveyActivity";

    public final static String CATEGORY_NAME = "CATEGORY_NAME";
    public final static String CATEGORY_NAME_TEACHER = "ClassSurvey";
    public final static String CATEGORY_NAME_ABORT = "PLAbortSurvey";
    public final static String CATEGORY_NAME_EMPTY = "TechSurvey";
    public final static String TEACHER_ID = "SURVEY_TEACHER_ID";
    public final static String TEACHER_NAME = "SURVEY_TEACHER_NAME";
    public final static String CLASS_ID = "SURVEY_CLASS_ID";
    public final static String MEMBER_ID = "SURVEY_MEMBER_ID";
    public final static int NUM_STARS_SATISFIED = 4;

    /**
     * Stays null when the intent has no `CATEGORY_NAME` extra. Any value other than the abort or
     * tech names falls through to the teacher branches in `buildAnswerMap` and `updateViews`.
     */
    private String categoryName;

    YesNoSelect satisfiedSelect;

    ViewGroup teacherContainer;
    Ranking teacherRanking;
    Select actionSuggestionSelect;
    Select favoriteAspectSelect;
    EditText teacherCommentEdit;

    Select audioQualitySelect;
    Select videoQualitySelect;

    ViewGroup abortContainer;
    SelectAbortReason abortReasonSelect;
    EditText abortCommentEdit;

    ViewGroup teacherQuestions;
    ViewGroup techQuestions;
    ViewGroup abortQuestions;

    ViewSwitcher switcher;
    ImageButton navLeftButton;
    ImageButton navRightButton;
    RelativeLayout navigator;

    Thanks thanksLayout;

    final Answers answers = new Answers();

    /**
     * Returns null until the first question is answered, and the submit handler calls it only when
     * that answer exists. The satisfied flag is coded 2 for yes and 1 for no. A yes produces abort
     * codes, nothing extra for the tech category, or teacher codes. A no produces audio and video
     * lists plus the tech comment.
     */
    private Map<String, Object> buildAnswerMap() {
        Map<String, Object> answerMap = null;

        if (answers.satisfiedAnswered) {
            answerMap = new HashMap<>();

            answerMap.put("satisfied", answers.satisfied ? 2 : 1);

            if (answers.satisfied) {
                if (CATEGORY_NAME_ABORT.equals(categoryName)) {
                    // Abort reason 0 pairs with a material sub-answer and reason 1 with a teacher
                    // sub-answer. A sub-answer left at -1 is sent as 0.
                    answerMap.put("abortReason", answers.abortReason + 1);

                    if (answers.abortReason == 0) {
                        answerMap.put("materialImprovement", answers.abortMaterialSuggestion + 1);
                    } else if (answers.abortReason == 1) {
                        answerMap.put("teacherImprovement", answers.abortTeacherSuggestion + 1);
                    }

                    if (answers.abortComment != null) {
                        answerMap.put("comment", answers.abortComment.toString());
                    }
                } else if (CATEGORY_NAME_EMPTY.equals(categoryName)) {
                    // do nothing
                } else {
                    // The rank is sent as is, with no +1 shift, because 0 already means unrated.
                    answerMap.put("teacherRank", answers.rank);

                    if (!isRankSatisfied(answers.rank) && answers.actionSuggestion >= 0) {
                        // The third visible option is built from `OPTION4`, so indices 0, 1 and 2
                        // map to codes 1, 2 and 4. For example, index 2 gives 2 + 2 = 4.
                        answerMap.put("teacherActionSuggestion", answers.actionSuggestion == 2 ?
                                answers.actionSuggestion + 2 : answers.actionSuggestion + 1);

                        if (answers.actionSuggestion == 2 && answers.actionSuggestionEx >= 0) {
                            answerMap.put("teacherActionSuggestionEx", answers.actionSuggestionEx + 1);
                        }
                    }

                    // This code is added whenever an aspect was chosen, whatever the rank.
                    if (answers.favoriteAspect >= 0) {
                        answerMap.put("teacherActionRecommendation", answers.favoriteAspect + 1);
                    }

                    if (answers.teacherComment != null) {
                        answerMap.put("teacherComment", answers.teacherComment.toString());
                    }
                }
            } else {
                // Turns the checkbox flags into a list of 1-based positions of the checked ones.
                // For example, {false, true, false, true} counts 2, then fills [2, 4]. When
                // nothing is checked, an empty array is stored.
                if (answers.audioQuality != null) {
                    int count = 0;

                    for (int i = 0; i < answers.audioQuality.length; i++) {
                        if (answers.audioQuality[i]) {
                            count++;
                        }
                    }

                    int[] qualities = new int[count];
                    int index = 0;

                    for (int i = 0; i < answers.audioQuality.length; i++) {
                        if (answers.audioQuality[i]) {
                            qualities[index++] = i + 1;
                        }
                    }

                    answerMap.put("audioQuality", qualities);
                }

                if (answers.videoQuality != null) {
                    int count = 0;

                    for (int i = 0; i < answers.videoQuality.length; i++) {
                        if (answers.videoQuality[i]) {
                            count++;
                        }
                    }

                    int[] qualities = new int[count];
                    int index = 0;

                    for (int i = 0; i < answers.videoQuality.length; i++) {
                        if (answers.videoQuality[i]) {
                            qualities[index++] = i + 1;
                        }
                    }

                    answerMap.put("videoQuality", qualities);
                }

                if (answers.techComment != null) {
                    answerMap.put("techComment", answers.techComment.toString());
                }
            }
        }
        return answerMap;
    }

    /**
     * The rank must be above `NUM_STARS_SATISFIED` (4), so 5 counts as satisfied and 4 or less
     * does not. This split decides between the favorite-aspect question and the improvement
     * question.
     */
    static boolean isRankSatisfied(int ranking) {
        return ranking > NUM_STARS_SATISFIED;
    }

    /**
     * Returning true consumes the touch, so a tap on a question container that closes the keyboard
     * goes no further.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return hideKeyboard();
        }
    };

    /**
     * Returns false when nothing holds focus, so the touch is left to the view. Otherwise it returns
     * whatever the input manager reports about hiding the keyboard.
     */
    private boolean hideKeyboard() {
        // Clears focus on the teacher comment first, so only a field that is still focused
        // afterwards triggers the hide request.
        teacherCommentEdit.clearFocus();

        boolean result = false;

        if (getCurrentFocus() != null) {
            result = ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // The switcher holds the satisfied question and the question page. On the first page, back
        // closes the activity.
        int pageIndex = switcher.getDisplayedChild();


        if (pageIndex == 0) {
            super.onBackPressed();
        } else {
            // Clearing the flag makes `updateViews` hide submit and show the close icon.
            // `resetButtons` clears the yes/no choice so it can be answered again. `showNext` on a
            // two-child switcher returns to the first page, sliding in from the left.
            answers.satisfiedAnswered = false;

            updateViews(answers);

            satisfiedSelect.resetButtons();

            switcher.setInAnimation(getApplicationContext(), R.anim.slide_in_left);
            switcher.setOutAnimation(getApplicationContext(), R.anim.slide_out_right);
            switcher.showNext();
        }
    }

    /**
     * Must run right after `setContentView` and before `onCreate` uses any of these fields.
     */
    private void bindViews() {
        satisfiedSelect = (YesNoSelect) findViewById(R.id.satisfied_select);

        teacherContainer = (ViewGroup) findViewById(R.id.view_teacher_container);
        abortContainer = (ViewGroup) findViewById(R.id.view_abort_container);

        switcher = (ViewSwitcher)findViewById(R.id.switcher);

        teacherRanking = (Ranking)findViewById(R.id.teacher_ranking);
        actionSuggestionSelect = (Select)findViewById(R.id.select_action_suggestion);
        favoriteAspectSelect = (Select)findViewById(R.id.select_favorite_aspect);
        teacherCommentEdit = (EditText)findViewById(R.id.teacher_comment);

        audioQualitySelect = (Select)findViewById(R.id.select_audio_quality);
        videoQualitySelect = (Select)findViewById(R.id.select_video_quality);

        teacherQuestions = (ViewGroup)findViewById(R.id.view_teacher_questions);
        techQuestions = (ViewGroup)findViewById(R.id.view_tech_questions);
        abortQuestions = (ViewGroup)findViewById(R.id.view_abort_questions);

        navLeftButton = (ImageButton)findViewById(R.id.btn_nav_left);
        navRightButton = (ImageButton)findViewById(R.id.btn_nav_right);

        thanksLayout = (Thanks)findViewById(R.id.layout_thanks);
        navigator = (RelativeLayout)findViewById(R.id.navigator);

        abortReasonSelect = (SelectAbortReason)findViewById(R.id.select_abort_reason);
        abortCommentEdit = (EditText)findViewById(R.id.abort_comment);
        abortCommentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Keeps the CharSequence the watcher receives. `buildAnswerMap` takes its string
                // form only at submit time.
                answers.abortComment = s;

                updateViews(answers);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        EditText techCommentEdit = (EditText)findViewById(R.id.tech_comment);
        techCommentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                answers.techComment = s;

                updateViews(answers);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        teacherCommentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Does not call `updateViews`, because no visibility or submit rule reads the
                // teacher comment.
                answers.teacherComment = s;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Touching blank space in any question page dismisses the soft keyboard.
        techQuestions.setOnTouchListener(touchListener);
        teacherQuestions.setOnTouchListener(touchListener);
        abortQuestions.setOnTouchListener(touchListener);

        navLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The left button shares back-press behaviour: it closes the activity on the first
                // page and returns to it from the second.
                hideKeyboard();

                onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_survey);

        bindViews();

        // Leaves `categoryName` null when the extra is absent, which selects the teacher flow.
        if (getIntent().hasExtra(CATEGORY_NAME)) {
            categoryName = getIntent().getStringExtra(CATEGORY_NAME);
        }

        String teacherName = "TEACHER NAME";

        if (getIntent() != null) {
            teacherName = getIntent().getStringExtra(TEACHER_NAME);
        }

        if (teacherName == null) {
            teacherName = "TEACHER NAME";
        }

        // Missing ids default to `Integer.MIN_VALUE` and are sent as that value. The ids are
        // attached to crash reports under the survey tag, which `onDestroy` removes.
        final int teacherId = getIntent().getIntExtra(TEACHER_ID, Integer.MIN_VALUE);
        final int classId = getIntent().getIntExtra(CLASS_ID, Integer.MIN_VALUE);
        final String memberId = getIntent().getStringExtra(MEMBER_ID);
        CrashReport.putUserData(this, BuglyUtilKt.getBUGLY_TAG_SURVEY(), "teacher/class/member:" + teacherId + "/" + classId + "/" + memberId);

        // Submit works the same way when reached through `callOnClick` in `updateViews`. It shows
        // the thanks layout, whose click finishes the activity, hides the yes/no row and
        // navigator, and flips the switcher to its other child.
        navRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();

                thanksLayout.setVisibility(View.VISIBLE);
                thanksLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                thanksLayout.startBalloonAnimation();
                satisfiedSelect.setVisibility(View.GONE);
                navigator.setVisibility(View.GONE);

                switcher.setInAnimation(getApplicationContext(), R.anim.slide_in_right);
                switcher.setOutAnimation(getApplicationContext(), R.anim.slide_out_left);
                switcher.showNext();

                if (answers.satisfiedAnswered) {
                    SurveyWebApiClient.SurveyResult result = new SurveyWebApiClient.SurveyResult();

                    result.answers = buildAnswerMap();
                    result.memberId = memberId;
                    result.classId = classId;
                    result.teacherId = teacherId;
                    result.surveyName = categoryName;
                    result.deviceMode = Utils.getModelName();
                    result.appName = Utils.appNameWithVersion();

                    // Submit result.
                    SurveyManager.submitSurveyResult(result);
                    // RESULT_OK is only set when a result was queued.
                    setResult(RESULT_OK);

                    Log.d(TAG, MessageFormat.format("Submitted survey result to queue: {0}", result));
                }
            }
        });

        // `updateViews` runs before any answer exists, so the first page starts with submit
        // invisible and the close icon on the left.
        teacherRanking.setTitle(BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_RANKING));
        teacherRanking.setSubTitle(teacherName);

        updateViews(answers);

        satisfiedSelect.setTitle(BlurbService.getInstance().getString(BlurbEnum.SURVEY_SATISFIED));

        // Seven follow-up tags, shown only for improvement option index 2. The chosen tag index 0
        // to 6 becomes code 1 to 7.
        actionSuggestionSelect.getSingleTagSelect().setTags(new String[] {
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_EX_OPTION1),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_EX_OPTION2),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_EX_OPTION3),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_EX_OPTION4),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_EX_OPTION5),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_EX_OPTION6),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_EX_OPTION7)
        });

        actionSuggestionSelect.getSingleTagSelect().setOnItemSelectedListener(new SingleTagSelect.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, Object tag) {
                answers.actionSuggestionEx = index;

                updateViews(answers);
            }
        });

        teacherCommentEdit.setHint(BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_COMMENT));
        abortCommentEdit.setHint(BlurbService.getInstance().getString(BlurbEnum.SURVEY_GL_COMMENT));

        CharSequence actionSuggestion = null;
        String actionSuggestionTitle = BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION);

        if (actionSuggestionTitle != null) {
            // Placeholder in the blurb text that is replaced with the teacher's name.
            String tag = "***TeacherName***";
            // After `replace`, `tagIndex` marks where the teacher's name starts, so the italic
            // span covers exactly the name. For "How can ***TeacherName*** improve?" with the name
            // "Ann", the tag sits at index 8 and the span covers [8, 11) of "How can Ann
            // improve?". `replace` substitutes every occurrence, but only the first is italicised.
            int tagIndex = actionSuggestionTitle.indexOf(tag);

            if (tagIndex >= 0) {
                actionSuggestionTitle = actionSuggestionTitle.replace(tag, teacherName);

                SpannableStringBuilder ssb = new SpannableStringBuilder(actionSuggestionTitle);
                ssb.setSpan(new StyleSpan(Typeface.ITALIC), tagIndex, tagIndex + teacherName.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                actionSuggestion = ssb;
            } else {
                actionSuggestion = actionSuggestionTitle;
            }

            actionSuggestionSelect.setTitle(actionSuggestion);
        }

        actionSuggestionSelect.setOptions(new String[]{
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_OPTION1),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_OPTION2),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_OPTION4)
        });
        // Concatenating with a String turns the title into plain text, so the italic span does not
        // carry over to this title.
        favoriteAspectSelect.setTitle(actionSuggestion + "\n" + BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_FAVORITE_ASPECT_TITLE));
        favoriteAspectSelect.setOptions(new String[]{
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_FAVORITE_ASPECT_OPTION1),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_FAVORITE_ASPECT_OPTION2),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_FAVORITE_ASPECT_OPTION3),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_FAVORITE_ASPECT_OPTION4),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_FAVORITE_ASPECT_OPTION5),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_FAVORITE_ASPECT_OPTION6),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_FAVORITE_ASPECT_OPTION7),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_FAVORITE_ASPECT_OPTION8),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_FAVORITE_ASPECT_OPTION9),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_FAVORITE_ASPECT_OPTION10)
        });

        // Records the answer, then prepares the second page while the yes/no select is disabled.
        // The page switch and re-enable happen 500 ms later. Disabling in between stops another
        // tap from changing the answer before the page moves.
        satisfiedSelect.setOnItemChangedListener(new YesNoSelect.OnItemChangedListener() {
            @Override
            public void onChanged(boolean selected) {
                answers.satisfiedAnswered = true;
                answers.satisfied = selected;

                satisfiedSelect.setEnabled(false);

                teacherQuestions.setVisibility(selected ? View.VISIBLE : View.GONE);
                techQuestions.setVisibility(selected ? View.GONE : View.VISIBLE);

                switcher.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switcher.setInAnimation(getApplicationContext(), R.anim.slide_in_right);
                        switcher.setOutAnimation(getApplicationContext(), R.anim.slide_out_left);
                        switcher.showNext();

                        satisfiedSelect.setEnabled(true);

                        // Runs after the switch, so in the tech-only category the automatic submit
                        // in `updateViews` fires once the question page is showing.
                        updateViews(answers);
                    }
                }, 500);
            }
        });

        teacherRanking.setOnRankChangedListener(new Ranking.OnRankChangedListener() {
            @Override
            public void onChanged(int rank) {
                hideKeyboard();

                // Only the first rating, when the rank moves from 0, fades in the follow-up
                // questions. Later rank changes update without a transition.
                if (answers.rank == 0) {
                    TransitionManager.beginDelayedTransition(teacherContainer, new Fade(Fade.IN));
                }

                answers.rank = rank;

                updateViews(answers);
            }
        });

        actionSuggestionSelect.setOnItemSelectedListener(new Select.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, boolean selected) {
                answers.actionSuggestion = index;

                hideKeyboard();

                updateViews(answers);
            }
        });

        favoriteAspectSelect.setOnItemSelectedListener(new Select.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, boolean selected) {
                answers.favoriteAspect = index;

                hideKeyboard();

                updateViews(answers);
            }
        });

        audioQualitySelect.setMultiSelect(true);
        audioQualitySelect.setOptions(new String[] {
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_AUDIO_QUALITY_OPTION1),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_AUDIO_QUALITY_OPTION2),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_AUDIO_QUALITY_OPTION3),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_AUDIO_QUALITY_OPTION4)
        });
        audioQualitySelect.setOnItemSelectedListener(new Select.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, boolean selected) {
                answers.audioQuality[index] = selected;

                hideKeyboard();

                updateViews(answers);
            }
        });

        videoQualitySelect.setMultiSelect(true);
        videoQualitySelect.setOptions(new String[] {
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_VIDEO_QUALITY_OPTION1),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_VIDEO_QUALITY_OPTION2),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_VIDEO_QUALITY_OPTION3)
        });
        videoQualitySelect.setOnItemSelectedListener(new Select.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, boolean selected) {
                answers.videoQuality[index] = selected;

                hideKeyboard();

                updateViews(answers);
            }
        });

        abortReasonSelect.setOnItemSelectedListener(new SelectAbortReason.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Integer index, Integer secondaryIndex) {
                // Both sub-answers reset on every selection, so switching reasons never carries
                // over a sub-answer from another reason. A null secondary index leaves them at -1,
                // which keeps submit disabled for reasons 0 and 1.
                answers.abortReason = index;
                answers.abortMaterialSuggestion = -1;
                answers.abortTeacherSuggestion = -1;

                if (secondaryIndex != null) {
                    if (index == 0) {
                        answers.abortMaterialSuggestion = secondaryIndex;
                    } else if (index == 1) {
                        answers.abortTeacherSuggestion = secondaryIndex;
                    }
                }

                hideKeyboard();

                updateViews(answers);
            }
        });
    }

    /**
     * Recomputes the page from `answers` alone and is called after every change. Before the first
     * answer, submit is hidden. After it, the left button becomes a back icon. For a yes, submit
     * starts disabled and is enabled only when the branch's rule is met. For a no, any checked
     * quality box enables it.
     */
    private void updateViews(Answers answers) {
        if (answers.satisfiedAnswered) {
            navRightButton.setVisibility(View.VISIBLE);

            navLeftButton.setBackgroundResource(R.drawable.ic_survey_back);

            if (answers.satisfied) {
                navRightButton.setEnabled(false);
                navRightButton.setBackgroundResource(R.drawable.ic_survey_submit_disabled);

                if (CATEGORY_NAME_ABORT.equals(categoryName)) {
                    abortContainer.setVisibility(View.VISIBLE);
                    teacherContainer.setVisibility(View.GONE);

                    // Reason 2 needs no sub-answer. Reasons 0 and 1 need their matching sub-answer
                    // at 0 or above.
                    if ((answers.abortReason == 0 && answers.abortMaterialSuggestion >= 0) ||
                            (answers.abortReason == 1 && answers.abortTeacherSuggestion >= 0) ||
                            (answers.abortReason == 2)) {
                        navRightButton.setEnabled(true);
                        navRightButton.setBackgroundResource(R.drawable.ic_survey_submit);
                    }

                } else if (CATEGORY_NAME_EMPTY.equals(categoryName)) {
                    // In the tech-only category a yes needs no more answers, so submit fires at
                    // once. `callOnClick` calls the listener directly, so the disabled state set
                    // above does not block it.
                    navRightButton.callOnClick();
                } else {
                    abortContainer.setVisibility(View.GONE);
                    teacherContainer.setVisibility(View.VISIBLE);

                    boolean teacherRatingApplied = answers.rank > 0;
                    boolean teacherRatingSatisfied = isRankSatisfied(answers.rank);

                    // With rank 5, choosing a favorite aspect enables submit. With rank 3, option
                    // 0 or 1 enables it, but option 2 waits until a tag is chosen.
                    if (teacherRatingApplied) {
                        if (teacherRatingSatisfied) {
                            if (answers.favoriteAspect >= 0) {
                                navRightButton.setEnabled(true);
                                navRightButton.setBackgroundResource(R.drawable.ic_survey_submit);
                            }
                        } else {
                            if ((answers.actionSuggestion >= 0 && answers.actionSuggestion < 2) ||
                                    (answers.actionSuggestion == 2 && answers.actionSuggestionEx >= 0)) {
                                navRightButton.setEnabled(true);
                                navRightButton.setBackgroundResource(R.drawable.ic_survey_submit);
                            }
                        }
                    }

                    if (!teacherRatingApplied) {
                        actionSuggestionSelect.setVisibility(View.GONE);
                        actionSuggestionSelect.getSingleTagSelect().setVisibility(View.GONE);
                        favoriteAspectSelect.setVisibility(View.GONE);
                        teacherCommentEdit.setVisibility(View.GONE);
                    } else {
                        actionSuggestionSelect.setVisibility(teacherRatingSatisfied ? View.GONE : View.VISIBLE);
                        actionSuggestionSelect.getSingleTagSelect().setVisibility(answers.actionSuggestion == 2 ? View.VISIBLE : View.GONE);
                        favoriteAspectSelect.setVisibility(teacherRatingSatisfied ? View.VISIBLE : View.GONE);
                        // Once a rank exists, the teacher container is pinned to the top of its
                        // frame so the questions that appear below it have room.
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) teacherContainer.getLayoutParams();
                        lp.gravity = Gravity.TOP;
                        teacherContainer.setLayoutParams(lp);
                    }

                    // Hidden by default on every refresh, then shown only when the condition below
                    // holds.
                    teacherCommentEdit.setVisibility(View.GONE);

                    // This mirrors the submit rule above: option index 2 shows the comment only
                    // once a tag is chosen.
                    if (teacherRatingApplied && ((teacherRatingSatisfied && answers.favoriteAspect >= 0) ||
                            (!teacherRatingSatisfied && answers.actionSuggestion >= 0 && answers.actionSuggestion < 2) ||
                            (!teacherRatingSatisfied && answers.actionSuggestionEx >= 0))) {
                        teacherCommentEdit.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                abortContainer.setVisibility(View.GONE);
                teacherContainer.setVisibility(View.GONE);

                // The literal indices assume the 4 audio and 3 video slots allocated in `Answers`.
                if (answers.audioQuality[0] || answers.audioQuality[1] || answers.audioQuality[2] || answers.audioQuality[3] ||
                        answers.videoQuality[0] || answers.videoQuality[1] || answers.videoQuality[2])
                {
                    navRightButton.setEnabled(true);
                    navRightButton.setBackgroundResource(R.drawable.ic_survey_submit);
                } else {
                    navRightButton.setEnabled(false);
                    navRightButton.setBackgroundResource(R.drawable.ic_survey_submit_disabled);
                }
            }
        } else {
            navRightButton.setVisibility(View.INVISIBLE);
            navLeftButton.setBackgroundResource(R.drawable.ic_survey_close);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the survey-tagged user data that `onCreate` attached to crash reports.
        CrashReport.removeUserData(this, BuglyUtilKt.getBUGLY_TAG_SURVEY());
    }
}
