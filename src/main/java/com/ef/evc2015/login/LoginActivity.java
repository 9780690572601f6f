/*
 * Login screen that gathers credentials and drives login followed by bootstrap. The button or the
 * keyboard's Done action calls doLogin, which posts to the current entry of loginHosts; connection
 * errors move on to the next host until the list runs out. A successful login starts
 * BootstrapService with loginResultAction, which saves the username and encrypted session data on
 * success. BootstrapService handles navigation itself, and failures show a top-bar notification
 * and reset the button. A debug entry stays visible but fully transparent in release builds and is
 * revealed by rapid taps.
 */
package com.ef.evc2015.login;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ef.evc.classroom.base.BaseActivity;
import com.ef.evc.classroom.base.ICallback;
import com.ef.evc.classroom.preference.AppPreference;
import com.ef.evc2015.AppConfig;
import com.ef.evc2015.BaseWebService;
import com.ef.evc2015.EFApplication;
import com.ef.evc2015.R;
import com.ef.evc2015.blurb.BlurbEnum;
import com.ef.evc2015.blurb.BlurbService;
import com.ef.evc2015.dev.EntryControllerActivity;
import com.ef.evc2015.login.loginByEmail.SendAuthEmailActivity;
import com.ef.evc2015.freepl.FreePLActivity;
import com.ef.evc2015.notification.TopBarNotification;
import com.ef.evc2015.retrofit.model.LoginRequest;
import com.ef.evc2015.user.User;
import com.ef.evc2015.utils.DesTools;
import com.ef.evc2015.utils.DeviceSupport;
import com.ef.evc2015.utils.Logger;
import com.ef.evc2015.utils.Utils;
import com.ef.evc2015.view.BlurbTextView;
import com.ef.evc2015.view.LoginButton;

import retrofit2.Call;

/**
 * Login screen.
 */
public class LoginActivity extends BaseActivity {
	private LoginService loginService;
	/**
	 * Both calls are kept so onDestroy can cancel whichever requests are still in flight.
	 */
	private Call bootstrapCall, loginCall;

	private static final String TAG = "LoginActivity";
	private EditText usernameInput, passwordInput;

	private LoginButton loginButton;// login button
	private String username, password;
	/**
	 * Ordered list from AppConfig; hostIndex picks the host the next doLogin posts to.
	 */
	private String[] loginHosts;
	private BlurbTextView privacyLink;
	/**
	 * Advanced after each connection failure and reset to 0 once the last host fails. A success
	 * leaves it unchanged, so a later login in the same activity starts from the host that last
	 * answered.
	 */
	private int hostIndex = 0;
	private View rootLayout;
	private BlurbService blurbService;
	View loginContent;
	private View evcLogo;
	private Rect windowRect = new Rect();

	/**
	 * Number of taps within the timeout needed to reveal the debug entry.
	 */
	private static final int REQUIRED_CONSECUTIVE_CLICK_COUNT = 7;
	/**
	 * Milliseconds, measured from the first tap of a run, not from the previous tap.
	 */
	private static final int TIMEOUT_CONSECUTIVE_CLICKS = 3 * 1000;
	private int clickCount = 0;
	private ImageView qrCode;
	private View usernameClear, passwordClear;
	private TopBarNotification topBarNotification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(DeviceSupport.isTabletDevice(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.activity_login);

		// These must be set before bindViews, which reads blurbService for the field hints.
		loginHosts = AppConfig.getLoginHosts();
		blurbService = BlurbService.getInstance();
		loginService = new LoginService();
		bindViews();

		// Created after bindViews; its only users are handlers that run on later user actions or
		// responses.
		topBarNotification = new TopBarNotification(this, findViewById(com.ef.evc2015.kids.R.id.error_notification_layout));

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs on every resume, so in release builds a revealed debug entry turns transparent
		// again after the screen returns.
		setupDebugEntry();
	}

	/**
	 * Only zero or negative offsets are applied. For example, -120 slides the logo up 120 pixels
	 * over 150 ms, while 40 is ignored.
	 */
	protected void doAnimation(int layoutTop) {
		Logger.d(TAG, "translationY: " + layoutTop);

		if (layoutTop > 0) {
			return;
		}

		evcLogo.animate().translationY(layoutTop).setDuration(150).start();
	}

