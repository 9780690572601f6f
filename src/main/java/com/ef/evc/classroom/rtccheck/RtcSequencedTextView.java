/*
 * Horizontal row that shows a sequence label beside a message, using two TextViews found by id
 * after the layout is inflated.
 */
package com.ef.evc.classroom.rtccheck;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ef.evc.classroom.R;

/**
 * 支持设置编号的TextView
 */
public class RtcSequencedTextView extends LinearLayout {


    private TextView sequenceView;
    private TextView messageView;

    public RtcSequencedTextView(Context context) {
        super(context);
        // Orientation is set only here; the XML constructor leaves it to the layout attributes.
        setOrientation(HORIZONTAL);
    }

    public RtcSequencedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflating layout must declare children with these ids. Until this runs, the fields
        // are null and the setters below throw NullPointerException.
        sequenceView = (TextView) findViewById(R.id.tv_seqtv_sequence);
        messageView = (TextView) findViewById(R.id.tv_seqtv_msg);
    }

    /**
     * 同时设置sequence和msg
     */
    public void setSequenceAndMsg(CharSequence sequenceString, CharSequence msg) {
        setSequenceString(sequenceString);
        setMsg(msg);
    }

    public void setSequenceString(CharSequence sequenceString) {
        sequenceView.setText(sequenceString);
    }

    public void setMsg(CharSequence msg) {
        messageView.setText(msg);
    }

}
