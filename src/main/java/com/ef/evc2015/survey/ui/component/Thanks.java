/*
 * Thank-you panel: it inflates its layout, passes clicks on its OK button to the listener stored
 * by setOnClickListener, and can slide its balloon image into place.
 */
package com.ef.evc2015.survey.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ef.evc2015.R;

public class Thanks extends LinearLayout {
    View.OnClickListener clickListener = null;

    public Thanks(Context context) {
        super(context);
        initViews(context);
    }

    public Thanks(Context context,AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }
    ImageView balloonImage;

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_survey_thanks, this);

        balloonImage = (ImageView)findViewById(R.id.img_balloon);
        View okButton = findViewById(R.id.btn_ok);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(clickListener != null){
                    clickListener.onClick(v);
                }
            }
        });
    }

    /**
     * Stores the listener instead of passing it to super, so only taps on the OK button reach it,
     * and taps elsewhere on the panel do not.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l){
        this.clickListener = l;
    }

    public void startBalloonAnimation(){
        // Moves the balloon from whatever vertical offset it has back to its laid-out position
        // over one second.
        balloonImage.animate().translationY(0).setDuration(1000).start();
    }
}
