package com.ef.evc2015.mybooking;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.ef.evc.classroom.base.ICallback;
import com.ef.evc.classroom.dialogs.AbstractDialogListener;
import com.ef.evc.classroom.main.EnterClassParams;
import com.ef.evc.classroom.tracking.AdobeTrackManager;
import com.ef.evc.classroom.tracking.EtownTrackingHelper;
import com.ef.evc.classroom.tracking.EtownTrackingService;
import com.ef.evc2015.EFApplication;
import com.ef.evc2015.R;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.blurb.BlurbService;
import com.ef.evc2015.blurb.CultureCodeMapper;
import com.ef.evc2015.mybooking.web.GetClassAttendanceTokenRequest;
import com.ef.evc2015.mybooking.web.GetClassAttendanceTokenResponse;
import com.ef.evc2015.mybooking.web.MyBookingWebAPI;
import com.ef.evc2015.notification.TopBarNotification;
import com.ef.evc2015.retrofit.RetrofitManager;
import com.ef.evc2015.retrofit.model.BootstrapResponse;
import com.ef.evc2015.retrofit.model.LoginResponse;
import com.ef.evc2015.retrofit.model.MyBookingRequest;
import com.ef.evc2015.rtccheck.TechCheckConfig;
import com.ef.evc2015.rtccheck.TechCheckState;
import com.ef.evc2015.upgrade.UpgradeManager;
import com.ef.evc2015.user.Session;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.Logger;
import com.ef.evc2015.utils.Utils;
import com.ef.evc2015.view.EvcDialog;
import com.ef.evc2015.view.MySwipeRefreshLayout;
import com.ef.evc2015.view.TapToRefreshView;
import com.ef.evc2015.web.BaseWebCallBack;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Instances are built through the newInstance factories, which set url, pageTag and the new-page
 * listener. A primary page starts with url null until loadBookings builds it; a sub page keeps the
 * address it was created with.
 */
public class PLFragment extends Fragment {
    private static final String TAG = PLFragment.class.getSimpleName();
    /**
     * Counter shared by all instances. Each factory call takes the current value and then
     * increments it, so the first page gets tag 0, the next 1, and so on.
     */
    private static int nextPageTag = 0;
    /**
     * Address of this page. It is also compared with callback URLs, ignoring case, to decide
     * whether a page start or an error belongs to this page. For NEW_HOUSE accounts,
     * reloadMyBooking rewrites it with a timestamp parameter on every reload.
     */
    private String url;
    private String pageTitle;
    private int pageTag;
    private WebView webView;
    private BookingWebViewClient webViewClient;
    private FragmentHolder.OnNewInnerFragmentListener newPageListener;
    /**
     * Wall-clock time in milliseconds when the last load started. reloadMyBooking compares it with
     * INTERVAL_REFRESH_MY_BOOKING to skip non-forced reloads that come too soon.
     */
    private long lastLoadTime = 0;
    /**
     * True from the start of a load until the page reports loading_finished, onPageFinished runs,
     * or an error for this page's own URL arrives. While it is true, reloadMyBooking does nothing.
     */
    private boolean loading = false;
    /**
     * Blocks a second enterclass request while the permission check for the first is still
     * pending. Both permission callbacks clear it.
     */
    private boolean enterClassInProgress = false;
    private ClassSurveyDelegate bookingHost;
    private MySwipeRefreshLayout swipeRefresh;
    private TapToRefreshView tapToRefresh;
    private EvcDialog evcDialog;
    /**
     * Code of the latest server tech check, sent along in the attendance token request. It stays 0
     * if no tech check ran in this instance.
     */
    private int techCheckResult;
    /**
     * Class parameters from the most recent enterclass URL, rebuilt by parseEnterClassUrl. The
     * tech-check listeners, doEnterClassroom, trackBehavior and launchClassroom all read it, so
     * they only make sense after a class entry has been parsed.
     */
    private MyBookingPLWebProtocol.EnterClassInfo classInfo;
    /**
     * Set from a successful token response; launchClassroom reads the access key and attendance
     * token from it.
     */
    private GetClassAttendanceTokenResponse attendanceTokenResponse;
    /**
     * Set in onPause and cleared in onResume only while this page is the top layer. While it is
     * true, enterclass and entersurvey requests and late token responses are ignored.
     */
    private boolean paused = false;
    // The first-layer fragment is created from FragmentHolder
    private boolean primary = false;
    // The top-layer fragment is the one in front-end. If not top-layer, onResume should do nothing.
    private boolean topLayer = true;
    // Swipe to refresh will be disabled.
    private boolean swipeRefreshDisabled = false;
    // When current page closes and goes back to previous page,
    // whether refresh My booking page or not.
    private boolean backRefresh = false;
    // When set as false, it can't refresh itself.
    private boolean selfRefresh = true;

    /**
     * 30 seconds. A non-forced reload is skipped unless at least this much time has passed since
     * lastLoadTime; for example, a resume 12 seconds after the last load does nothing.
     */
    private static final long INTERVAL_REFRESH_MY_BOOKING = 30 * 1000;
    /**
     * 20 seconds is how long a start of this page's URL may wait for onPageFinished before the
     * timeout thread stops loading and reports an error.
     */
    private static final int LOAD_WEBVIEW_TIMEOUT = 20 * 1000;

