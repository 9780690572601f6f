/*
 * Screen where a user scans a class QR code, either with the camera or from a gallery picture, and
 * is taken into the class it describes. A decoded code is parsed into FreePLInfo, from which a
 * local bootstrap response is built, along with a trial user if nobody is signed in. A web API
 * client is then created for the code's etown domain. Entry goes through a tech check unless a
 * valid one is stored, then requests a class attendance token and passes it to the rotate prompt.
 * Failures show a top-bar notice, are tracked, and restart scanning after five seconds.
 */
package com.ef.evc2015.freepl;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import cn.bingoogolapple.qrcode.core.QRCodeView;

import com.ef.evc.classroom.ClassroomConstants;
import com.ef.evc.classroom.base.ICallback;
import com.ef.evc.classroom.main.EnterClassParams;
import com.ef.evc.classroom.tracking.EtownTrackingHelper;
import com.ef.evc.classroom.tracking.EtownTrackingService;
import com.ef.evc2015.R;
import com.ef.evc2015.adapter.ClassroomAdapter;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.freepl.web.FreePLBootstrapResponse;
import com.ef.evc2015.freepl.web.FreePLWebApi;
import com.ef.evc2015.mybooking.ClassHostBaseActivity;
import com.ef.evc2015.mybooking.web.GetClassAttendanceTokenResponse;
import com.ef.evc2015.notification.TopBarNotification;
import com.ef.evc2015.qrcode.QRCodeDecoder;
import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.retrofit.model.BootstrapResponse;
import com.ef.evc2015.rtccheck.TechCheckConfig;
import com.ef.evc2015.rtccheck.TechCheckState;
import com.ef.evc2015.upgrade.UpgradeManager;
import com.ef.evc2015.user.Session;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.Logger;
import com.ef.evc2015.utils.Utils;
import com.ef.evc2015.web.ErrorResponse;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import retrofit2.adapter.rxjava.HttpException;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class FreePLActivity extends ClassHostBaseActivity implements QRCodeView.Delegate
{

    private static final String TAG = FreePLActivity.class.getSimpleName();
    /**
     * Delay in milliseconds before the camera looks for a code again after a failed attempt; 5 *
     * 1000 is five seconds.
     */
    private static final int SPOT_RESTART_DELAY = 5 * 1000;
    /**
     * HTTP status whose error body carries the detailed code that extractErrorCode reads.
     */
    private static final int ERROR_CODE_KIDS_API_DEFAULT = 409;
    /**
     * Marks that no detailed code could be read from an error; it differs from every code that
     * handleWebError knows.
     */
    private static final int ERROR_CODE_INTERNAL_DEFAULT = -9999;

    private TopBarNotification topBarNotification;
    private QRCodeView qrCodeView;
    ViewGroup loadingLayout;

    private FreePLInfo freePLInfo;
    private BootstrapResponse bootstrapResponse;
    private GetClassAttendanceTokenResponse attendanceResponse;
    private FreePLWebApi webApi;
    /**
     * Set in onPause and cleared in onResume. The attendance token callbacks read it so they leave
     * the scanner alone while the screen is paused.
     */
    private boolean paused = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_freepl);

        loadingLayout = (ViewGroup) findViewById(R.id.layout_loading);

        qrCodeView = (QRCodeView) findViewById(R.id.zxingview);
        if (qrCodeView != null)
        {
            qrCodeView.setDelegate(this);
        }

        topBarNotification = new TopBarNotification(this, findViewById(com.ef.evc2015.kids.R.id.error_notification_layout));

        findViewById(R.id.btn_pick_qrcode_from_gallery).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                pickQRCodeFromGallery();
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * When storage permission is missing, it is requested first, and once granted
     * onRequestPermissionsResult opens the picker itself. Request code 20000 ties the pick to
     * onActivityResult.
     */
    void pickQRCodeFromGallery()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    UpgradeManager.WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        } else
        {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Starting an intent that no app handles would throw, so in that case the problem is
            // only logged.
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, 20000);
            } else {
                Logger.e(TAG, "PickQRCodeFromGallery intent activity is not found!");
            }
        }
    }

    @Override
    protected void onResume()
    {
        Logger.d(TAG, "onResume");
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause()
    {
        Logger.d(TAG, "onPause");
        super.onPause();
        paused = true;
    }

    @Override
    protected void onStart()
    {
        Logger.d(TAG, "onStart");
        super.onStart();
        // Scanning starts 100 ms after onStart and is stopped together with the camera in onStop.
        qrCodeView.startSpotDelay(100);
        qrCodeView.showScanRect();
    }

    @Override
    protected void onStop()
    {
        Logger.d(TAG, "onStop");
        qrCodeView.stopSpot();
        qrCodeView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Logger.d(TAG, "onDestroy");
        super.onDestroy();
        qrCodeView.onDestroy();
    }

    @Override
    public void onScanQRCodeSuccess(String result)
    {
        Logger.d(TAG, "result:" + result);
        // Spotting stops at once so that no second result arrives while this one is being handled.
        qrCodeView.stopSpot();

        freePLInfo = FreePLInfo.parse(result, this);
        // A code that FreePLInfo cannot parse leaves the user on the scanner, which resumes after
        // five seconds.
        if (freePLInfo == null)
        {
            getTopBarNotification().showNotification(BlurbEnum.FREE_PL_INVALID_QR_CODE);
            qrCodeView.startSpotDelay(SPOT_RESTART_DELAY);
            qrCodeView.showScanRect();
            return;
        }

        // Construct a bootstrap response from the qr code
        bootstrapResponse = FreePLBootstrapResponse.Build(freePLInfo, this);
        // With nobody signed in, a trial school account is set up from the code's etown domain and
        // member id.
        if (!User.isAvailable())
        {
            User.getCurrentUser().setTrialUser(freePLInfo.etownDomain, freePLInfo.memberId, bootstrapResponse);
            User.getCurrentUser().setAccountType(User.AccountType.SCHOOL);
        }

        ClassroomAdapter.getInstance().ensureClassroomInitialized();
        // All later web calls on this screen go to the etown domain read from the code.
        webApi = RetrofitManager.build(freePLInfo.etownDomain).create(FreePLWebApi.class);
        checkTechAndEnter();
    }

    @Override
    public void onScanQRCodeOpenCameraError()
    {
        Logger.e(TAG, "error on opening camera.");
    }

    /**
     * Called when the user makes a selection in the permission request dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == UpgradeManager.WRITE_EXTERNAL_STORAGE_REQUEST_CODE)
        {
            // Only a granted storage request opens the picker; a refusal leaves the screen as it
            // is.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 20000);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode/resultCode: " + requestCode + "/" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // The picked image's file path is read from the media store DATA column. A null cursor, an
        // empty result or a missing column logs the problem and stops.
        if(requestCode == 20000 && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            if(cursor == null) {
                Logger.e(TAG, "can't find image file.");
                return;
            }
            if (!cursor.moveToFirst() || cursor.getColumnIndex(filePathColumn[0]) < 0) {
                cursor.close();
                Logger.e(TAG, "can't find image file.");
                return;
            }

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            final String picturePath = cursor.getString(columnIndex);
            cursor.close();

            // Decoding the file runs off the main thread, and its text then takes the same path as
            // a camera scan.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    return QRCodeDecoder.syncDecodeQRCode(picturePath);
                }

                @Override
                protected void onPostExecute(String s) {
                    onDecoded(s);
                }

                protected void onDecoded(String result) {
                    onScanQRCodeSuccess(result);
                }
            }.execute();
        }
        else if(requestCode == ClassroomConstants.REQUEST_CODE_ROTATE_ACTIVITY) {
            // Returning from the rotate prompt closes this screen, and the current user is logged
            // out first when no regular user is available.
            if(!User.isAvailable()) User.getCurrentUser().logout();
            finish();
        }
    }

    @Override
    public TopBarNotification getTopBarNotification()
    {
        return topBarNotification;
    }

    /**
     * The dark version covers the screen in black while the class is being entered; the light one
     * is transparent over the scanner.
     */
    private void showLoading(boolean isDarkVersion)
    {
        loadingLayout.setBackgroundColor(isDarkVersion ? getResources().getColor(R.color.black) : getResources().getColor(android.R.color.transparent));
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading()
    {
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Fetches a bootstrap response from the server for the scanned code. retry(2) resubscribes
     * after up to two errors, so at most three requests are made before the error callback runs.
     * On errorCode 0 the response is stored on the current user and entry continues; any other
     * code is shown and scanning resumes.
     */
    public void doBootstrap()
    {
        Logger.d(TAG, "doBootstrap");

        showLoading(false);

        int bootstrapRetryCount = 2;
        webApi.getBootstrap(freePLInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retry(bootstrapRetryCount)
                .subscribe(new Action1<BootstrapResponse>() {
                    @Override
                    public void call(BootstrapResponse response) {
                        onBootstrapped(response);
                    }

                    public void onBootstrapped(BootstrapResponse response) {
                        hideLoading();

                        if (response.errorCode == 0) {
                            User.getCurrentUser().bootstrapResponse = response;
                            checkTechAndEnter();
                        } else {
                            handleWebError(response.errorCode);
                            qrCodeView.startSpotDelay(SPOT_RESTART_DELAY);
                            qrCodeView.showScanRect();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onBootstrapError(throwable);
                    }

                    public void onBootstrapError(Throwable e) {
                        hideLoading();
                        getTopBarNotification().showNotification(BlurbEnum.FREE_PL_CAN_NOT_CONNECT_NETWORK);
                    }
                });
    }

    /**
     * The camera is stopped before either path and starts again only through startSpotDelay after
     * a failure.
     */
    private void checkTechAndEnter()
    {
        Logger.d(TAG, "doTechCheck");
        qrCodeView.stopSpot();
        qrCodeView.stopCamera();

        // If a valid tech check exists, directly enter class.
        if(TechCheckState.get(this).haveValidTechCheck(freePLInfo.evcServerCode))
        {
            doEnterClassroom(EtownTrackingHelper.Behavior.PLRedirectingToClass);
        }
        else // Do full Tech Check
        {
            TechCheckConfig config;

            // A signed-in user is checked against the server code with no class id, while a trial
            // user's check carries the whole FreePLInfo.
            if (User.isAvailable()){
                config = new TechCheckConfig(freePLInfo.evcServerCode, TechCheckConfig.CLASS_ID_NULL, null, null);
            } else {
                config = new TechCheckConfig(true, freePLInfo);
            }
            doTechCheckOnServer(config, new ICallback() {
                @Override
                public void onSuccess(Object result) {
                    doEnterClassroom(EtownTrackingHelper.Behavior.EvcTechCheckEnter);
                }

                @Override
                public void onFailure(Object result) {

                }
            });
        }
    }


    /**
     * Requests the attendance token from the URL in the bootstrap response that was built from the
     * QR code. On success the given behavior is tracked and the classroom is loaded while the
     * loading view stays shown. On an error code or a failure, GetClassroomFail is tracked
     * instead.
     */
    public void doEnterClassroom(final EtownTrackingHelper.Behavior behavior)
    {
        Logger.d(TAG, "doEnterClassroom");
        showLoading(true);
        webApi.getClassAttendanceToken(bootstrapResponse.getClassAttendanceTokenUrl(), freePLInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<GetClassAttendanceTokenResponse>() {
                    @Override
                    public void call(GetClassAttendanceTokenResponse response) {
                         onAttendanceTokenReceived(response);
                    }

                    public void onAttendanceTokenReceived(GetClassAttendanceTokenResponse response) {
                        if (paused) {
                            // activity is paused: only hide the loading view, show no notification
                            hideLoading();
                            return;
                        }

                        if (response.errorCode == GetClassAttendanceTokenResponse.ERROR_CODE_SUCCESS) {
                            attendanceResponse = response;
                            trackBehavior(behavior);
                            loadClassroom();
                        } else {
                            hideLoading();
                            handleWebError(response.errorCode);
                            qrCodeView.startSpotDelay(SPOT_RESTART_DELAY);
                            qrCodeView.showScanRect();
                            trackBehavior(EtownTrackingHelper.Behavior.GetClassroomFail);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        onAttendanceError(throwable);
                    }

                    public void onAttendanceError(Throwable e) {
                        hideLoading();
                        // As on the error-code path, a paused screen does not restart the camera.
                        if (!paused) {
                            qrCodeView.startSpotDelay(SPOT_RESTART_DELAY);
                            qrCodeView.showScanRect();
                        }
                        trackBehavior(EtownTrackingHelper.Behavior.GetClassroomFail);
                        // Example: an HTTP 409 whose body has subStatus -203 shows the expired
                        // notice. An HTTP 500 yields no detailed code, so the value stays at -9999
                        // and the network notice is shown rather than handleWebError's 500 case.
                        int errorCode = extractErrorCode(e);
                        if (errorCode != ERROR_CODE_INTERNAL_DEFAULT) {
                            handleWebError(errorCode);
                        } else {
                            getTopBarNotification().showNotification(BlurbEnum.FREE_PL_CAN_NOT_CONNECT_NETWORK);
                        }
                    }
                });
    }

    /**
     * Only an HTTP 409 with a body is read: the body is parsed as ErrorResponse and its subStatus
     * is returned. Any other error, or a body that fails to parse, returns
     * ERROR_CODE_INTERNAL_DEFAULT, and parse errors are only logged.
     */
    private int extractErrorCode(Throwable throwable) {
        int errorCode = ERROR_CODE_INTERNAL_DEFAULT;
        try {
            if (throwable instanceof HttpException) {
                HttpException exception = (HttpException) throwable;
                if (exception.code() == ERROR_CODE_KIDS_API_DEFAULT) {
                    if (exception.response().errorBody() != null) {
                        Gson gson = new Gson();
                        ErrorResponse errorResponse = gson.fromJson(exception.response().errorBody().string(), ErrorResponse.class);
                        errorCode = errorResponse.subStatus;
                    }
                }

            }
        } catch (Exception ex) {
            Log.e(TAG, "extractErrorCode exception: ", ex);
        }
        return errorCode;
    }


    private void loadClassroom()
    {
        Logger.d(TAG, "loadClassroom");

        // The member id comes from the current user, which is the trial user when one was set up
        // from the code.
        EnterClassParams classParams = new EnterClassParams(
                User.getCurrentUser().getMemberId(),
                attendanceResponse.accessKey, attendanceResponse.attendanceToken);
        classParams.evcServerCode = freePLInfo.evcServerCode;
        // This entry always passes class id "0", class type "PL" and an empty academic level.
        classParams.classId = "0";
        classParams.classType = "PL";
        classParams.academicLevel = "";


            Utils.loadRotatePrompt(this, classParams);
    }

    /**
     * Maps an HTTP or detailed error code to a notice. Codes 400, 500, -202 and -203 return true;
     * anything else shows the not-available notice, is logged and returns false.
     */
    private boolean handleWebError(int errorCode)
    {
        switch (errorCode)
        {
            case 400:
                getTopBarNotification().showNotification(BlurbEnum.FREE_PL_CLASS_IS_NOT_AVAILABLE);
                break;
            case 500:
                getTopBarNotification().showNotification(BlurbEnum.FREE_PL_CAN_NOT_CONNECT_NETWORK);
                break;
            case -202:
                // For -202 the notice includes the class start time from the code, formatted for
                // the user's locale.
                getTopBarNotification().showNotification(formatClassStartTime(freePLInfo.startTime));
                break;
            case -203:
                getTopBarNotification().showNotification(BlurbEnum.FREE_PL_CLASS_IS_EXPIRED);
                break;
            default:
                getTopBarNotification().showNotification(BlurbEnum.FREE_PL_CLASS_IS_NOT_AVAILABLE);
                Logger.e(TAG, "handleWebError, unknown error code:" + errorCode);
                return false;
        }
        return true;
    }

    private void trackBehavior(EtownTrackingHelper.Behavior behavior)
    {
        // The whole FreePLInfo is sent as JSON under the key "FreePLInfo", together with the
        // member id and session uuid. Sending is asynchronous, so it does not delay the caller.
        Map<String, String> dataMap = EtownTrackingHelper.generateDataMap("FreePLInfo",new Gson().toJson(freePLInfo));
        Map<String,String > behaviorMap = EtownTrackingHelper.generateBehaviorData(getApplicationContext(), behavior,User.getCurrentUser().getMemberId(), Session.getInstance().getUuid(), dataMap);
        EtownTrackingService.getInstance().doBehaviorTrackingAsync(behaviorMap);
    }

    /**
     * startTime is parsed as epoch milliseconds and formatted with the locale's best pattern for
     * hour, minute, day, month and year. The greedy regex replaces everything from the first ***
     * to the last *** on a line, markers included, with that date. If startTime is not a number,
     * the blurb is returned unchanged.
     */
    private String formatClassStartTime(String startTime)
    {
        String bannerText = Utils.getBlurbString(BlurbEnum.FREE_PL_CLASS_IS_NOT_STARTED);
        try
        {
            Date date = new Date(Long.parseLong(startTime));
            String pattern = DateFormat.getBestDateTimePattern(getResources().getConfiguration().locale,"hh:mm a, d MMM yyyy");
            String dateString = new SimpleDateFormat(pattern).format(date);
            return bannerText.replaceFirst("\\*\\*\\*.*\\*\\*\\*", dateString);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return  bannerText;

    }

    @Override
    protected void refreshPage(boolean reloadPage) {

    }
}
