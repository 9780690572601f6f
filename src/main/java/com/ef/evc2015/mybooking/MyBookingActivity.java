/*
 * Hosts the booking screen. It chooses a tab mode from the current user's PL and GL access, builds
 * a MyBookingTabHost inside a container view, and puts the user panel in a side drawer. The
 * top-left image either toggles that drawer or acts as a back button, depending on the last call
 * to updateFrameInfo. Survey requests arrive as a deeplink or as explicit ids and open
 * SurveyActivity or GLSurveyActivity with request code 102. The isPLSurvey and surveyClassId
 * fields, set at launch, decide where the result goes. Dismissed surveys are remembered per class
 * type in the default shared preferences.
 */
package com.ef.evc2015.mybooking;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ef.evc.classroom.main.ResourceDownloadManager;
import com.ef.evc.classroom.tracking.AdobeTrackManager;
import com.ef.evc2015.R;
import com.ef.evc2015.dev.EntryControllerActivity;
import com.ef.evc2015.notification.TopBarNotification;
import com.ef.evc2015.survey.ui.GLSurveyActivity;
import com.ef.evc2015.survey.ui.SurveyActivity;
import com.ef.evc2015.upgrade.UpgradeManager;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.DeviceSupport;
import com.ef.evc2015.utils.Logger;