    /**
     * First dialog of the tech check flow. Positive starts a server tech check for the parsed
     * class; negative either enters the class anyway or asks for a reload.
     */
    private AbstractDialogListener techCheckEnterListener = new AbstractDialogListener() {
        @Override
        public void onPositive(Dialog dialog) {
            dialog.dismiss();

            Log.d(TAG, "techCheckEnterDialogListener.onPositive: evcServerCode: " + classInfo.evcServerCode);
            // The result arrives through techCheckCallback, which then opens the success or the
            // failed dialog.
            bookingHost.doTechCheckOnServer(new TechCheckConfig(classInfo.evcServerCode,
                    classInfo.classId, classInfo.startTime, "PL"), techCheckCallback);

            AdobeTrackManager.getInstance().trackAction("action.start", "action.startstatus",
                    "techcheckrequired");
        }

        @Override
        public void onNegative(Dialog dialog) {
            dialog.dismiss();
            // A visible close button offers entering the class without finishing tech check
            if (dialog instanceof EvcDialog) {
                // The negative path depends on the dialog's close button. When it is visible, the
                // class is entered with the SkipTechCheck behavior. Otherwise, or for a dialog of
                // another type, a non-forced reload is requested and the not-now action is
                // tracked.
                if (((EvcDialog)dialog).getCloseButtonVisibility() == View.VISIBLE) {
                    doEnterClassroom(EtownTrackingHelper.Behavior.SkipTechCheck);
                    dialog.dismiss();
                } else {
                    reloadMyBooking(false);

                    AdobeTrackManager.getInstance().trackAction("action.notnow", "action.notnowstatus",
                            "techcheckrequired");
                }
            } else {
                reloadMyBooking(false);

                AdobeTrackManager.getInstance().trackAction("action.notnow", "action.notnowstatus",
                        "techcheckrequired");
            }
        }
    };

    /**
     * Stores the tech check code in techCheckResult in both outcomes before showing the matching
     * dialog, so a later doEnterClassroom sends that code with the token request.
     */
    private ICallback<Integer> techCheckCallback = new ICallback<Integer>() {
        @Override
        public void onSuccess(Integer techCheckPassedResult) {
            handleTechCheckSuccess(techCheckPassedResult);
        }

        @Override
        public void onFailure(Integer techCheckFailedRet) {
            handleTechCheckFailure(techCheckFailedRet);
        }

        public void handleTechCheckSuccess(Integer techCheckPassedResult) {
            techCheckResult = techCheckPassedResult;
            bookingHost.showTechCheckSuccessDialog(techCheckSuccessListener);
        }

        public void handleTechCheckFailure(Integer failedReturnCode) {
            techCheckResult = failedReturnCode;
            bookingHost.showTechCheckFailedDialog(techCheckFailedListener);
        }
    };

    /**
     * Positive enters the class, tracked as entry after a tech check. Negative dismisses the
     * dialog and requests a non-forced reload.
     */
    private AbstractDialogListener techCheckSuccessListener = new AbstractDialogListener() {
        @Override
        public void onPositive(Dialog dialog) {
            doEnterClassroom(EtownTrackingHelper.Behavior.EvcTechCheckEnter);
            dialog.dismiss();
            AdobeTrackManager.getInstance().trackAction("action.evcenter", "action.evcenterstatus",
                    "classroomready");
        }

        @Override
        public void onNegative(Dialog dialog) {
            dialog.dismiss();
            reloadMyBooking(false);

            AdobeTrackManager.getInstance().trackAction("action.notnow", "action.notnowstatus",
                    "classroomready");
        }
    };

    /**
     * Only the positive action is handled; this dialog offers no way into the class, only a
     * reload.
     */
    private AbstractDialogListener techCheckFailedListener = new AbstractDialogListener() {
        @Override
        public void onPositive(Dialog dialog) {
            dialog.dismiss();
            reloadMyBooking(false);

            AdobeTrackManager.getInstance().trackAction("action.ok", "action.okstatus",
                    "unableenterclassroom");
        }
    };

    // new primary page
    public static PLFragment newInstance(FragmentHolder.OnNewInnerFragmentListener newPageListener) {
        // A primary page has no url yet; loadBookings derives it from the current user's data when
        // the view is created.
        PLFragment fragment = new PLFragment();
        fragment.newPageListener = newPageListener;
        fragment.pageTag = nextPageTag++;
        fragment.primary = true;
        return fragment;
    }

    // sub page
    public static PLFragment newInstance(String url, String pageTitle, boolean swipeRefreshDisabled,
                                         boolean selfRefresh, FragmentHolder.OnNewInnerFragmentListener newPageListener) {
        // Sub page opened from a navigate request. swipeRefreshDisabled and selfRefresh come from
        // that request's parameters.
        PLFragment fragment = new PLFragment();
        fragment.url = url;
        fragment.newPageListener = newPageListener;
        fragment.pageTag = nextPageTag++;
        fragment.pageTitle = pageTitle;
        fragment.swipeRefreshDisabled = swipeRefreshDisabled;
        fragment.selfRefresh = selfRefresh;
        return fragment;
    }

