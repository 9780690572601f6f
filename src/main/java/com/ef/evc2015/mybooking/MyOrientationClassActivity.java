/*
 * Shows a single GL fragment, declared in the layout, in orientation-class mode, with a back image
 * that runs the normal back handling. The survey delegate methods do nothing here. refreshPage is
 * empty, isClassSurveyDismissed always answers false, and dismissals are never stored.
 */
package com.ef.evc2015.mybooking;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ef.evc2015.R;
import com.ef.evc2015.notification.TopBarNotification;
import com.ef.evc2015.utils.Logger;

public class MyOrientationClassActivity extends ClassHostBaseActivity implements ClassSurveyDelegate {
    private static final String TAG = MyOrientationClassActivity.class.getSimpleName();

    private TopBarNotification topBarNotification;
    private ImageView backButton;
    private GLFragment glFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(TAG, "onCreate");

        setContentView(R.layout.activity_my_orientation_class);
        // The back image id comes from the com.ef.evc2015.kids resource class rather than the
        // app's R.
        backButton = (ImageView) findViewById(com.ef.evc2015.kids.R.id.img_back);
        // The fragment is created by setContentView from the layout, so it can be looked up and
        // flagged here in onCreate.
        glFragment = (GLFragment) getSupportFragmentManager().findFragmentById(R.id.oc_fragment_gl);
        glFragment.setOrientationClass(true);

        topBarNotification = new TopBarNotification(this, findViewById(R.id.notificationLayout));

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image click goes through onBackPressed, so it behaves exactly like the
                // system back key.
                onBackPressed();
            }
        });

    }

    @Override
    protected void refreshPage(boolean showLoading) {
    }

    @Override
    public TopBarNotification getTopBarNotification() {
        // The notification bar is built in onCreate, so this returns null if it is called before
        // then.
        return topBarNotification;
    }

    @Override
    public void doEnterSurvey(String deeplink) {
    }

    @Override
    public void doEnterSurvey(int classId, String teacherName, int teacherId, String surveyName) {
    }

    @Override
    public boolean isClassSurveyDismissed(String classType, int classId) {
        // always return false;
        return false;
    }

    @Override
    public void setLastDismissedClassId(String classType, int classId) {
        // do nothing
    }
}
