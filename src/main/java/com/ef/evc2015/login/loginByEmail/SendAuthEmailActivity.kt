/*
 * Lets a user request a sign-in e-mail, and finishes sign-in when the e-mailed link reopens this
 * activity. Typing enables the login button. Pressing it sends the host and address to
 * SendAuthEmailController.checkEmail, and the Boolean answer in checkEmailCallback picks one of
 * two paths: the controller sends a member e-mail, or AuthWrapper starts an e-mail authorization
 * request. Both paths end in showLoginSucceeded or showLoginFailed, and success switches to the
 * e-mail-sent page after one second. goToState swaps the input and sent layouts and dismisses any
 * open dialog, while a layout listener fades the back button and prompt in and out as the keyboard
 * appears.
 */
package com.ef.evc2015.login.loginByEmail

import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.AppCompatImageButton
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ImageView
import com.ef.authwrapper.implement.AuthWrapper
import com.ef.authwrapper.interfaces.ISendEmailListener
import com.ef.authwrapper.interfaces.ITokenRequestListener
import com.ef.authwrapper.model.SendAuthEmailRequestBody
import com.ef.evc.classroom.base.ICallback
import com.ef.evc2015.AppConfig
import com.ef.evc2015.BaseWebService
import com.ef.evc2015.BuildConfig
import com.ef.evc2015.R
import com.ef.evc2015.login.LoginService
import com.ef.evc2015.login.loginByEmail.web.LoginViaEmailTokenResponse
import com.ef.evc2015.blurb.BlurbEnum
import com.ef.evc2015.blurb.CultureCodeMapper
import com.ef.evc2015.notification.TopBarNotification
import com.ef.evc2015.utils.AlphaInOutAnimator
import com.ef.evc2015.utils.Logger
import com.ef.evc2015.utils.Utils
import com.ef.evc2015.utils.createDialogForExpiredEmail
import com.ef.evc2015.utils.hideSoftInput
import com.ef.evc2015.view.BlurbTextView
import com.ef.evc2015.view.EvcDialog
import com.ef.evc2015.view.LoginButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SendAuthEmailActivity : AppCompatActivity() {
    // SDK 35 marks findViewById @Nullable; this code was written for the platform (non-null) type.
    override fun <T : android.view.View> findViewById(id: Int): T = super.findViewById<T>(id)!!

    private val tag = SendAuthEmailActivity::class.java.simpleName

    /**
     * Passed as the client source inside the SendAuthEmailRequestBody built in checkEmailCallback.
     */
    private val clientSource = "CLASSROOM"
    lateinit var inOutAnimator: AlphaInOutAnimator
    /**
     * Holds the expired-link dialog so goToState can dismiss it on any later state change.
     */
    var dialog: EvcDialog? = null
    /**
     * Last measured gap between the root height and the visible frame; a layout pass with the same
     * gap returns early, so the fades run only when the gap changes.
     */
    private var keyboardHeight = 0
    /**
     * One Rect reused on every layout pass and filled by getWindowVisibleDisplayFrame.
     */
    private val visibleFrame = Rect()

    lateinit var topBarNotification: TopBarNotification

    enum class PageState {
        InputEmail,
        WrongEmailAddress
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_auth_email)

        topBarNotification = TopBarNotification(this, findViewById(R.id.error_notification_layout))
        inOutAnimator = AlphaInOutAnimator(this)
        findViewById<EditText>(R.id.editTextEmail).hint = Utils.getBlurbString(BlurbEnum.EMAIL_LOGIN_EMAIL_HINT)
        findViewById<ImageView>(R.id.imgClearEmailInput).visibility = View.GONE
        findViewById<AppCompatImageButton>(R.id.btnBack).setOnClickListener {
            finish()
        }
        findViewById<EditText>(R.id.editTextEmail).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                if (s == null) return
                // Any non-empty text counts, with no format check, so typing "a" enables the
                // button.
                val canLogin = s.isNotEmpty()

                findViewById<ImageView>(R.id.imgClearEmailInput).visibility = if (canLogin) View.VISIBLE else View.GONE
                findViewById<LoginButton>(R.id.loginButton).isEnabled = canLogin
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        findViewById<ImageView>(R.id.imgClearEmailInput).setOnClickListener {
            findViewById<EditText>(R.id.editTextEmail).setText("")
        }

        findViewById<LoginButton>(R.id.loginButton).setOnClickListener {
            // The button stays in LoggingIn until a callback calls showLoginSucceeded or
            // showLoginFailed.
            findViewById<LoginButton>(R.id.loginButton).setLoginState(LoginButton.LoginState.LoggingIn)

            hideSoftInput(this, findViewById(R.id.editTextEmail))
            // checkEmailCallback reads the field again when the answer arrives, rather than
            // reusing this value.
            SendAuthEmailController(this).checkEmail(AppConfig.getNewHouseHost(), findViewById<EditText>(R.id.editTextEmail).text.toString(), checkEmailCallback)
        }

        // Returns to the input page, which clears the field and disables the button.
        findViewById<BlurbTextView>(R.id.tvWrongEmailAddress).setOnClickListener {
            goToState(PageState.InputEmail)
        }

        findViewById<ConstraintLayout>(R.id.rootView).setOnClickListener {
            hideSoftInput(this, findViewById(R.id.editTextEmail))
        }

        // Detects the soft keyboard by comparing the root height with the visible frame
        findViewById<ConstraintLayout>(R.id.rootView).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                findViewById<ConstraintLayout>(R.id.rootView).getWindowVisibleDisplayFrame(visibleFrame)
                val heightDiff = findViewById<ConstraintLayout>(R.id.rootView).rootView.height - visibleFrame.height()
                // Example: if the keyboard produced a gap of 800 and the next pass also measures
                // 800, nothing is re-animated.
                if (heightDiff == keyboardHeight) return

                keyboardHeight = heightDiff

                inOutAnimator.setDuration(100)
                // A gap above the keyboard_height dimension counts as a keyboard; with a 200px
                // dimension, 800 hides the controls and 60 shows them again.
                if (heightDiff > resources.getDimensionPixelOffset(R.dimen.keyboard_height)) {
                    Logger.d(tag, "Keyboard is shown: $heightDiff")
                    inOutAnimator.animateOut(findViewById(R.id.btnBack))
                    inOutAnimator.animateOut(findViewById(R.id.tvEmailInputPrompt))
                } else {
                    Logger.d(tag, "Keyboard is hidden: $heightDiff")
                    inOutAnimator.animateIn(findViewById(R.id.btnBack))
                    inOutAnimator.animateIn(findViewById(R.id.tvEmailInputPrompt))
                }
            }
        })

        // The input page is set up before handleLink, so an expired-link dialog opens over a
        // cleared, disabled form.
        goToState(PageState.InputEmail)
        handleLink(intent)
    }

    // The e-mailed link coming back: the school link's token (from the splash screen), or the sign-in service's answer.
    private fun handleLink(intent: Intent) {
        // A token query parameter takes priority; the action check below runs only when the link
        // has none.
        val token = intent.data?.getQueryParameter("token")
        if (token != null) {
            LoginViaTokenController(this).tryLogin(token, intent.data.toString(), linkLoginCallback)
        } else if (intent.action == BuildConfig.APPLICATION_ID) {
            AuthWrapper.getAuthInterface().handleAuthorizationResponse(this, intent, object : ITokenRequestListener {
                override fun onSuccess(tokenType: String?, accessToken: String?, idToken: String?) {
                    // The bootstrap controller gets linkLoginCallback attached, so its result code
                    // is handled the same way as on the token path.
                    LoginService().obtainSchoolToken(tokenType, accessToken) { ok ->
                        if (ok) LoginViaTokenController(this@SendAuthEmailActivity).also { it.loginViaTokenCallback = linkLoginCallback }.doBootstrap() else showLoginFailed()
                    }
                }

                override fun onFailure(type: Int, code: Int, errorDescription: String?) = showLoginFailed()
            })
        }
    }

    /**
     * An expired-token code shows a dialog whose action returns to the input page, the success
     * code does nothing, and any other code shows the failure banner.
     */
    private val linkLoginCallback = BaseWebService.SingleAction<Int> { code ->
        if (code == LoginViaEmailTokenResponse.CODE_TOKEN_EXPIRED) {
            dialog = createDialogForExpiredEmail(this) { goToState(PageState.InputEmail) }.also { it.show() }
        } else if (code != BaseWebService.SUCCESS_CODE) {
            showLoginFailed()
        }
    }

    val sendMemberIdEmailCallback = object : ICallback<String> {
        override fun onSuccess(response: String?) {
            showLoginSucceeded()
        }

        override fun onFailure(response: String?) {
            showLoginFailed()
        }

    }

    val checkEmailCallback = object : Callback<Boolean> {
        override fun onFailure(call: Call<Boolean>?, t: Throwable?) {
            showLoginFailed()
        }

        override fun onResponse(call: Call<Boolean>?, response: Response<Boolean>?) {
            // A null response or a non-2xx status is reported like a network failure.
            if (response == null || !response.isSuccessful) {
                showLoginFailed()
                return
            }

            val emailAddress = findViewById<EditText>(R.id.editTextEmail).text.toString()
            // True sends the member-id e-mail through the controller; false builds an
            // authorization request from the address, the client source and the culture code.
            if (response.body()!!) {
                SendAuthEmailController(this@SendAuthEmailActivity).trySendAuthenticationEmail(emailAddress, sendMemberIdEmailCallback)
            } else {
                val emailAuthRequestBody = SendAuthEmailRequestBody(emailAddress, clientSource, CultureCodeMapper.getCultureCode(this@SendAuthEmailActivity))
                val signInHost = AppConfig.getHostConfig().loginAuthHost
                try {
                    // The sign-in host is passed as both host arguments, and the application id is
                    // what later lets handleLink recognise the returning intent.
                    AuthWrapper.getAuthInterface().makeEmailAuthorizationRequest(signInHost, signInHost, BuildConfig.APPLICATION_ID, emailAuthRequestBody, sendEfIdEmailListener)
                } catch (e: Exception) {
                    // Only exceptions thrown while starting the request land here; later results
                    // arrive through sendEfIdEmailListener.
                    showLoginFailed()
                }
            }
        }

    }

    val sendEfIdEmailListener = object : ISendEmailListener {
        override fun onSendEmailSuccess() {
            showLoginSucceeded()
        }

        override fun onSendEmailFailed(p0: String?) {
            showLoginFailed()
        }
    }

    private fun showLoginSucceeded() {
        // Both result helpers post to the UI thread, so network and auth callbacks can call them
        // from any thread.
        runOnUiThread {
            findViewById<LoginButton>(R.id.loginButton).setLoginState(LoginButton.LoginState.LoginSucceed)
            // The success state stays visible for 1000 ms before the page changes.
            findViewById<LoginButton>(R.id.loginButton).postDelayed({
                // The sent page reads the address from the field, which still holds it because
                // only InputEmail clears it.
                goToState(PageState.WrongEmailAddress)
            }, 1000)
        }
    }

    private fun showLoginFailed() {
        runOnUiThread {
            // Returning to Idle lets the user retry with the address they already typed.
            findViewById<LoginButton>(R.id.loginButton).setLoginState(LoginButton.LoginState.Idle)
            topBarNotification.showNotification(TopBarNotification.INNER_SERVER_ERROR)
        }
    }

    override fun finish() {
        super.finish()
        // Passing zero for both animations turns off the exit transition.
        overridePendingTransition(0, 0)
    }

    fun goToState(state: PageState) {
        // Dismissing here closes the expired-link dialog when its own action calls goToState.
        dialog?.dismiss()

        inOutAnimator.setDuration(300)
        when (state) {
            PageState.InputEmail -> {
                inOutAnimator.animateOut(findViewById<ConstraintLayout>(R.id.layoutEmailSent))
                inOutAnimator.animateIn(findViewById<ConstraintLayout>(R.id.layoutLoginByInputEmail))
                // Clearing the text fires afterTextChanged, which also hides the clear icon.
                findViewById<EditText>(R.id.editTextEmail).setText("")
                findViewById<LoginButton>(R.id.loginButton).setLoginState(LoginButton.LoginState.Idle)
                findViewById<LoginButton>(R.id.loginButton).isEnabled =false
            }

            PageState.WrongEmailAddress -> {
                // The blurb marks the place of the address with ***...***
                var emailSentMessage = Utils.getBlurbString(BlurbEnum.EMAIL_LOGIN_CHECK_EMAIL)
                emailSentMessage = emailSentMessage.replace(Regex("\\*\\*\\*.*\\*\\*\\*"), Regex.escapeReplacement(findViewById<EditText>(R.id.editTextEmail).text.toString()))
                findViewById<BlurbTextView>(R.id.tvEmailSentMsg).text = emailSentMessage

                inOutAnimator.animateOut(findViewById(R.id.layoutLoginByInputEmail))
                inOutAnimator.animateIn(findViewById(R.id.layoutEmailSent))
            }
        }
    }
}
