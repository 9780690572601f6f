/*
 * Runs a two-page survey screen. The first page asks a yes/no satisfaction question, and the
 * answer decides which question group the second page of a ViewSwitcher shows. A yes shows the
 * teacher, bounce or abort questions named by the CATEGORY_NAME intent extra; a no shows audio and
 * video quality questions. Most widget listeners write into the shared Answers object and then
 * call refreshButtons, which sets the navigation icons, whether submit is enabled and which
 * follow-up teacher questions are visible. Pressing submit shows a thanks layout, turns Answers
 * into a map through one of four build methods, and hands the result to SurveyManager.
 */
package com.ef.evc2015.survey.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Keep;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

public class GLSurveyActivity extends Activity {

    private static final String TAG = GLSurveyActivity.class.getSimpleName();

    /**
     * Compared against the CATEGORY_NAME intent extra in three switches: the yes answer, the
     * submit handler and refreshButtons. Each switch picks its question container, answer builder
     * or submit rule by this value, so a new category needs a case in all three.
     */
    public static final String CATEGORY_NAME_TEACHER = "GLClassSurvey";
    public static final String CATEGORY_NAME_BOUNCE = "GLBounceSurvey";
    public static final String CATEGORY_NAME_ABORT = "GLAbortSurvey";

    /**
     * Read once in onCreate from the launching intent and not changed afterwards.
     */
    private String categoryName;

    YesNoSelect satisfiedSelect;
    ViewGroup teacherContainer;
    ViewSwitcher switcher;
    Ranking teacherRanking;
    Select actionSuggestionSelect;
    Select favoriteAspectSelect;
    EditText teacherCommentInput;
    EditText abortCommentInput;
    EditText bounceCommentInput;
    Select audioQualitySelect;
    Select videoQualitySelect;
    ViewGroup techContainer;
    ImageButton navLeftButton;
    ImageButton navRightButton;
    Thanks thanksLayout;
    RelativeLayout navigator;
    View abortContainer;
    View bounceContainer;
    Select bounceProblemSelect;
    SelectAbortReason abortReasonSelect;

    /**
     * Single mutable record of everything answered so far. It is shared by all listeners,
     * refreshButtons and the build methods, and lives for the whole activity.
     */
    final Answers answers = new Answers();

    @Keep
    class Answers {
        /**
         * Separates "not answered yet" from the value of satisfied. onBackPressed sets it back to
         * false, and submit only sends data while it is true.
         */
        boolean satisfiedAnswered;
        boolean satisfied;
        int rank;

        /**
         * Index into the three action suggestion options. Index 2 reveals the tag select whose
         * choice goes into actionSuggestionEx.
         */
        int actionSuggestion = -1;
        int actionSuggestionEx = -1;
        int favoriteAspect = -1;

        /**
         * One flag per multi-select option, written by index from the quality listeners. The
         * lengths must match the four audio and three video options set in onCreate, or a click
         * would index past the array.
         */
        boolean audioQuality[] = new boolean[4];
        boolean videoQuality[] = new boolean[3];
        /**
         * Holds the last text reported by the matching TextWatcher, and stays null until the user
         * types in that field.
         */
        CharSequence techComment = null;

        CharSequence teacherComment = null;

        int bounceReason = -1;
        CharSequence bounceComment = null;

        int abortReason = -1;
        int abortMaterialSuggestion = -1;
        int abortTeacherSuggestion = -1;
        CharSequence abortComment = null;
    }

    /**
     * Turns each checked flag into its 1-based option number. The method counts first so the int
     * array can be sized exactly, then fills it in order; for example audioQuality {true, false,
     * true, false} becomes [1, 3]. If nothing is checked, an empty array is stored under the key
     * rather than the key being left out.
     */
    private Map<String, Object> buildTechAnswers() {
        final Map<String, Object> result = new HashMap<>();
        if (answers.audioQuality != null) {
            int cnt = 0, idx = 0;
            for (int i = 0; i < answers.audioQuality.length; ++i) {
                if (answers.audioQuality[i]) {
                    ++cnt;
                }
            }
            int[] values = new int[cnt];
            for (int i = 0; i < answers.audioQuality.length; ++i) {
                if (answers.audioQuality[i]) {
                    // idx only advances on checked entries, so the values stay packed at the front
                    // of the array in option order.
                    values[idx++] = i + 1;
                }
            }
            result.put("audioQuality", values);
        }
        if (answers.videoQuality != null) {
            int cnt = 0, idx = 0;
            for (int i = 0; i < answers.videoQuality.length; ++i) {
                if (answers.videoQuality[i]) {
                    ++cnt;
                }
            }
            int[] values = new int[cnt];
            for (int i = 0; i < answers.videoQuality.length; ++i) {
                if (answers.videoQuality[i]) {
                    values[idx++] = i + 1;
                }
            }
            result.put("videoQuality", values);
        }

        // The comment is sent only if the user typed at least once; text typed and then deleted is
        // still sent, as an empty string.
        if (answers.techComment != null) {
            result.put("techComment", answers.techComment.toString());
        }

        return result;
    }