    public int getCurrentPageTag() {
        return pageTag;
    }

    /**
     * Stores a title that getCurrentPageTitle returns later; update_title requests from the page
     * overwrite it as well.
     */
    public void persistActivityPageTitle(String title) {
        pageTitle = title;
    }

    public String getCurrentPageTitle() {
        return pageTitle;
    }

    public boolean getIsPrimary() {
        return primary;
    }

    /**
     * While this is false, onResume returns early and update_title requests leave the activity
     * title unchanged.
     */
    public void setIsTopLayer(boolean isTopLayer) {
        topLayer = isTopLayer;
    }

    /**
     * Reloads with force only if the navigate request that opened the next page from here carried
     * backRefresh=true. The flag is then cleared so the reload happens once. reloadMyBooking still
     * does nothing if selfRefresh is false or a load is running.
     */
    public void backRefresh() {
        if (backRefresh) {
            reloadMyBooking(true);
            backRefresh = false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pl_bookings, container, false);

        webView = (WebView) view.findViewById(R.id.webView_mybookings);
        swipeRefresh = (MySwipeRefreshLayout) view.findViewById(R.id.swipeRefresh_mybooking);
        tapToRefresh = (TapToRefreshView) view.findViewById(R.id.layout_tap_to_refresh);

        // The client is kept in a field so the load-timeout runnable can call its onReceivedError
        // directly.
        webViewClient = new BookingWebViewClient();
        webView.setWebViewClient(webViewClient);
        // Remote debugging of page contents is turned on only when the application flags mark the
        // build as debuggable.
        webView.setWebContentsDebuggingEnabled(
                (getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A fixed 100 percent text zoom keeps the page layout independent of the system font size.
        webView.getSettings().setTextZoom(100);
        setupDownloadListener(getContext());
        Logger.i(TAG, "webview userAgent:" + webView.getSettings().getUserAgentString());

        tapToRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "tapToRefresh clicked");
                // Hides the retry view and forces a reload. Forcing bypasses the 30 second
                // interval but not a load that is already running.
                tapToRefresh.showContent(false);
                showTapToRefresh(false);
                reloadMyBooking(true);

                AdobeTrackManager.getInstance().trackAction("action.refresh", "action.refreshstatus",
                        "mybookingnoconnection");
            }
        });

        swipeRefresh.setScrollableChild(webView);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.d(TAG, "swipeRefresh invoked");
                reloadMyBooking(true);

                AdobeTrackManager.getInstance().trackAction("action.refresh", "action.refreshstatus",
                        "mybooking");
            }
        });

        // The host activity must implement ClassSurveyDelegate, or this cast throws. It supplies
        // dialogs, permission checks, the tech check and top-bar notifications.
        bookingHost = (ClassSurveyDelegate) getActivity();

        // Enables pulling before the first load; setRefreshEnabled still keeps it off when
        // swipeRefreshDisabled is set.
        setRefreshEnabled(true);
        // The first load starts here. It sets loading to true, so the non-forced reload in the
        // following onResume returns at once.
        loadBookings();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Pages hidden under another page keep their state and stay paused. Only the front page
        // clears paused, hides the retry view and tries a reload.
        if (!topLayer)
            return;

        paused = false;
        Log.i(TAG, "onResume: " + url);
        showTapToRefresh(false);
        // Non-forced: it reloads only if 30 seconds have passed since the last load and nothing is
        // loading.
        reloadMyBooking(false);
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause: " + url);
        super.onPause();
        paused = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        webView.destroy();
    }

    private void loadBookings() {
        LoginResponse loginResponse = User.getCurrentUser().loginResponse;
        BootstrapResponse bootstrapResponse = User.getCurrentUser().bootstrapResponse;

        String domain = User.getCurrentUser().getEtownDomain();
        // School accounts authenticate the page with cookies set on the user's domain before the
        // first request.
        if (User.getCurrentUser().getAccountType() == User.AccountType.SCHOOL) {
            CookieManager.getInstance().setCookie(domain, "CMus=" + loginResponse.token);
            CookieManager.getInstance().setCookie(domain, "et_sid=" + loginResponse.sessionId);
            CookieManager.getInstance().setCookie(domain, "et_ds=" + loginResponse.dataStore);
        }

        // Only the primary page reaches this branch. It builds the URL from login, bootstrap,
        // device, culture and session values.
        if (url == null) {
            url = MyBookingRequest.getUrl(
                    domain,
                    User.getCurrentUser().bootstrapResponse.etownApi.mybookingsUrl,
                    loginResponse.idToken,
                    loginResponse.memberId,
                    false,
                    Utils.getModelName(),
                    Utils.appNameWithVersion(),
                    bootstrapResponse.userContext.countryCode,
                    CultureCodeMapper.getCultureCode(EFApplication.getContext()),
                    bootstrapResponse.userContext.partnerCode,
                    CultureCodeMapper.getLanguageCode(EFApplication.getContext()),
                    bootstrapResponse.userContext.studentCountryCode,
                    Session.getInstance().getUuid());
        }

        // The load is marked before it starts, so other reload paths skip it until it ends.
        loading = true;
        lastLoadTime = System.currentTimeMillis();
        showLoadingSpinner(true);
        webView.loadUrl(url);
    }

    private class BookingWebViewClient extends WebViewClient {
        /**
         * True between onPageStarted for this page's URL and onPageFinished; the timeout thread
         * reads it.
         */
        private boolean pageLoading;
        /**
         * Incremented on every start of this page's URL. A timeout thread acts only if no newer
         * load started since the one it was created for. It is volatile because the timeout thread
         * reads it.
         */
        private volatile int loadGeneration = 0;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL; returning false lets it load
            // normally.
            if (!handleUrlLoading(view, url)) {
                super.shouldOverrideUrlLoading(view, url);
                return false;
            } else {
                return true;
            }
        }

        /**
         * Matches by prefix in a fixed order. It returns true for every recognized scheme or
         * action, even one that ends up doing nothing (for example, enterclass while paused), and
         * false only for ordinary links.
         */
        boolean handleUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading, url=" + url);
            if (url.startsWith("evckids://gotoapp?action=loading_started")) {
                // The page reporting its own start hides the native spinner without ending the
                // load.
                showLoadingSpinner(false);
            } else if (url.startsWith("evckids://gotoapp?action=loading_finished")) {
                showTapToRefresh(false);
                showLoadingSpinner(false);
                // Clearing loading lets the next reload through.
                loading = false;
            } else if (url.startsWith("evckids://gotoapp?action=update_title")) {
                if (topLayer) {
                    Uri uri = Uri.parse(url);
                    String parametersString = uri.getQueryParameter("parameters");
                    // Values arrive nested: the parameters value is itself a query string, so it
                    // is put after the host and a question mark and parsed again with Uri. For
                    // gotoapp?action=update_title&parameters=pageTitle%3DHome, the inner URI is
                    // gotoapp?pageTitle=Home and the title becomes Home.
                    Uri parametersUri = Uri.parse(uri.getHost() + "?" + parametersString);
                    pageTitle = parametersUri.getQueryParameter("pageTitle");
                    ((MyBookingActivity)getActivity()).setPageTitle(pageTitle);
                }
            } else if (url.startsWith("evckids://gotoapp?action=navigate")) {
                Uri uri = Uri.parse(url);
                String parametersString = uri.getQueryParameter("parameters");
                Uri parametersUri = Uri.parse(uri.getHost() + "?" + parametersString);
                String pageUrl = parametersUri.getQueryParameter("pageUrl");
                String title = parametersUri.getQueryParameter("pageTitle");
                String pageMode = parametersUri.getQueryParameter("pageMode");
                // backRefresh is stored on this page, so calling backRefresh() here after the new
                // page closes triggers a forced reload. A missing value parses as false.
                backRefresh = Boolean.parseBoolean(parametersUri.getQueryParameter("backRefresh"));
                String selfRefreshStr = parametersUri.getQueryParameter("selfRefresh");
                // default true except it's 'false'
                boolean selfRefresh = TextUtils.isEmpty(selfRefreshStr) ? true : Boolean.parseBoolean(selfRefreshStr);
                boolean swipeRefreshDisabled = Boolean.parseBoolean(parametersUri.getQueryParameter("swipeRefreshDisable"));

                // about:home returns to the start instead of opening a page. Fullscreen mode opens
                // the decoded pageUrl in a separate activity. Otherwise the listener adds a new
                // page; with no listener, nothing opens.
                if (pageUrl != null && Uri.decode(pageUrl).equals("about:home")) {
                    ((MyBookingActivity)getActivity()).backToHome();
                } else if (TextUtils.equals(pageMode, "fullscreen")) {
                    Intent intent = new Intent(getActivity(), FullscreenVideoActivity.class);
                    intent.putExtra("pageUrl", Uri.decode(pageUrl));
                    startActivity(intent);
                } else if (newPageListener != null) {
                    newPageListener.onNewPLFragment(
                            Uri.decode(pageUrl), Uri.decode(title), swipeRefreshDisabled, selfRefresh);
                }
            } else if (url.startsWith("evckids://gotoapp?action=enterclass")) {
                // A request from a paused page is dropped, yet it still counts as handled, so the
                // WebView does not load it.
                if (paused)
                    return true;
                // Prevent multiple enter class events.
                if (enterClassInProgress)
                    return true;

                // Set before the asynchronous permission check and cleared in both of its
                // callbacks, so repeated taps during the check are dropped.
                enterClassInProgress = true;

                bookingHost.checkAudioVideoPermission(new ICallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // The URL is parsed and the tech check or token request runs only after
                        // permissions are granted.
                        handleEnterClassUrl(url);
                        enterClassInProgress = false;
                    }

                    @Override
                    public void onFailure(Object errorCode) {
                        Logger.d(TAG, "shouldOverrideUrlLoading: onFailure");
                        enterClassInProgress = false;
                    }
                }, new AbstractDialogListener() {
                    @Override
                    public void onDismiss(Dialog dialog) {
                        reloadMyBooking(false);
                    }
                });

                AdobeTrackManager.getInstance().trackAction("action.evcenterclass", "action.evcenterclassstatus",
                        "mybooking");
            } else if (url.startsWith("evckids://gotoapp?action=entersurvey")) {
                if (paused)
                    return true;
                // The whole request URL is handed to the host.
                bookingHost.doEnterSurvey(url);

                AdobeTrackManager.getInstance().trackAction("action.taketechsurvey");
            } else if (url.startsWith("evckids://gotoapp?action=dismisssurvey")) {
                AdobeTrackManager.getInstance().trackAction("action.closetechsurvey");
            } else if (url.startsWith("evckids://error?type=networking_error")) {
                // A networking error from the page swaps in the retry view and ends the load, so
                // the next reload is allowed.
                showTapToRefresh(true);
                showLoadingSpinner(false);
                loading = false;
            } else if (url.startsWith("evckids://error?type=class_expired")) {
                showClassExpiredDialog();
            } else if (url.startsWith("evckids://error?type=auth_error")) {
                Utils.logoutAndGoLogin(getActivity(), true);
            } else if (url.startsWith("enterroomnew://")) {
                openExternalUrl(url);
            } else if (url.startsWith("tel:")) {
                openExternalUrl(url);
            } else {
                // Anything else is an ordinary link that the WebView loads itself.
                return false;
            }

            return true;
        }

        /**
         * If no app can handle the link, the exception is only printed and nothing is shown to the
         * user.
         */
        private void openExternalUrl(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                getContext().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Only starts of this page's own URL, compared ignoring case, arm the timeout; starts
            // of other URLs are not watched.
            if (PLFragment.this.url.equalsIgnoreCase(url)) {
                pageLoading = true;
                // Each start bumps the generation, so an earlier timer that wakes later finds a
                // newer value and does nothing.
                final int generation = ++loadGeneration;

                // A plain thread sleeps for the timeout, one thread per page start.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(LOAD_WEBVIEW_TIMEOUT);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Checked once on the background thread and again on the UI thread,
                        // because onPageFinished or a new start may run between the two checks.
                        if (pageLoading && generation == loadGeneration) {
                            Log.e(TAG, "load mybookings timout");

                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!pageLoading || generation != loadGeneration) return;
                                    webView.stopLoading();
                                    // Reports the timeout through the same error path as a real
                                    // failure. The URL passed is this page's url, so logLoadError
                                    // shows the retry view and clears loading.
                                    webViewClient.onReceivedError(webView, -6, "load timeout", PLFragment.this.url);
                                }
                            });
                        }
                    }
                }).start();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Log.d(TAG, "onPageFinished, url=" + url);

            // pageLoading is cleared when any URL finishes, which also disarms a pending timeout
            // for this page.
            pageLoading = false;
            loading = false;
            showLoadingSpinner(false);
        }

        // This is called when able to connect to server, but got error
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            // HTTP errors of every request, including images and scripts, are logged. Only one
            // whose URL equals the page url switches to the retry view.
            super.onReceivedHttpError(view, request, errorResponse);
            if (request.getUrl() != null) {
                logLoadError(request.getUrl().toString(), errorResponse.getStatusCode() + "/" + errorResponse.getReasonPhrase());
            }
        }

        // this is called when not reachable.
        @SuppressWarnings("deprecation")
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            super.onReceivedError(webView, errorCode, description, failingUrl);
            logLoadError(failingUrl, errorCode + "/" + description);
        }

        @Override
        public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(webView, request, error);
            if (request.getUrl() != null) {
                logLoadError(request.getUrl().toString(), error.toString());
            }
        }

        /**
         * Logs every failure. Only failures of this page's own url, compared ignoring case, end
         * the load and show the retry view; failures of sub-resources are just logged.
         */
        private void logLoadError(String failingUrl, String error) {
            Log.d(TAG, "onReceivedError, url=" + failingUrl + ", error=" + error);

            if (!TextUtils.isEmpty(failingUrl) && failingUrl.equalsIgnoreCase(url)) {
                showTapToRefresh(true);
                showLoadingSpinner(false);
                loading = false;
            }
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
            Log.e("Webview", "On SSL error: " + error.toString());
            // Pages with an invalid certificate are not loaded.
            handler.cancel();
        }
    }

    /**
     * No required check, or a still-valid passed check for this class's server, goes straight to
     * the token request. Otherwise the tech check dialog is shown; its second argument is true
     * when this server has never had a successful check.
     */
    private void handleEnterClassUrl(String url) {
        parseEnterClassUrl(url);

        if (classInfo.shouldTakeTechCheck) {
            TechCheckState techCheckState = TechCheckState.get(getContext());
            if (techCheckState.haveValidTechCheck(classInfo.evcServerCode)) {
                Log.d(TAG, "tech check has passed");

                doEnterClassroom(EtownTrackingHelper.Behavior.PLRedirectingToClass);
            } else {
                bookingHost.showTechCheckEnterDialog(techCheckEnterListener,
                        !techCheckState.hasTechCheckSuccessHistory(classInfo.evcServerCode));
            }
        } else {
            Log.d(TAG, "shouldTakeTechCheck = false, tech check skipped.");
            doEnterClassroom(EtownTrackingHelper.Behavior.PLRedirectingToClass);
        }
    }

    /**
     * Uses the same nested parameters format as navigate. Missing numeric ids become -1, a missing
     * shouldTakeTechCheck means false, a missing videoUnMute means true, and absent strings stay
     * null. For parameters classId=12&shouldTakeTechCheck=true, classId is 12, teacherMemberId is
     * -1 and videoUnMute is true. A non-numeric id makes Integer.parseInt throw
     * NumberFormatException.
     */
    private void parseEnterClassUrl(String url) {
        Uri uri = Uri.parse(url);
        String parametersString = uri.getQueryParameter("parameters");
        uri = Uri.parse(uri.getHost() + "?" + parametersString);

        classInfo = new MyBookingPLWebProtocol.EnterClassInfo();
        String classIdStr = uri.getQueryParameter("classId");
        classInfo.classId = classIdStr != null ? Integer.parseInt(classIdStr) : -1;

        String teacherIdStr = uri.getQueryParameter("teacherMemberId");
        classInfo.teacherMemberId = teacherIdStr != null ? Integer.parseInt(teacherIdStr) : -1;

        classInfo.evcServerCode = uri.getQueryParameter("evcServerCode");
        classInfo.startTime = uri.getQueryParameter("startTime");
        classInfo.endTime = uri.getQueryParameter("endTime");

        String topicIdStr = uri.getQueryParameter("topicId");
        classInfo.topicId = (topicIdStr != null) ? Integer.parseInt(topicIdStr) : -1;
        classInfo.topic = uri.getQueryParameter("topic");

        String shouldTechCheck = uri.getQueryParameter("shouldTakeTechCheck");
        classInfo.shouldTakeTechCheck = (shouldTechCheck != null) ? Boolean.parseBoolean(shouldTechCheck) : false;

        String videoUnMute = uri.getQueryParameter("videoUnMute");
        classInfo.videoUnMute = videoUnMute != null ? Boolean.parseBoolean(videoUnMute) : true;
    }

    /**
     * Builds the token request from classInfo and techCheckResult, then sends it. A success code
     * launches the classroom; known refusal codes show a dialog. Class tracking is sent right
     * after enqueueing, without waiting for the answer.
     */
    private void doEnterClassroom(EtownTrackingHelper.Behavior enterType) {
        GetClassAttendanceTokenRequest request =
                new GetClassAttendanceTokenRequest(
                        classInfo.teacherMemberId, classInfo.classId, classInfo.evcServerCode,
                        classInfo.startTime, classInfo.endTime, classInfo.topicId, classInfo.topic,
                        techCheckResult, classInfo.videoUnMute);

        // Touch is blocked so no other action can start while the token request runs; both
        // callbacks restore it.
        setWindowTouchable(false);
        showLoadingSpinner(true);
        RetrofitManager.build(User.getCurrentUser().getEtownDomain())
                .create(MyBookingWebAPI.class)
                .getClassAttendanceToken(User.getCurrentUser().getClassAttendanceTokenUrl(),
                        User.getCurrentUser().getAuthenticationHeader(), request)
                .enqueue(new BaseWebCallBack<GetClassAttendanceTokenResponse>(getActivity()) {
                    @Override
                    public void onResponse(Call<GetClassAttendanceTokenResponse> call, Response<GetClassAttendanceTokenResponse> response) {
                        setWindowTouchable(true);
                        showLoadingSpinner(false);
                        // A response that arrives after the fragment paused is dropped once touch
                        // and spinner are restored, so no classroom or dialog opens over another
                        // screen.
                        if (PLFragment.this.paused) return;
                        // BaseWebCallBack.handleCommonScene gets the first look; the response is
                        // handled here only when it returns false.
                        if (!handleCommonScene(call, response)) {
                            if (response.isSuccessful()) {
                                attendanceTokenResponse = response.body();
                                Log.d(TAG, "doEnterClassroom -> onResponse -> getClassAttendanceTokenResponse.errorCode: " + attendanceTokenResponse.errorCode);
                                switch (attendanceTokenResponse.errorCode) {
                                    // Only success returns early. Every other code, and every
                                    // non-2xx status, falls through to the GetClassroomFail
                                    // tracking below.
                                    case GetClassAttendanceTokenResponse.ERROR_CODE_SUCCESS: // success
                                        trackBehavior(enterType, new Gson().toJson(attendanceTokenResponse));
                                        launchClassroom();
                                        return;
                                    case GetClassAttendanceTokenResponse.ERROR_CODE_NOT_EVC_ROOM: // class not supported
                                        showClassNotSupportedDialog();
                                        break;
                                    case GetClassAttendanceTokenResponse.ERROR_CODE_CLASS_IS_EXPIRED: // class expired
                                        showClassExpiredDialog();
                                        break;
                                    case GetClassAttendanceTokenResponse.ERROR_CODE_STUDENT_IS_LATE: // student is late
                                        showStudentLateDialog();
                                        break;
                                    // Internal server errors and unknown codes show nothing to the
                                    // user and are only tracked.
                                    case GetClassAttendanceTokenResponse.ERROR_CODE_INTERNAL_SERVER_ERROR:
                                        break;
                                    default:
                                }
                            } else {
                                // A non-2xx HTTP status is shown as a network problem in the top
                                // bar.
                                bookingHost.getTopBarNotification().showNotification(TopBarNotification.INVALID_NETWORK);
                            }
                            // For a non-2xx status, response.body() is null, and Gson turns null
                            // into the text null.
                            trackBehavior(EtownTrackingHelper.Behavior.GetClassroomFail, new Gson().toJson(response.body()));
                        }
                    }

                    @Override
                    public void onFailure(Call<GetClassAttendanceTokenResponse> call, Throwable e) {
                        showLoadingSpinner(false);
                        setWindowTouchable(true);
                        bookingHost.getTopBarNotification().showNotification(TopBarNotification.INVALID_NETWORK);
                        e.printStackTrace();
                        trackBehavior(EtownTrackingHelper.Behavior.GetClassroomFail, e.toString());
                    }
                });

        // The class tracking data includes the last tech check result stored for this server, read
        // from TechCheckState, not techCheckResult.
        Map<String, String> prop = EtownTrackingHelper.generateClassTrackingData(User.getCurrentUser().getMemberId(), "S",
                classInfo.classId, classInfo.startTime, "PL", "true",
                String.valueOf(TechCheckState.get(getContext()).getLastTechCheckResult(classInfo.evcServerCode)),
                classInfo.evcServerCode);
        Log.i(TAG, "PL ClassTrack in doEnterClassroom ");

        EtownTrackingService.getInstance().doClassTrackingAsync(prop);
    }

    /**
     * Adds the raw response text when present, plus the videoUnMute flag, to the extra data. Class
     * id and start time are added before the event is sent asynchronously.
     */
    private void trackBehavior(EtownTrackingHelper.Behavior behavior, String response) {
        Map<String, String> otherInfo = new HashMap<>();
        if (response != null) {
            otherInfo.put("GetClassEntranceTokenResponse", response);
        }

        otherInfo.put("videoUnMute", Boolean.toString(classInfo.videoUnMute));
        Map<String, String> prop = EtownTrackingHelper.generateBehaviorData(getContext(), behavior,
                User.getCurrentUser().getMemberId(), Session.getInstance().getUuid(), otherInfo);
        EtownTrackingHelper.addClassInfoToBehaviorData(prop, classInfo.classId, classInfo.startTime);

        EtownTrackingService.getInstance().doBehaviorTrackingAsync(prop);
    }

    /**
     * Builds the classroom entry parameters from the token response, classInfo and the user, and
     * hands them to Utils.loadRotatePrompt. It then shows the retry view with its content hidden,
     * which also disables pulling. The next onResume hides the view again and tries a reload.
     */
    private void launchClassroom() {
        EnterClassParams params = new EnterClassParams(User.getCurrentUser().getMemberId(), attendanceTokenResponse.accessKey, attendanceTokenResponse.attendanceToken);
        params.evcServerCode = classInfo.evcServerCode;
        params.classId = String.valueOf(classInfo.classId);
        params.classType = "PL";
        params.academicLevel = User.getCurrentUser().bootstrapResponse.userContext.academicLevel;
        Utils.loadRotatePrompt(getActivity(), params);
        showTapToRefresh(true);
        tapToRefresh.showContent(false);
    }

    /**
     * Posts to the refresh layout's queue, so callers on any thread, including the timeout path,
     * can use it. Showing the spinner also enables the layout; hiding it leaves the enabled state
     * unchanged.
     */
    private void showLoadingSpinner(boolean show) {
        Log.d(TAG, "showLoadingSpinner, show=" + show);
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                if (show)
                    setRefreshEnabled(show);
                swipeRefresh.setRefreshing(show);
            }
        });
    }

    /**
     * The retry view and pull-to-refresh exclude each other: showing the view disables pulling,
     * and hiding it enables pulling again.
     */
    private void showTapToRefresh(boolean show) {
        if (show) {
            setRefreshEnabled(false);
            tapToRefresh.show(true);
        } else {
            setRefreshEnabled(true);
            tapToRefresh.show(false);
        }
    }

    /**
     * swipeRefreshDisabled overrides every request, so a page opened with swipeRefreshDisable=true
     * never enables pulling.
     */
    private void setRefreshEnabled(boolean enabled) {
        if (swipeRefreshDisabled) {
            swipeRefresh.setEnabled(false);
        } else {
            swipeRefresh.setEnabled(enabled);
        }
    }

    /**
     * All three refusal dialogs follow one pattern: the host creates the dialog, blurbs supply the
     * texts, and OK dismisses it and requests a non-forced reload.
     */
    private void showClassNotSupportedDialog() {
        evcDialog = bookingHost.createEvcDialog(getContext());
        evcDialog.setIcon(getActivity().getDrawable(R.drawable.ic_dialog_techcheck_class_not_supported))
                .setTitle(getBlurb(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_CLASS_NOT_SUPPORTED_TITLE))
                .setMsg(getBlurb(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_CLASS_NOT_SUPPORTED_DESC))
                .setPositiveButton(getBlurb(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_OK))
                .setListener(new AbstractDialogListener() {
                    @Override
                    public void onPositive(Dialog dialog) {
                        dialog.dismiss();
                        reloadMyBooking(false);

                        AdobeTrackManager.getInstance().trackAction("action.ok", "action.okstatus",
                                "dynamicfailure");
                    }
                }).show();
    }

    /**
     * Shown both for the expired code of the token response and when the page itself reports
     * class_expired.
     */
    private void showClassExpiredDialog() {
        evcDialog = bookingHost.createEvcDialog(getContext());
        evcDialog.setIcon(getActivity().getDrawable(R.drawable.ic_dialog_techcheck_class_expired))
                .setTitle(getBlurb(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_CLASS_EXPIRED_TITLE))
                .setMsg(getBlurb(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_CLASS_EXPIRED_DESC))
                .setPositiveButton(getBlurb(BlurbEnum.MYBOOKING_DIALOG_TECH_CHECK_OK))
                .setListener(new AbstractDialogListener() {
                    @Override
                    public void onPositive(Dialog dialog) {
                        dialog.dismiss();
                        reloadMyBooking(false);

                        AdobeTrackManager.getInstance().trackAction("action.ok", "action.okstatus",
                                "classexpired");
                    }
                }).show();
    }

    /**
     * Shown for the student-late code of the token response.
     */
    private void showStudentLateDialog() {
        evcDialog = bookingHost.createEvcDialog(getContext());
        evcDialog.setIcon(getActivity().getDrawable(R.drawable.ic_dialog_student_is_late))
                .setTitle(getBlurb(BlurbEnum.DIALOG_STUDENT_IS_LATE_TITLE))
                .setMsg(getBlurb(BlurbEnum.DIALOG_STUDENT_IS_LATE_MSG))
                .setPositiveButton(getBlurb(BlurbEnum.DIALOG_STUDENT_IS_LATE_OK))
                .setListener(new AbstractDialogListener() {
                    @Override
                    public void onPositive(Dialog dialog) {
                        dialog.dismiss();
                        reloadMyBooking(false);

                        AdobeTrackManager.getInstance().trackAction("action.ok", "action.okstatus",
                                "studentislate");
                    }
                }).show();
    }

    /**
     * Skips when the page may not refresh itself or a load is running. Otherwise it reloads if
     * forced or if 30 seconds have passed. With lastLoadTime at 100000 and the clock at 125000, a
     * non-forced call does nothing; at 130000 it reloads.
     */
    void reloadMyBooking(boolean forceReload) {
        if (!selfRefresh)
            return;

        if (loading)
            return;

        Log.d(TAG, "reloadMyBooking");
        boolean shouldReload = forceReload
                || (System.currentTimeMillis() - lastLoadTime) >= INTERVAL_REFRESH_MY_BOOKING;
        if (shouldReload) {
            // During a pull gesture the spinner is already showing, so it is started only for
            // other callers.
            if (!swipeRefresh.isRefreshing()) {
                showLoadingSpinner(true);
            }

            loading = true;
            lastLoadTime = System.currentTimeMillis();
            // Stops any load in flight before starting the new one.
            webView.stopLoading();
            if (User.getCurrentUser().getAccountType() == User.AccountType.NEW_HOUSE) {
                // The rewritten url is stored before loading, so onPageStarted and logLoadError
                // still recognize the new address as this page.
                url = MyBookingRequest.addTimeStampParameter(url);
            }
            webView.loadUrl(url);
        }
    }

    // Blocks touch input on the window while false, restores it when true.
    private void setWindowTouchable(boolean touchable) {
        // Token callbacks can arrive after the activity is gone; then there is no window to
        // change.
        if (getActivity() == null) {
            Log.e(TAG, "PL attached activity is destroyed!");
            return;
        }

        if (touchable) {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Without storage write permission, the permission is requested and this download is dropped,
     * so the link has to be used again after granting. URLs whose last path segment does not end
     * in .apk are ignored.
     */
    private void setupDownloadListener(final Context context) {
        // Downloads .apk links through the system DownloadManager.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                if (TextUtils.isEmpty(url)) {
                    return;
                }

                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            UpgradeManager.WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
                    return;
                }
                Uri source = Uri.parse(url);
                String fileName = source.getLastPathSegment();
                if (fileName == null || !fileName.endsWith(".apk")) {
                    return;
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file keeps the name from the URL's last path segment and is saved in the
                // public Downloads directory, with a notification when it completes.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(context, "Downloading " + fileName, Toast.LENGTH_LONG).show();
            }
        });
    }

    private String getBlurb(BlurbEnum blurbEnum) {
        return BlurbService.getInstance().getString(blurbEnum);
    }

    /**
     * Tells the page that a survey ended by calling window.jsBridge.finishTechSurvey with the
     * code; an error code of 3 becomes finishTechSurvey(3). The guard skips the call when the page
     * defines no bridge, and the script's result is ignored.
     */
    public void finishSurvey(int errorCode) {
        String js = String.format("if(window.jsBridge && window.jsBridge.finishTechSurvey){window.jsBridge.finishTechSurvey(%d);}",
                errorCode);
        webView.evaluateJavascript(js, null);
    }
}