public class MyBookingActivity extends ClassHostBaseActivity implements UserPanelDelegate,
        ClassSurveyDelegate{
    private static final String TAG = MyBookingActivity.class.getSimpleName();

    public static final String EXTRA_showPL = "showPL";

    private static final String SHARED_PREF_KEY_lastDismissedClassId = "lastDismissedClassId";

    private UserPanelView userPanel;
    private ImageView userPanelImage;

    private TextView pageTitleView;

    private DrawerLayout drawerLayout;
    private MyBookingTabHost tabHost;

    private boolean showingUserPanel;

    private TopBarNotification topBarNotification;

    private int surveyClassId = 0;
    private boolean isPLSurvey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.i(TAG, "onCreate");

        // Tablets are locked to landscape and phones to portrait before the layout is set.
        if (DeviceSupport.isTabletDevice(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.activity_my_bookings);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_my_bookings);
        userPanel = (UserPanelView) findViewById(R.id.layout_user_panel);
        userPanelImage = (ImageView) findViewById(R.id.img_user_panel);

        pageTitleView = (TextView) findViewById(R.id.text_pageTitle);

        userPanel.setHostDelegate(this);

        ViewGroup tabHostContainer = (ViewGroup) findViewById(R.id.mybookingTabHostContainer);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        sp.getBoolean(EntryControllerActivity.Companion.getSF_KEY_ENABLE_GL_ON_PHONE(), false);
        MyBookingTabHost.TabMode mode;
        // Both kinds of access give PLGL, and one kind gives the matching single mode. A user with
        // neither is logged as an error and still gets OnlyPL, so the tab host always has a mode.
        if (User.getCurrentUser().canAccessPL() && User.getCurrentUser().canAccessGL()) {
            mode = MyBookingTabHost.TabMode.PLGL;
        } else if (User.getCurrentUser().canAccessPL()) {
            mode = MyBookingTabHost.TabMode.OnlyPL;
        } else if (User.getCurrentUser().canAccessGL()) {
            mode = MyBookingTabHost.TabMode.OnlyGL;
        } else {
            Logger.e(TAG, "shouldn't be here! either PL or GL must be supported!");
            mode = MyBookingTabHost.TabMode.OnlyPL;
        }
        // The tab host must be initialised here, before any of the refresh, survey or back calls
        // below reach it.
        tabHost = new MyBookingTabHost(mode);
        tabHost.init(this, tabHostContainer);

        topBarNotification = new TopBarNotification(this,
                findViewById(R.id.notificationLayout));

        // When panel mode is on, the image opens or closes the drawer, and only opening it is
        // tracked. Otherwise it behaves like a back press routed to the tab host.
        userPanelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showingUserPanel) {
                    if (drawerLayout.isDrawerOpen(userPanel)) {
                        drawerLayout.closeDrawer(userPanel);
                    } else {
                        drawerLayout.openDrawer(userPanel);

                        AdobeTrackManager.getInstance().trackAction("action.profile",
                                "action.profilestatus", "mybooking");
                    }
                }
                else {
                    // The boolean result is ignored here, so an unhandled back press from the
                    // image does nothing, unlike onBackPressed.
                    tabHost.backPressHandled();
                }
            }
        });

        // Each time the drawer closes, the PL booking page reloads without a loading indicator.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                refreshPage(false);
            }
        });

        //webcontainer and upgrade update flow after MyBookingActivity come up.
        ResourceDownloadManager.getInstance().checkWebContainerVersion(User.getCurrentUser().getWebResourceVersionUrl());
        UpgradeManager.getInstance().checkAndRequestUpgrade(MyBookingActivity.this, null);
    }

    /**
     * Page title and frame mode are set from outside this class; updateFrameInfo decides what the
     * top-left image does on click.
     */
    public void setPageTitle(String title) {
        pageTitleView.setText(title);
    }

    public String getPageTitle() {
        // Returns the title view's text, cast to String.
        return (String) pageTitleView.getText();
    }

    public boolean backToHome() {
        return tabHost.backToHome();
    }

    public void updateFrameInfo(boolean isUserPanel) {
        // True shows the user panel icon and makes clicks toggle the drawer. False shows a back
        // arrow and makes clicks go back through the tab host.
        showingUserPanel = isUserPanel;
        if (showingUserPanel) {
            userPanelImage.setImageResource(R.drawable.ic_user_panel);
        }
        else {
            userPanelImage.setImageResource(R.drawable.back);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, "onNewIntent");
        // Only a true showPL extra switches tabs; without it the current tab stays as it is.
        // setCurrentTab ignores PL when the mode is OnlyGL.
        if (intent.getBooleanExtra(EXTRA_showPL, false))
            tabHost.setCurrentTab(MyBookingTabHost.Tab.PL);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results are handed to UpgradeManager along with this activity.
        UpgradeManager.getInstance().onRequestPermissionsResult(
                this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        Logger.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public TopBarNotification getTopBarNotification() {
        return topBarNotification;
    }

    @Override
    public void doEnterSurvey(String deeplink) {
        // parse deeplink to params
        Uri uri = Uri.parse(deeplink);

        // The deeplink's parameters query value is itself a query string. It is re-parsed by
        // prefixing the host and "?", so gotoapp?parameters=classId%3D5%26teacherName%3DAnn
        // becomes gotoapp?classId=5&teacherName=Ann.
        String parameters = uri.getQueryParameter(MyBookingPLWebProtocol.QUERY_PARAMETERS);

        uri = Uri.parse(uri.getHost() + "?" + parameters);

        String classIdStr = uri.getQueryParameter("classId");
        String teacherName = uri.getQueryParameter("teacherName");
        String teacherIdStr = uri.getQueryParameter("teacherMemberId");
        String surveyName = uri.getQueryParameter("surveyName");

        // This check only logs a warning; execution continues. A missing teacherName still reaches
        // the survey as null.
        if ((TextUtils.isEmpty(classIdStr) || TextUtils.isEmpty(teacherIdStr) || TextUtils.isEmpty(teacherName))) {
            Log.w(TAG, "Cannot start survey without classId/teacherId/teacherName.");
        }

        try {
            // A missing or non-numeric classId or teacherMemberId makes Integer.valueOf throw
            // NumberFormatException. It is caught below, so no survey starts.
            int classId = Integer.valueOf(classIdStr);
            int teacherId = Integer.valueOf(teacherIdStr);

            doEnterSurvey(classId, teacherName, teacherId, surveyName);
        } catch (NumberFormatException e) {
            Log.e(TAG, "doEnterSurvey, Invalid classId/teacherId, url=" + deeplink, e);
        }
    }

    @Override
    public void doEnterSurvey(int classId, String teacherName, int teacherId, String surveyName) {
        Intent surveyIntent = null;
        // Three names open the PL survey and three others open the GL survey. isPLSurvey records
        // which one so onActivityResult can route the result.
        if (TextUtils.equals(surveyName, "ClassSurvey")
                || TextUtils.equals(surveyName, "PLAbortSurvey")
                || TextUtils.equals(surveyName, "TechSurvey")) { // for PL
            surveyIntent = new Intent(getApplicationContext(), SurveyActivity.class);
            isPLSurvey = true;
        } else if (TextUtils.equals(surveyName, "GLClassSurvey")
                || TextUtils.equals(surveyName, "GLBounceSurvey")
                || TextUtils.equals(surveyName, "GLAbortSurvey")) { // for GL
            surveyIntent = new Intent(getApplicationContext(), GLSurveyActivity.class);
            isPLSurvey = false;
        }

        // Any other name, including null, shows a toast. In that case surveyClassId and the launch
        // are left untouched.
        if (surveyIntent != null) {
            surveyIntent.putExtra("CATEGORY_NAME", surveyName);
            surveyIntent.putExtra("SURVEY_TEACHER_NAME", teacherName);
            surveyIntent.putExtra("SURVEY_TEACHER_ID", Integer.valueOf(teacherId));
            surveyIntent.putExtra("SURVEY_CLASS_ID", Integer.valueOf(classId));
            surveyIntent.putExtra("SURVEY_MEMBER_ID", User.getCurrentUser().getMemberId());
            // surveyClassId is kept so the PL result can mark that class's survey as finished.
            surveyClassId = classId;
            startActivityForResult(surveyIntent, 102);
        } else {
            //only support class survey, bounce back survey, abort survey
            Toast.makeText(this, String.format("Invalid survey name: %s", surveyName), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // for survey
        if (requestCode == 102) {
            // isPLSurvey reflects the most recent survey launch, because only one request code,
            // 102, is used for both kinds.
            if( isPLSurvey ) {
                // Only a successful result with a positive class id finishes the PL survey. The
                // page reloads with a loading indicator in every PL case.
                if (resultCode == RESULT_OK && surveyClassId > 0) {
                    tabHost.finishPLSurvey(surveyClassId);
                }
                refreshPage(true);
            }
            else {
                // The GL path passes the raw result code and data to the GL fragment.
                tabHost.onSurveyResult(resultCode, data);
            }

        }
    }

    @Override
    protected void refreshPage(boolean showLoading) {
        tabHost.refreshPage(showLoading);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then gives the tab host a chance. Only if the host
        // returns false does the default behaviour run.
        if ( drawerLayout.isDrawerOpen(userPanel) ) {
            drawerLayout.closeDrawer(userPanel);
        }
        else {
            if(tabHost.backPressHandled() == false)
                super.onBackPressed();
        }
    }

    /**
     * One preference per class type, keyed "lastDismissedClassId" + classType, holding the latest
     * class id and overwriting any earlier one. commit writes synchronously.
     */
    @Override
    public void setLastDismissedClassId(String classType, int classId) {
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putInt(dismissKey(classType), classId)
                .commit();
    }

    /**
     * true only when the stored class id equals this class id. A class type never dismissed reads
     * as 0, so class id 0 always matches.
     */
    @Override
    public boolean isClassSurveyDismissed(String classType, int classId) {
        int lastDismissedClassId = getLastDismissedClassId(classType);
        return lastDismissedClassId == classId;
    }

    private String dismissKey(String classType) {
        // The key is the fixed prefix plus the class type, so classType "PL" gives
        // "lastDismissedClassIdPL".
        return SHARED_PREF_KEY_lastDismissedClassId + classType;
    }

    private int getLastDismissedClassId(String classType) {
        // Returns 0 when nothing has been stored for this class type.
        return PreferenceManager.getDefaultSharedPreferences(MyBookingActivity.this)
                .getInt(dismissKey(classType), 0);
    }

    @Override
    public void closePanel(int delayMillis) {
        // The open check happens at call time. After delayMillis the drawer is closed without
        // animation.
        if (drawerLayout.isDrawerOpen(userPanel)) {
            drawerLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawerLayout.closeDrawer(userPanel, false);
                }
            }, delayMillis);
        }
    }
}