    /**
     * teacherRank is always present. The suggestion keys are added only when
     * SurveyActivity.isRankSatisfied rejects the rank, and the favourite aspect only when one was
     * picked, so the map holds just what the visible questions produced.
     */
    private Map<String, Object> buildTeacherAnswers() {
        final Map<String, Object> result = new HashMap<>();
        result.put("teacherRank", answers.rank);
        if (!SurveyActivity.isRankSatisfied(answers.rank)) {
            if (answers.actionSuggestion >= 0) {
                int value = answers.actionSuggestion;
                // Maps the shown option index to its sent code: 0 becomes 1 and 1 becomes 2, but
                // index 2 becomes 4 because the third shown option is the OPTION4 blurb. For
                // example, picking the third option sends teacherActionSuggestion = 4.
                if (value == 2) {
                    value += 2;
                } else {
                    ++value;
                }
                result.put("teacherActionSuggestion", value);
                // The extra tag choice only counts when the third option is the current choice, so
                // a tag picked earlier and left after switching to option 0 or 1 is not sent.
                if (answers.actionSuggestion == 2 && answers.actionSuggestionEx >= 0) {
                    result.put("teacherActionSuggestionEx", answers.actionSuggestionEx + 1);
                }
            }
        }

        if (answers.favoriteAspect >= 0) {
            result.put("teacherActionRecommendation", answers.favoriteAspect + 1);
        }

        if (answers.teacherComment != null) {
            result.put("teacherComment", answers.teacherComment.toString());
        }

        return result;
    }

    /**
     * Sends the reason as a 1-based option number, so index 2 becomes 3. An unanswered -1 would
     * become 0, but refreshButtons keeps submit disabled until bounceReason >= 0.
     */
    private Map<String, Object> buildBounceAnswers() {
        final Map<String, Object> result = new HashMap<>();
        result.put("bounceReason", answers.bounceReason + 1);
        if (answers.bounceComment != null) {
            result.put("comment", answers.bounceComment.toString());
        }
        return result;
    }

    /**
     * The improvement key depends on the reason index: reason 0 sends materialImprovement and
     * reason 1 sends teacherImprovement, each 1-based. Reason 2 sends neither, which matches
     * refreshButtons allowing reason 2 to submit with no suggestion.
     */
    private Map<String, Object> buildAbortAnswers() {
        final Map<String, Object> result = new HashMap<>();
        result.put("abortReason", answers.abortReason + 1);
        if (answers.abortReason == 0) {
            result.put("materialImprovement", answers.abortMaterialSuggestion + 1);
        } else if (answers.abortReason == 1) {
            result.put("teacherImprovement", answers.abortTeacherSuggestion + 1);
        }
        if (answers.abortComment != null) {
            result.put("comment", answers.abortComment.toString());
        }
        return result;
    }

    /**
     * Attached to the question groups so that tapping outside a text field dismisses the keyboard.
     * Returning true consumes the touch, and that happens only when hideKeyboard reports the
     * keyboard was hidden.
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return hideKeyboard();
        }
    };

    /**
     * Focus is always cleared from the teacher comment field first. The boolean result is the
     * return of hideSoftInputFromWindow when that call is made, and it feeds the touch listener's
     * return value.
     */
    private boolean hideKeyboard() {
        teacherCommentInput.clearFocus();
        // Hide the soft keyboard for the currently focused view, if any:
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view != null) {
            IBinder binder = view.getWindowToken();
            if (binder != null)
                return inputManager.hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // With no focused view or no window token there is nothing to hide, and the touch is left
        // to the view.
        return false;
    }

