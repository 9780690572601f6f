/*
 * A horizontal row showing a sequence label next to a message. Both text views are looked up in
 * onFinishInflate, so the setters work only after the view is inflated from XML that holds
 * children with those ids.
 */
package com.ef.evc2015.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ef.evc2015.R;

public class RtcSequencedTextView extends LinearLayout {

    private TextView sequenceTextView;
    private TextView msgTextView;

    public RtcSequencedTextView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    /**
     * The orientation is not set here, so it comes from the XML attributes, with LinearLayout's
     * default otherwise.
     */
    public RtcSequencedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        sequenceTextView = (TextView) findViewById(R.id.tv_seqtv_sequence);
        msgTextView = (TextView) findViewById(R.id.tv_seqtv_msg);
    }

    public void setSequenceAndMsg(CharSequence seq, CharSequence msg) {
        setSequenceString(seq);
        setMsg(msg);
    }

    public void setSequenceString(CharSequence seq) {
        sequenceTextView.setText(seq);
    }

    public void setMsg(CharSequence msg) {
        msgTextView.setText(msg);
    }

}
