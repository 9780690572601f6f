/*
 * Builds the user panel: it inflates its layout, fills the avatar and student name from the
 * current user, and wires each option row to the host delegate, the shared app preference or a new
 * activity. Tech check and the QR option both ask the host for audio/video permission first, and
 * act only in the success callback. The avatar comes from a bitmap cached on the current user.
 * Without that cache it shows a default image and starts a Picasso download that refills the
 * cache. While attached, the view listens on the default EventBus, so its Wi-Fi-only switch
 * follows preference changes made elsewhere.
 */
package com.ef.evc2015.mybooking;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ef.evc.classroom.base.ICallback;
import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc.classroom.tracking.AdobeTrackManager;
import com.ef.evc2015.R;
import com.ef.evc2015.event.WifiOnlyChangedEvent;
import com.ef.evc2015.freepl.FreePLActivity;
import com.ef.evc2015.rtccheck.TechCheckConfig;
import com.ef.evc2015.user.Session;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.BitmapUtils;
import com.ef.evc2015.utils.Logger;
import com.ef.evc2015.utils.Utils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UserPanelView extends FrameLayout {

    private static final String TAG = UserPanelView.class.getSimpleName();

    private ImageView avatarView;
    private ImageView blurredBackground;
    private TextView userNameView;

    private ViewGroup techCheckOption;
    private SwitchCompat wifiOnlySwitch;
    private ViewGroup ocOption;
    private ViewGroup qrOption;
    private TextView privacyLinkView;

    private TextView logoutView;

    /**
     * Must be set before any option is tapped, because every click handler calls it without a null
     * check.
     */
    private UserPanelDelegate hostDelegate;

    void setHostDelegate(UserPanelDelegate delegate) {
        hostDelegate = delegate;
    }

    public UserPanelView(Context context) {
        this(context, null);
    }

    /**
     * All child views are found before any is touched. The switch gets its starting state before
     * its listener is attached, so the startup value is neither written back nor tracked.
     */
    public UserPanelView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.view_user_panel, this);

        blurredBackground = findViewById(R.id.img_user_panel_blurred_background);
        avatarView = findViewById(R.id.img_user_panel_user_avatar);
        userNameView = findViewById(R.id.tv_user_panel_user_name);

        techCheckOption = findViewById(R.id.layout_user_panel_option_tech_check);
        wifiOnlySwitch = findViewById(R.id.switch_user_panel_wifi_only);
        ocOption = findViewById(R.id.layout_user_panel_option_oc);
        qrOption = findViewById(R.id.layout_user_panel_option_qr);

        logoutView = findViewById(R.id.tv_user_panel_logout);
        privacyLinkView = findViewById(R.id.privacyLink);

        //tech check option follows the bootstrap config
        if (!User.getCurrentUser().bootstrapResponse.config.enableTechCheck) {
            techCheckOption.setVisibility(GONE);
        }

        // Needs blurredBackground and avatarView to be found already, since loadAvatar may draw
        // into both right away.
        loadAvatar();
        userNameView.setText(User.getCurrentUser().bootstrapResponse.userContext.studentName);

        wifiOnlySwitch.setChecked(AppPreference.getInstance().isOnlyWifi());

        techCheckOption.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The permission result arrives through the callback. The tracking call below runs
                // at once, whatever the user answers.
                hostDelegate.checkAudioVideoPermission(new ICallback() {
                    @Override
                    public void onSuccess(Object result) {
                        // NEW_HOUSE accounts take the server code from the etownApi section and
                        // all other accounts take it from userContext. CLASS_ID_NULL marks a check
                        // that is not tied to a class.
                        if (User.getCurrentUser().getAccountType() == User.AccountType.NEW_HOUSE) {
                            UserPanelView.this.hostDelegate.doTechCheckOnServer(
                                    new TechCheckConfig(User.getCurrentUser().bootstrapResponse.etownApi.evcServerCode, TechCheckConfig.CLASS_ID_NULL, null, null),
                                    null);
                        } else {
                            UserPanelView.this.hostDelegate.doTechCheckOnServer(
                                    new TechCheckConfig(User.getCurrentUser().bootstrapResponse.userContext.evcServerCode, TechCheckConfig.CLASS_ID_NULL, null, null),
                                    null);
                        }
                    }

                    @Override
                    public void onFailure(Object result) {
                        Logger.d(TAG, "onCreate: onFailure");
                    }
                });
                AdobeTrackManager.getInstance().trackAction("action.techcheck", "action.techcheckstatus", "profile");
            }
        });

        wifiOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Writes straight to the shared preference, which is also what
                // onWifiOnlyChangedEvent reads back.
                AppPreference.getInstance().setOnlyWifi(isChecked);
                AdobeTrackManager.getInstance().trackAction("action.wifi", "action.wifistatus",
                        isChecked ? "on" : "off");
            }
        });

        logoutView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "logout");
                // The cast requires the panel to sit in an Activity context; any other Context
                // throws ClassCastException here. The session is cleared after the logout call has
                // started.
                Utils.logoutAndGoLogin((Activity) getContext(), false);
                Session.getInstance().clear();

                AdobeTrackManager.getInstance().trackAction("action.signout",
                        "action.signoutstatus",
                        "profile");
            }
        });

        privacyLinkView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "privacy link clicked");
                // Uses the constructor's context and hands the parsed privacy-policy URI to
                // whichever app handles ACTION_VIEW.
                Uri uri = Uri.parse(Utils.getPrivacyPolicyLink(context));
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                context.startActivity(intent);
            }
        });
        bindOptions(context);
    }

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, so a local one
     * could be collected before the download ends. Each callback keeps User.userAvatarBmp in step
     * with the load: it is set on success and cleared on prepare and on failure.
     */
    private Target avatarTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            Logger.d(TAG, "Picasso load Avatar onBitmapLoaded.");
            User.getCurrentUser().userAvatarBmp = bitmap;
            setAvatar(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            Logger.d(TAG, "Picasso load Avatar onBitmapFailed.");
            User.getCurrentUser().userAvatarBmp = null;
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            Logger.d(TAG, "Picasso load Avatar onPrepareLoad.");
            User.getCurrentUser().userAvatarBmp = null;
        }
    };

    /**
     * Example: on a first open with no cache, the default avatar shows, then Picasso replaces it
     * and caches the bitmap. The next panel that is built reuses that bitmap and makes no request.
     * An empty URL stops right after the default image.
     */
    private void loadAvatar() {
        if (User.getCurrentUser().userAvatarBmp != null) {
            setAvatar(User.getCurrentUser().userAvatarBmp);
        } else {
            setAvatar(BitmapFactory.decodeResource(getResources(), R.drawable.default_user_avatar));
            String avatarUrl = User.getCurrentUser().getAvatarUrl();
            if (TextUtils.isEmpty(avatarUrl)) {
                return;
            }
            Logger.d(TAG, "Picasso load Avatar from url: " + avatarUrl);
            Picasso.with(getContext()).load(avatarUrl).into(avatarTarget);
        }
    }

    /**
     * Each option is either shown and wired or hidden, depending on the user's access, so the
     * visibility set in the layout never decides it.
     */
    private void bindOptions(final Context context) {
        if (User.getCurrentUser().canAccessOC()) {
            ocOption.setVisibility(View.VISIBLE);
            ocOption.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, MyOrientationClassActivity.class);
                    context.startActivity(intent);
                    hostDelegate.closePanel(1000);
                }
            });
        } else {
            ocOption.setVisibility(View.GONE);
        }

        if (User.getCurrentUser().canAccessStudyPlanQR()) {
            qrOption.setVisibility(View.VISIBLE);
            qrOption.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The panel closes straight after the permission request, without waiting for
                    // the answer. FreePLActivity opens only on success.
                    hostDelegate.checkAudioVideoPermission(new ICallback() {
                        @Override
                        public void onSuccess(Object result) {
                            Intent intent = new Intent(context, FreePLActivity.class);
                            context.startActivity(intent);
                        }

                        @Override
                        public void onFailure(Object result) {
                            Logger.w(TAG, "Need grant permission for audio and video!");
                        }
                    });

                    hostDelegate.closePanel(1000);
                }
            });
        } else {
            qrOption.setVisibility(View.GONE);
        }
    }

    //blurred copy as background, circular copy as avatar
    private void setAvatar(Bitmap avatar) {
        // The same bitmap feeds both views: BitmapUtils blurs it for the backdrop, and the
        // circular drawable wraps it for the avatar.
        blurredBackground.setImageBitmap(BitmapUtils.blurImage(getContext(), avatar));
        RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(getResources(), avatar);
        roundDrawable.setCircular(true);
        avatarView.setImageDrawable(roundDrawable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration lasts only while the view is attached. onDetachedFromWindow pairs it with
        // unregister, so the bus does not hold a detached view.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWifiOnlyChangedEvent(WifiOnlyChangedEvent event) {
        // Re-reads the preference rather than using the event's contents. If the value differs,
        // setChecked fires the switch listener, which writes the same value back and sends a
        // tracking action.
        wifiOnlySwitch.setChecked(AppPreference.getInstance().isOnlyWifi());
    }
}