    /**
     * The switcher has two pages: child 0 is the yes/no question and child 1 holds the follow-up
     * questions. On the first page Back behaves as normal and closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (switcher.getDisplayedChild() == 0) {
            super.onBackPressed();
        } else {
            // Clearing satisfiedAnswered before refreshButtons hides the submit button and swaps
            // the back icon to the close icon for the first page.
            answers.satisfiedAnswered = false;
            refreshButtons(answers);
            satisfiedSelect.resetButtons();
            switcher.setInAnimation(getApplicationContext(), R.anim.slide_in_left);
            switcher.setOutAnimation(getApplicationContext(), R.anim.slide_out_right);
            // With two children, showNext from page 1 wraps to page 0. The slide-left/right
            // animations set just above make it look like going back.
            switcher.showNext();
        }
    }

    /**
     * Must run after setContentView, because every findViewById here needs the inflated survey
     * layout. onCreate then adds the texts, options and listeners to the views looked up here.
     */
    void initViews() {
        satisfiedSelect = (YesNoSelect) findViewById(R.id.satisfied_select);
        teacherContainer = (ViewGroup) findViewById(R.id.view_teacher_container);
        abortContainer = findViewById(R.id.view_abort_container);
        switcher = (ViewSwitcher) findViewById(R.id.switcher);
        teacherRanking = (Ranking) findViewById(R.id.teacher_ranking);
        actionSuggestionSelect = (Select) findViewById(R.id.select_action_suggestion);
        favoriteAspectSelect = (Select) findViewById(R.id.select_favorite_aspect);
        teacherCommentInput = (EditText) findViewById(R.id.teacher_comment);
        audioQualitySelect = (Select) findViewById(R.id.select_audio_quality);
        videoQualitySelect = (Select) findViewById(R.id.select_video_quality);
        navLeftButton = (ImageButton) findViewById(R.id.btn_nav_left);
        navRightButton = (ImageButton) findViewById(R.id.btn_nav_right);
        thanksLayout = (Thanks) findViewById(R.id.layout_thanks);
        navigator = (RelativeLayout) findViewById(R.id.navigator);
        abortReasonSelect = (SelectAbortReason) findViewById(R.id.select_abort_reason);
        abortCommentInput = (EditText) findViewById(R.id.abort_comment);
        bounceCommentInput = (EditText) findViewById(R.id.bounce_comment);
        techContainer = (ViewGroup) findViewById(R.id.view_tech_container);
        bounceContainer = findViewById(R.id.view_bounce_container);
        bounceProblemSelect = (Select) findViewById(R.id.select_bounce_problem);

        TextWatcher bounceWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each keystroke updates the stored comment and re-runs refreshButtons. The abort
                // and tech watchers below do the same for their own fields.
                answers.bounceComment = charSequence;
                refreshButtons(answers);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };

        bounceCommentInput.addTextChangedListener(bounceWatcher);