	private void bindViews() {
		usernameInput = (EditText) findViewById(R.id.username);
		passwordInput = (EditText) findViewById(R.id.password);
		loginButton = (LoginButton) findViewById(R.id.layout_login_button);
		privacyLink = (BlurbTextView) findViewById(R.id.privacyLink);
		qrCode = (ImageView) findViewById(R.id.qrcode);

		usernameClear = findViewById(R.id.username_clean);
		passwordClear = findViewById(R.id.password_clean);
		rootLayout = findViewById(R.id.root_layout);
		// Stays disabled until updateClearButton sees both fields non-empty.
		loginButton.setEnabled(false); // make loginButton disable initially

		loginContent = findViewById(R.id.login_content);
		evcLogo = findViewById(R.id.evc_logo);

		// The saved username is prefilled with the cursor at its end; length() here expects
		// getUsername never to return null.
		username = AppPreference.getInstance().getUsername();
		usernameInput.setText(username);
		usernameInput.setSelection(username.length());
		if (username.length() > 0) {
			usernameClear.setVisibility(View.VISIBLE);
		}

		usernameInput.setHint(blurbService.getString(BlurbEnum.LOGIN_USERNAME_OR_EMAIL));
		passwordInput.setHint(blurbService.getString(BlurbEnum.LOGIN_PASSWORD));

		// Done on the password keyboard follows the same path as the login button, except that it
		// does not log out the current user first.
		passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Logger.d(TAG, "EditorAction:" + actionId);
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					username = usernameInput.getText().toString();
					password = passwordInput.getText().toString();

					// Returning false with a field empty lets the keyboard handle Done its default
					// way.
					if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
						return false;
					}

