/*
 * Card that shows one class's topic image, topic, teacher and local start time, and passes taps on
 * its close and enter controls to a Callback set by the host. setClassInfo fills the fields from a
 * survey class record, and show slides the card in or out vertically.
 */
package com.ef.evc2015.gl;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ef.evc2015.R;
import com.ef.evc2015.gl.web.LoadGLClassResponse;
import com.ef.evc2015.user.User;
import com.ef.evc2015.view.PicassoImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GLSurveyEntryView extends RelativeLayout {

    ImageView closeButton;
    /**
     * Supplied through setCallback; until then, taps on either control are ignored.
     */
    public interface Callback {
        void onClose();
        void onEnter();
    }

    PicassoImageView topicImage;
    TextView topicText;
    TextView dateText;
    TextView teacherText;
    TextView enterButton;
    Callback callback;

    public GLSurveyEntryView(Context context) {
        this(context, null);
    }

    public GLSurveyEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_gl_survey_entry, this);
        topicImage = (PicassoImageView)findViewById(R.id.img_gl_class_topic);
        topicText = (TextView)findViewById(R.id.tv_class_topic);
        dateText = (TextView)findViewById(R.id.tv_class_date);
        teacherText = (TextView)findViewById(R.id.tv_class_teacher);
        enterButton = (TextView) findViewById(R.id.tv_survey_enter);
        closeButton = (ImageView)findViewById(R.id.img_survey_close);

        topicImage.setCircular(true);
        // This circular placeholder stays until the image requested in setClassInfo loads.
        topicImage.setImageResource(R.drawable.ic_gl_survey_entry_topic_placeholder);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback!= null)
                    callback.onClose();
            }
        });
        enterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(callback!= null) {
                    callback.onEnter();
                }
            }

        });
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setClassInfo(LoadGLClassResponse.ClassForSurvey classInfo) {
        // The class carries a path relative to the user's resource CDN domain, so the two are
        // joined here.
        String topicImgUrl = User.getCurrentUser().getResourceCdnDomain() + classInfo.topicImageUrl;
        // load topic img by picasso
        Picasso.with(getContext()).load(topicImgUrl).into((Target) topicImage);
        topicText.setText(classInfo.topic);
        teacherText.setText(classInfo.teacherName);
        String classStartTime = classInfo.classStartTime;
        // Expects a timestamp with a numeric zone offset such as +0800 after the seconds; a
        // mismatch only prints the trace and leaves the date text as it was.
        SimpleDateFormat parserSDF = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            Date date = parserSDF.parse(classStartTime);
            String skeleton =  "HH:mm, EEEE, d MMMM";
            // getBestDateTimePattern orders the skeleton's fields for the display locale, so hour,
            // minute, weekday, day and month appear in local order.
            String datePattern = DateFormat.getBestDateTimePattern(getResources().getConfiguration().locale, skeleton);
            SimpleDateFormat myDateFormat = new SimpleDateFormat(datePattern);
            // Formats in the device's current time zone, converting from the offset given in the
            // source string.
            myDateFormat.setTimeZone(Calendar.getInstance().getTimeZone());
            dateText.setText(myDateFormat.format(date));
            Log.d("GLSurveyEntryView", "setClassInfo: " + classStartTime + ", " + myDateFormat.format(date));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * translationY 0 puts the card at its laid-out spot, and getHeight() moves it down by its own
     * height; before layout the height is 0, so hiding then has no effect.
     */
    public void show(boolean isShown) {
        this.animate().translationY(isShown ? 0 : getHeight()).start();
    }
}
