/*
 * Provides the tech-check flow and the dialogs that ClassHostDelegate asks for, and leaves
 * refreshPage and the other delegate methods to subclasses. doTechCheckOnServer keeps the caller's
 * callback and launches the tech check with request code 101. onActivityResult later matches that
 * code and saves the last result in TechCheckState, keyed by server code, along with the success
 * time on a pass. It then calls the kept callback and refreshes the page. Every dialog here goes
 * through createEvcDialog, so at most one of them is open at a time.
 */
package com.ef.evc2015.mybooking;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ef.evc.classroom.ClassroomConstants;
import com.ef.evc.classroom.base.BaseActivity;
import com.ef.evc.classroom.base.ICallback;
import com.ef.evc.classroom.dialogs.AbstractDialogListener;
import com.ef.evc.classroom.rtccheck.RtcCheckActivity;
import com.ef.evc2015.R;
import com.ef.evc2015.adapter.ClassroomAdapter;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.rtccheck.TechCheckConfig;
import com.ef.evc2015.rtccheck.TechCheckState;
import com.ef.evc2015.utils.Utils;
import com.ef.evc2015.view.EvcDialog;

public abstract class ClassHostBaseActivity extends BaseActivity implements ClassHostDelegate {

    private TechCheckState techCheckState;
    private static final String TAG = "ClassHostBaseActivity";
    /**
     * Holds only the latest callback. A second doTechCheckOnServer before a result arrives
     * replaces the first, which then never hears back.
     */
    private ICallback<Integer> techCheckCallback;
    /**
     * The last dialog made by createEvcDialog, dismissed when the next one is created.
     */
    private EvcDialog evcDialog;

    /**
     * Called with true after every return from the tech check, whether it passed, failed or was
     * cancelled, and after a return from the rotate activity.
     */
    protected abstract void refreshPage(boolean showBlockingProgress);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        techCheckState = TechCheckState.get(this);
    }

    @Override
    public void doTechCheckOnServer(TechCheckConfig config, final ICallback techCheckCallback) {
        this.techCheckCallback = techCheckCallback;
        // Classroom setup runs before the launch. The request code 101 is the one onActivityResult
        // checks.
        ClassroomAdapter.getInstance().ensureClassroomInitialized();
        ClassroomAdapter.getInstance().launchTechcheck(this, config, 101);
        // Applies the slide-up animation to the activity just launched, so it has to follow the
        // launch.
        overridePendingTransition(R.anim.slide_up_in, R.anim.stay);
    }

    @Override
    public EvcDialog createEvcDialog(final Context context) {
        // Dismissing the previous dialog keeps dialogs from stacking when one flow opens another.
        if (null != evcDialog) {
            evcDialog.dismiss();
        }
        evcDialog = new EvcDialog(context);
        return evcDialog;
    }

    @Override
    public void showTechCheckEnterDialog(AbstractDialogListener listener, boolean noTechCheckRecord) {
        EvcDialog dialog = createEvcDialog(this);
        // The two variants differ only in the close button and the negative label. With no tech
        // check on record, the close button is hidden and the negative reads not now. Otherwise
        // the close button shows and the negative offers skip.
        if (noTechCheckRecord) {
            dialog.setIcon(getDrawable(R.drawable.ic_dialog_techcheck_enter))
                    .setCloseButtonVisibility(View.GONE)
                    .setTitle(getBlurbString(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_REQUIRED_TITLE))
                    .setMsg(getBlurbString(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_REQUIRED_DESC))
                    .setPositiveButton(getBlurbString(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_START))
                    .setNegativeButton(getBlurbString(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_NOT_NOW))
                    .setListener(listener);
        } else {
            dialog.setIcon(getDrawable(R.drawable.ic_dialog_techcheck_enter))
                    .setCloseButtonVisibility(View.VISIBLE)
                    .setTitle(getBlurbString(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_REQUIRED_TITLE))
                    .setMsg(getBlurbString(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_REQUIRED_DESC))
                    .setPositiveButton(getBlurbString(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_START))
                    .setNegativeButton(getBlurbString(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_SKIP))
                    .setListener(listener);
        }
        dialog.show();
    }

    protected String getBlurbString(BlurbEnum id) {
        return Utils.getBlurbString(id);
    }

    @Override
    public void showTechCheckSuccessDialog(AbstractDialogListener listener) {
        createEvcDialog(this).setIcon(getDrawable(R.drawable.ic_dialog_techcheck_success))
                .setTitle(getBlurbString(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_SUCCESS_TITLE))
                .setMsg(getBlurbString(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_SUCCESS_DESC))
                .setPositiveButton(getBlurbString(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_ENTER))
                .setNegativeButton(getBlurbString(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_NOT_NOW))
                .setListener(listener)
                .show();
    }

    @Override
    public void showTechCheckFailedDialog(AbstractDialogListener listener) {
        // Offers a single button, unlike the success dialog's two.
        createEvcDialog(this).setIcon(getDrawable(R.drawable.ic_dialog_techcheck_failed))
                .setTitle(getBlurbString(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_FAILED_TITLE))
                .setMsg(getBlurbString(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_FAILED_DESC))
                .setPositiveButton(getBlurbString(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_OK))
                .setListener(listener)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 101) {
            // Any other result code, such as a cancelled tech check, calls no callback and records
            // nothing, but the page is still refreshed below.
            if (resultCode == RESULT_OK) {
                // A missing extra reads as 0.
                int techCheckResult = data.getIntExtra("techCheckResult", 0);
                String evcServerCode = data.getStringExtra("evcServerCode");
                // 1 and 2 are the passing tech check results
                if (techCheckResult == RtcCheckActivity.TECH_CHECK_RESULT_PASS_ALL || techCheckResult == RtcCheckActivity.TECH_CHECK_RESULT_PASS_WITH_AUDIO_FAILED) {
                    // The success time comes from the device clock and is stored under the server
                    // code.
                    techCheckState.setLastSuccessTechCheckTime(evcServerCode, System.currentTimeMillis());
                    if (techCheckCallback != null)
                        techCheckCallback.onSuccess(techCheckResult);
                } else if (techCheckCallback != null)
                    techCheckCallback.onFailure(techCheckResult);

                // The last result is saved for a pass and a fail alike, after the callback has
                // run.
                techCheckState.setLastTechCheckResult(evcServerCode, techCheckResult);
            }
            // refresh page
            refreshPage(true);
        } else if (requestCode == ClassroomConstants.REQUEST_CODE_ROTATE_ACTIVITY) {
            // refresh page
            refreshPage(true);
        }
    }
}