					setLoginButtonState(false, true);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
					doLogin();
					return false;
				}
				return false;
			}
		});

		// Each watcher updates its own clear button and re-checks both fields, so editing either
		// one can enable or disable login.
		usernameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateClearButton(usernameInput.getText().toString(), usernameClear);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateClearButton(passwordInput.getText().toString(), passwordClear);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		loginButton.setOnClickListener(loginClickListener);

		usernameClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text also fires the watcher, which disables the login button.
				usernameInput.setText(null);
				usernameClear.setVisibility(View.GONE);
			}
		});
		passwordClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				passwordInput.setText(null);
				passwordClear.setVisibility(View.GONE);
			}
		});

		// Tapping the background hides the soft keyboard.
		rootLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
			}
		});

        privacyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "privacy link clicked");
                // Opens the privacy policy link in whatever app handles ACTION_VIEW for that URI.
                Uri uri = Uri.parse(Utils.getPrivacyPolicyLink(LoginActivity.this));
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        qrCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FreePLActivity opens only after audio and video permission is granted; a refusal
                // is just logged.
                checkAudioVideoPermission(new ICallback() {
                    @Override
                    public void onSuccess(Object data) {
                        startActivity(new Intent(LoginActivity.this, FreePLActivity.class));
                    }

                    @Override
                    public void onFailure(Object data) {
                        Logger.w(TAG, "Need grant permission!");
                    }
                });
            }
        });
		findViewById(R.id.emailLogin).setOnClickListener(v -> startActivity(new Intent(this, SendAuthEmailActivity.class)));
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Hints are re-read after a configuration change, such as a locale change, so they follow
		// the current blurb strings.
		usernameInput.setHint(blurbService.getString(BlurbEnum.LOGIN_USERNAME_OR_EMAIL));
		passwordInput.setHint(blurbService.getString(BlurbEnum.LOGIN_PASSWORD));
	}

	/**
	 * Shows the given clear button only when its text is non-empty, and enables login only when
	 * both fields have text. For example, a username with an empty password shows the username
	 * clear button and keeps login disabled.
	 */
	private void updateClearButton(String text, View clearButton) {
		if (TextUtils.isEmpty(text)) {
			clearButton.setVisibility(View.GONE);
		} else {
			clearButton.setVisibility(View.VISIBLE);
		}

		if (TextUtils.isEmpty(usernameInput.getText().toString()) || TextUtils.isEmpty(passwordInput.getText().toString())) {
			loginButton.setEnabled(false);
		} else {
			loginButton.setEnabled(true);
		}
	}

	private final View.OnClickListener loginClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// logout current user
			User.getCurrentUser().logout();

			username = usernameInput.getText().toString();
			password = passwordInput.getText().toString();

			if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
				return;
			}

			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);

			// Switches the button to its logging-in state until a result arrives.
			setLoginButtonState(false, true);

			doLogin();
		}

	};

	/**
	 * Sends the username and password last captured by the caller to loginHosts[hostIndex].
	 * Results that arrive after the activity has started finishing are dropped.
	 */
	private void doLogin() {

		LoginRequest loginParams = new LoginRequest(username, password, "ANDROID", "NONE");

		loginCall = loginService.login(loginParams, loginHosts[hostIndex], new BaseWebService.SingleAction() {
			@Override
			public void invoke(Object parameter) {
				Integer statusCode = (Integer) parameter;

				handleLoginResponse(statusCode);
			}

			public void handleLoginResponse(Integer statusCode) {
				if (LoginActivity.this.isFinishing() || LoginActivity.this.isDestroyed()) {
					Log.d(TAG, "login return, activity finished, abort");
					return;
				}

				handleLoginResult(statusCode);
			}
		});
	}

	/**
	 * Passed to BootstrapService and run after it has handled navigation or logout. On success,
	 * the bootstrap and login responses are already on the current user, so they are saved: the
	 * login response in encrypted form, the bootstrap info as text. Any other code shows a
	 * server-error notification and resets the button.
	 */
	private BaseWebService.SingleAction<Integer> loginResultAction = new BaseWebService.SingleAction() {

		@Override
		public void invoke(Object parameter) {
			Integer resultCode = (Integer) parameter;
			handleLoginResultAction(resultCode);
		}

		public void handleLoginResultAction(Integer resultCode) {

			if (resultCode.equals(BaseWebService.SUCCESS_CODE)) {
				AppPreference.getInstance().setUsername(username);
				AppPreference.getInstance().setUserLoginInfo(DesTools.desEncrypt(User.getCurrentUser().loginResponse.toString()));
				AppPreference.getInstance().setLastBootstrapInfo(User.getCurrentUser().bootstrapResponse.toString());
			} else {
				topBarNotification.showNotification(TopBarNotification.INNER_SERVER_ERROR);
				setLoginButtonState(false, false);
			}

		}
	};

	/**
	 * Three branches: success starts bootstrap; wrong credentials report at once; any other code
	 * counts as a connection problem and tries the next host.
	 */
	private void handleLoginResult(int resultCode) {

		if (resultCode == BaseWebService.SUCCESS_CODE) {

			// do bootstrap
			doBootstrap();

			return;

		} else if (resultCode == BaseWebService.INVALID_USERNAME_PASSWORD) {
			// Posting to the view queue makes the notification and button reset run on the UI
			// thread.
			usernameInput.post(new Runnable() {
				@Override
				public void run() {
					topBarNotification.showNotification(TopBarNotification.INVALID_USERNAME_PASSWORD);
					setLoginButtonState(false, false);
				}
			});

		} else {
			// try the next login host before reporting a connection error
			if (hostIndex < loginHosts.length - 1) {

				hostIndex++;

				doLogin();

			} else {
				usernameInput.post(new Runnable() {
					@Override
					public void run() {
						topBarNotification.showNotification(TopBarNotification.INNER_SERVER_ERROR);
						setLoginButtonState(false, false);
					}
				});

				// Resetting here makes the next attempt start again from the first host.
				hostIndex = 0;
			}
		}
	}

	/**
	 * loggingIn takes priority over loginSucceed. The idle state also re-enables the button, which
	 * is how every failure path makes it clickable again.
	 */
	private void setLoginButtonState(boolean loginSucceed, boolean loggingIn) {
		if (loggingIn) {
			loginButton.setLoginState(LoginButton.LoginState.LoggingIn);
			return;
		}

		if (loginSucceed) {
			loginButton.setLoginState(LoginButton.LoginState.LoginSucceed);
		} else {
			loginButton.setLoginState(LoginButton.LoginState.Idle);
			loginButton.setEnabled(true);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops work in flight; the login callback and BootstrapService also ignore
		// results once the activity is finishing or destroyed.
		if (loginCall != null) {
			loginCall.cancel();
		}
		if (bootstrapCall != null) {
			bootstrapCall.cancel();
		}

		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@SuppressLint("RestrictedApi")
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Both down and up of Back are consumed, and finish runs only on up, so one press finishes
		// once.
		if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				finish();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	public void doBootstrap() {
		// A new BootstrapService bound to this activity is made for each bootstrap, using the
		// domain set on the current user.
		bootstrapCall = new BootstrapService(this).bootstrap(User.getCurrentUser().getBootstrapDomain(), loginResultAction);
	}

	/**
	 * Tap count and the start time of the current run of taps on the hidden debug entry.
	 */
	private int debugTapCount = 0;
	private long lastDebugTapTime = 0;

	/**
	 * The entry is always VISIBLE and clickable; release builds only make it transparent, so taps
	 * still reach the listener.
	 */
	private void setupDebugEntry() {
		TextView debugEntry = (TextView) findViewById(R.id.debugEntry);
		debugEntry.setVisibility(View.VISIBLE);

		if (EFApplication.isDebug()) {
			debugEntry.setAlpha(1.0f);
		} else {
			debugEntry.setAlpha(0);
		}

		// Labels the entry with the environment name from AppConfig in upper case.
		debugEntry.setText("DEBUG " + AppConfig.getEnvironmentName(this).toUpperCase());
		debugEntry.setOnClickListener(debugEntryClickListener);
	}

	// hidden debug entry: revealed after consecutive taps within the timeout
	private View.OnClickListener debugEntryClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Once the entry is visible (alpha above 0), a tap opens EntryControllerActivity and
			// closes the login screen.
			if (v.getAlpha() > 0) {
				startActivity(new Intent(LoginActivity.this, EntryControllerActivity.class));
				finish();
				return;
			}

			long currentTimeMs = System.currentTimeMillis();
			// A new run starts on the first tap or when more than 3000 ms have passed since the
			// run began. Taps at 0, 500 and 2900 ms count to 3, and a tap at 3100 ms restarts at
			// 1.
			if (debugTapCount == 0 || currentTimeMs - lastDebugTapTime > TIMEOUT_CONSECUTIVE_CLICKS) {
				lastDebugTapTime = currentTimeMs;
				debugTapCount = 1;
			} else {
				debugTapCount++;
			}

			// The seventh tap in a run reveals the entry and resets the count; the next tap opens
			// the debug screen.
			if (debugTapCount == REQUIRED_CONSECUTIVE_CLICK_COUNT) {
				v.setAlpha(1.0f);
				debugTapCount = 0;
			}
		}
	};
}