        TextWatcher abortWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                answers.abortComment = charSequence;
                refreshButtons(answers);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };

        abortCommentInput.addTextChangedListener(abortWatcher);

        TextWatcher techWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                answers.techComment = charSequence;
                refreshButtons(answers);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };

        ((EditText) findViewById(R.id.tech_comment)).addTextChangedListener(techWatcher);

        // Unlike the other watchers, this one does not call refreshButtons, so teacher comment
        // text never changes whether submit is enabled.
        TextWatcher teacherCommentWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                answers.teacherComment = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        teacherCommentInput.addTextChangedListener(teacherCommentWatcher);

        ViewGroup teacherQuestions = (ViewGroup) findViewById(R.id.view_teacher_questions);
        ViewGroup techQuestions = (ViewGroup) findViewById(R.id.view_tech_questions);
        ViewGroup abortQuestions = (ViewGroup) findViewById(R.id.view_abort_questions);
        // Touches on the scrolling question groups go to touchListener so the keyboard can be
        // dismissed by tapping elsewhere. The bounce group gets no such listener.
        techQuestions.setOnTouchListener(touchListener);
        teacherQuestions.setOnTouchListener(touchListener);
        abortQuestions.setOnTouchListener(touchListener);

        // The left button is both close and back. onBackPressed decides which, using the current
        // switcher page.
        navLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_gl);

        initViews();

        // The placeholder is used both when the intent is missing and when the extra is absent.
        // teacherName is never null below, which the span and length code in onCreate rely on.
        String teacherName = "TEACHER NAME";
        if (getIntent() != null) {
            teacherName = getIntent().getStringExtra("SURVEY_TEACHER_NAME");
        }
        if (teacherName == null) {
            teacherName = "TEACHER NAME";
        }
        categoryName = getIntent().getStringExtra("CATEGORY_NAME");
        // Integer.MIN_VALUE is the default when an id extra is absent, and it is sent as is in the
        // result.
        final int teacherId = getIntent().getIntExtra("SURVEY_TEACHER_ID", Integer.MIN_VALUE);
        final int classId = getIntent().getIntExtra("SURVEY_CLASS_ID", Integer.MIN_VALUE);
        final String memberId = getIntent().getStringExtra("SURVEY_MEMBER_ID");

        // Tags later crash reports with the survey ids. onDestroy removes the same key.
        CrashReport.putUserData(this, BuglyUtilKt.getBUGLY_TAG_SURVEY(), "GL, teacher/class/member:" + teacherId + "/" + classId + "/" + memberId);

        // Submit hides the question UI and shows the thanks layout right away. The data is only
        // queued when the satisfaction question was answered, and setResult(RESULT_OK) is only set
        // in that case too.
        navRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                thanksLayout.setVisibility(View.VISIBLE);
                // After the thanks balloons start, any tap on the thanks layout closes the
                // activity.
                thanksLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                thanksLayout.startBalloonAnimation();
                satisfiedSelect.setVisibility(View.GONE);
                navigator.setVisibility(View.GONE);
                // From page 1, showNext wraps back to page 0, which now shows only the thanks
                // layout because the yes/no select and navigator are hidden.
                if (switcher.getDisplayedChild() != 0) {
                    switcher.setInAnimation(getApplicationContext(), R.anim.slide_in_right);
                    switcher.setOutAnimation(getApplicationContext(), R.anim.slide_out_left);
                    switcher.showNext();
                }

                if (answers.satisfiedAnswered) {
                    SurveyWebApiClient.SurveyResult result = new SurveyWebApiClient.SurveyResult();
                    // A yes picks the builder for the current category; a no always sends the tech
                    // answers, whatever the category.
                    if (answers.satisfied) {
                        switch (categoryName) {
                            case CATEGORY_NAME_TEACHER:
                                result.answers = buildTeacherAnswers();
                                break;
                            case CATEGORY_NAME_BOUNCE:
                                result.answers = buildBounceAnswers();
                                break;
                            case CATEGORY_NAME_ABORT:
                                result.answers = buildAbortAnswers();
                                break;
                        }
                    } else {
                        result.answers = buildTechAnswers();
                    }
                    // "satisfied" is encoded as 2 for yes and 1 for no, added on top of whichever
                    // map was built.
                    result.answers.put("satisfied", answers.satisfied ? 2 : 1);
                    result.surveyName = categoryName;
                    result.memberId = memberId;
                    result.classId = classId;
                    result.teacherId = teacherId;
                    result.deviceMode = Utils.getModelName();
                    result.appName = Utils.appNameWithVersion();
                    // SurveyManager takes over delivery. The log text calls this a queue, and the
                    // activity does not wait for a reply.
                    SurveyManager.submitSurveyResult(result);
                    setResult(RESULT_OK);
                    Log.d(TAG, MessageFormat.format("Submitted survey result to queue: {0}", result));
                }
            }
        });

        teacherRanking.setTitle(BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_RANKING));
        teacherRanking.setSubTitle(teacherName);

        refreshButtons(answers);

        satisfiedSelect.setTitle(BlurbService.getInstance().getString(BlurbEnum.SURVEY_SATISFIED_GL));

        actionSuggestionSelect.getSingleTagSelect().setTags(new String[]{
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_EX_OPTION1),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_EX_OPTION2),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_EX_OPTION3),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_EX_OPTION4),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_EX_OPTION5),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_EX_OPTION6),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_EX_OPTION7),});
        actionSuggestionSelect.getSingleTagSelect().setOnItemSelectedListener(new SingleTagSelect.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, Object text) {
                answers.actionSuggestionEx = index;
                refreshButtons(answers);
            }
        });
        teacherCommentInput.setHint(BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_COMMENT));

        abortCommentInput.setHint(BlurbService.getInstance().getString(BlurbEnum.SURVEY_GL_COMMENT));
        bounceCommentInput.setHint(BlurbService.getInstance().getString(BlurbEnum.SURVEY_GL_COMMENT));

        // title stays null when the blurb is missing, and then actionSuggestionSelect keeps its
        // layout title.
        CharSequence title = null;
        String titleText = BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION);
        if (titleText != null) {
            // indexOf finds the placeholder in the raw text, and that index is still valid after
            // replacing it, because the text before the first match is unchanged. For example "How
            // can ***TeacherName*** improve?" with "Ann" gives pos 8 and italics over 8..11. Only
            // the first occurrence is styled.
            int pos = titleText.indexOf("***TeacherName***");
            if (pos >= 0) {
                SpannableStringBuilder spanTxt = new SpannableStringBuilder(titleText.replace("***TeacherName***", teacherName));
                spanTxt.setSpan(new StyleSpan(Typeface.ITALIC), pos, pos + teacherName.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                title = spanTxt;
            } else {
                title = titleText;
            }
            actionSuggestionSelect.setTitle(title);
        }

        // Only three options are shown, with OPTION3 left out. This is why buildTeacherAnswers
        // sends index 2 as code 4.
        actionSuggestionSelect.setOptions(new String[]{
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_OPTION1),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_OPTION2),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_ACTION_SUGGESTION_OPTION4),
        });

        // String concatenation turns the spanned title into a plain String, so the italic teacher
        // name does not carry into this title.
        favoriteAspectSelect.setTitle(title + "\n" + BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_FAVORITE_ASPECT_TITLE));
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
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_TEACHER_FAVORITE_ASPECT_OPTION10),
        });

        // Choosing yes or no records the answer, shows only the matching container on page 2, and
        // slides there after a delay. The select stays disabled during the delay, so a second tap
        // cannot start another switch.
        satisfiedSelect.setOnItemChangedListener(new YesNoSelect.OnItemChangedListener() {
            @Override
            public void onChanged(boolean yes) {
                hideKeyboard();
                answers.satisfiedAnswered = true;
                answers.satisfied = yes;
                GLSurveyActivity.this.satisfiedSelect.setEnabled(false);
                // All four containers are hidden first, so only the one picked below is visible,
                // even after Back and a different answer.
                teacherContainer.setVisibility(View.GONE);
                techContainer.setVisibility(View.GONE);
                abortContainer.setVisibility(View.GONE);
                bounceContainer.setVisibility(View.GONE);
                if (yes) {
                    switch (categoryName) {
                        case CATEGORY_NAME_TEACHER:
                            teacherContainer.setVisibility(View.VISIBLE);
                            break;
                        case CATEGORY_NAME_BOUNCE:
                            bounceContainer.setVisibility(View.VISIBLE);
                            break;
                        case CATEGORY_NAME_ABORT:
                            abortContainer.setVisibility(View.VISIBLE);
                            break;
                    }
                } else {
                    techContainer.setVisibility(View.VISIBLE);
                }
                // The 500 ms delay lets the chosen button show before the page slides.
                // refreshButtons runs only after the switch, so the nav icons change together with
                // the page.
                switcher.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switcher.setInAnimation(getApplicationContext(), R.anim.slide_in_right);
                        switcher.setOutAnimation(getApplicationContext(), R.anim.slide_out_left);
                        switcher.showNext();
                        satisfiedSelect.setEnabled(true);
                        refreshButtons(answers);
                    }
                }, 500);
            }
        });

        // Both suggestions are reset to -1 on every selection, so a suggestion left from an
        // earlier reason cannot reach buildAbortAnswers. The new suggestion is then stored in the
        // field that matches the reason.
        abortReasonSelect.setOnItemSelectedListener(new SelectAbortReason.OnItemSelectedListener() {
            @Override
            public void onItemSelected(Integer abortReason, Integer suggestion) {
                answers.abortReason = abortReason;
                answers.abortMaterialSuggestion = -1;
                answers.abortTeacherSuggestion = -1;
                if (suggestion != null) {
                    if (abortReason == 0) {
                        answers.abortMaterialSuggestion = suggestion;
                    } else if (abortReason == 1) {
                        answers.abortTeacherSuggestion = suggestion;
                    }
                }
                hideKeyboard();
                refreshButtons(answers);
            }
        });

        teacherRanking.setOnRankChangedListener(new Ranking.OnRankChangedListener() {
            @Override
            public void onChanged(int rank) {
                hideKeyboard();
                // Only the first rank, moving from 0 to ranked, starts a fade. The transition must
                // begin before refreshButtons changes visibility so that the newly shown questions
                // fade in.
                if (answers.rank == 0) {
                    TransitionManager.beginDelayedTransition(teacherContainer, new Fade(Fade.IN));
                }
                answers.rank = rank;
                refreshButtons(answers);
            }
        });

        actionSuggestionSelect.setOnItemSelectedListener(new Select.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, boolean checked) {
                // The index drives refreshButtons: 0 or 1 allows submit, and 2 reveals the extra
                // tag select that must then be answered.
                answers.actionSuggestion = index;
                hideKeyboard();
                refreshButtons(answers);
            }
        });

        favoriteAspectSelect.setOnItemSelectedListener(new Select.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, boolean checked) {
                answers.favoriteAspect = index;
                hideKeyboard();
                refreshButtons(answers);
            }
        });

        // Multi-select calls report each toggle as an index with its checked state. The state is
        // stored per index, not as a single choice.
        audioQualitySelect.setMultiSelect(true);
        audioQualitySelect.setOptions(new String[]{
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_AUDIO_QUALITY_OPTION1),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_AUDIO_QUALITY_OPTION2),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_AUDIO_QUALITY_OPTION3),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_AUDIO_QUALITY_OPTION4),
        });
        audioQualitySelect.setOnItemSelectedListener(new Select.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, boolean checked) {
                answers.audioQuality[index] = checked;
                hideKeyboard();
                refreshButtons(answers);
            }
        });

        videoQualitySelect.setMultiSelect(true);
        videoQualitySelect.setOptions(new String[]{
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_VIDEO_QUALITY_OPTION1),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_VIDEO_QUALITY_OPTION2),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_VIDEO_QUALITY_OPTION3),
        });
        videoQualitySelect.setOnItemSelectedListener(new Select.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, boolean checked) {
                answers.videoQuality[index] = checked;
                hideKeyboard();
                refreshButtons(answers);
            }
        });

        bounceProblemSelect.setOptions(new String[]{
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_BOUNCE_PROBLEM_OPTION1),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_BOUNCE_PROBLEM_OPTION2),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_BOUNCE_PROBLEM_OPTION3),
                BlurbService.getInstance().getString(BlurbEnum.SURVEY_BOUNCE_PROBLEM_OPTION4),
        });
        bounceProblemSelect.setOnItemSelectedListener(new Select.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, boolean checked) {
                answers.bounceReason = index;
                hideKeyboard();
                refreshButtons(answers);
            }
        });
    }

    /**
     * Recomputes the whole navigation state from answers on every call, so calling it twice in a
     * row is harmless. Before the first question is answered, submit is invisible and left is a
     * close icon. On a no, submit needs any quality flag. On a yes, the category's rule decides
     * submit, and for teachers the rule also sets which follow-up questions show.
     */
    private void refreshButtons(Answers answers) {
        if (answers.satisfiedAnswered) {
            navRightButton.setVisibility(View.VISIBLE);
            navLeftButton.setBackgroundResource(R.drawable.ic_survey_back);
            if (answers.satisfied) {
                boolean ranked = answers.rank > 0;
                boolean canSubmit = false;

                // Submit starts disabled for a yes answer, and each category case only turns it on
                // when its rule is met.
                navRightButton.setEnabled(false);
                navRightButton.setBackgroundResource(R.drawable.ic_survey_submit_disabled);

                switch (categoryName) {
                    case CATEGORY_NAME_TEACHER:
                        boolean rankSatisfied = SurveyActivity.isRankSatisfied(answers.rank);
                        // Teacher rule: a satisfied rank needs a favourite aspect. Otherwise it
                        // needs suggestion 0 or 1, or any extra tag choice.
                        if (ranked) {
                            if (rankSatisfied) {
                                if (answers.favoriteAspect >= 0) {
                                    navRightButton.setEnabled(true);
                                    navRightButton.setBackgroundResource(R.drawable.ic_survey_submit);
                                }
                            } else if (answers.actionSuggestion >= 0 && answers.actionSuggestion < 2) {
                                navRightButton.setEnabled(true);
                                navRightButton.setBackgroundResource(R.drawable.ic_survey_submit);
                            } else if (answers.actionSuggestionEx >= 0) {
                                navRightButton.setEnabled(true);
                                navRightButton.setBackgroundResource(R.drawable.ic_survey_submit);
                            }
                        }
                        // With no rank yet, every follow-up question is hidden, so only the
                        // ranking is shown.
                        if (ranked == false) {
                            actionSuggestionSelect.setVisibility(View.GONE);
                            actionSuggestionSelect.getSingleTagSelect().setVisibility(View.GONE);
                            favoriteAspectSelect.setVisibility(View.GONE);
                            teacherCommentInput.setVisibility(View.GONE);
                        } else {
                            actionSuggestionSelect.setVisibility(rankSatisfied ? View.GONE : View.VISIBLE);
                            actionSuggestionSelect.getSingleTagSelect().setVisibility(
                                    answers.actionSuggestion == 2 ? View.VISIBLE : View.GONE);
                            favoriteAspectSelect.setVisibility(rankSatisfied ? View.VISIBLE : View.GONE);

                            // Once ranked, the container is pinned to the top, presumably to leave
                            // room for the follow-up questions shown below the ranking.
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) teacherContainer.getLayoutParams();
                            params.gravity = Gravity.TOP;
                            teacherContainer.setLayoutParams(params);
                        }


                        // The comment field is hidden here and shown again below only when the
                        // same submit rule as above is met, so it appears together with an enabled
                        // submit button.
                        teacherCommentInput.setVisibility(View.GONE);

                        if (ranked) {
                            if ((rankSatisfied && answers.favoriteAspect >= 0)
                                    || (!rankSatisfied && answers.actionSuggestion >= 0 && answers.actionSuggestion < 2)
                                    || (!rankSatisfied && answers.actionSuggestionEx >= 0)) {
                                teacherCommentInput.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    case CATEGORY_NAME_ABORT:
                        // Abort rule: reason 0 or 1 needs its matching suggestion, and reason 2
                        // can submit on its own. For example, reason 1 with teacher suggestion 0
                        // enables submit.
                        canSubmit = (answers.abortReason == 0 && answers.abortMaterialSuggestion >= 0)
                                || (answers.abortReason == 1 && answers.abortTeacherSuggestion >= 0)
                                || (answers.abortReason == 2);
                        navRightButton.setEnabled(canSubmit);
                        break;
                    case CATEGORY_NAME_BOUNCE:
                        canSubmit = answers.bounceReason >= 0;
                        navRightButton.setEnabled(canSubmit);
                        break;
                }
                // Brings the submit icon in line with the final enabled state for every category,
                // including the abort and bounce cases that set no icon themselves.
                navRightButton.setBackgroundResource(navRightButton.isEnabled()
                        ? R.drawable.ic_survey_submit : R.drawable.ic_survey_submit_disabled);
            } else {
                // On a no answer, any single checked audio or video option is enough to submit.
                // The comment alone is not enough.
                if (answers.audioQuality[0] || answers.audioQuality[1]
                        || answers.audioQuality[2] || answers.audioQuality[3]
                        || answers.videoQuality[0] || answers.videoQuality[1]
                        || answers.videoQuality[2]) {
                    navRightButton.setEnabled(true);
                    navRightButton.setBackgroundResource(R.drawable.ic_survey_submit);
                } else {
                    navRightButton.setEnabled(false);
                    navRightButton.setBackgroundResource(R.drawable.ic_survey_submit_disabled);
                }
            }
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the navigator layout while it
            // is hidden.
            navRightButton.setVisibility(View.INVISIBLE);
            navLeftButton.setBackgroundResource(R.drawable.ic_survey_close);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes the survey tag that onCreate added, so later crash reports are not labelled with
        // this survey's ids.
        CrashReport.removeUserData(this, BuglyUtilKt.getBUGLY_TAG_SURVEY());
    }
}
