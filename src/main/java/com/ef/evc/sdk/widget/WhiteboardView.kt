/*
 * A WebView that shows a slide presentation, injects drawing scripts and keeps a WhiteboardState
 * in step with the page's slide position. setWhiteboardState must run first, because the lateinit
 * state is read by touch handling and every navigation method. It stores the snapshots and pointer
 * and loads the URL. onPageFinished then injects the scripts, polls until the presentation reports
 * a slide, and restores the saved page and step. Navigation evaluates JavaScript and reads the
 * slide info back, which updates the state and notifies the callback. Stored SVG snapshots and the
 * pointer are redrawn over the page except in free-browsing mode, where flings navigate instead.
 */
package com.ef.evc.sdk.widget

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import com.ef.evc.sdk.api.whiteboard.WhiteboardState
import com.ef.evc.sdk.classroom.component.WhiteboardComponent
import com.google.gson.Gson
import java.io.IOException
import okio.Okio

class WhiteboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {
    /**
     * Receives 1-based current slide and step, plus totals, after each slide-info read.
     */
    interface WhiteboardStateCallback {
        fun onSlidesInfoChanged(curSlide: Int, totalSlides: Int, curStep: Int, totalSteps: Int)
    }

    private lateinit var whiteboardState: WhiteboardState

    private var totalSlides = 0
    private var curSlide = 0
    private var totalSteps = 0
    private var curStep = 0

    var whiteboardStateCallback: WhiteboardStateCallback? = null

    private val gson = Gson()

    /**
     * SVG snapshot content keyed by page; refreshCanvas draws the entry for whiteboardState.page.
     */
    private val slideSnapshots = HashMap<Int, String>()

    /**
     * Pointer data drawn by refreshCanvas; empty when none has been given.
     */
    private var pointer = ""

    private val gestureDetector: GestureDetector

    companion object {
        internal val TAG = WhiteboardView::class.java.simpleName
    }

    private val webViewClient = object : WebViewClient() {
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            Log.i(TAG, "onPageFinished")

            // Scripts are injected on every page load, and the saved position is restored only
            // once the presentation answers.
            loadFabric()
            untilPageReady {
                goToSlideAndStep(whiteboardState.page, whiteboardState.step)
            }
        }
    }

    init {
        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                // A rightward fling (positive velocityX) steps back and any other fling steps
                // forward; the gesture is always reported as consumed.
                if (velocityX > 0) {
                    onGoPrevSlide()
                } else {
                    onGoNextSlide()
                }
                return true
            }
        })
        // Remote WebView debugging is enabled only in debuggable builds.
        setWebContentsDebuggingEnabled((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowUniversalAccessFromFileURLs = true
        settings.useWideViewPort = true
        settings.builtInZoomControls = false
        settings.setSupportZoom(false)
        settings.textZoom = 100
        settings.mediaPlaybackRequiresUserGesture = false
        // Transparent, so views behind the whiteboard show through.
        setBackgroundColor(Color.TRANSPARENT)

        setWebViewClient(webViewClient)
    }

    /**
     * Every 500 ms it evaluates Presentation.CurrentStatus().slide. A null, empty or "null" result
     * reposts the same runnable. Any other value runs onReady once, and polling continues until
     * the page answers.
     */
    private fun untilPageReady(onReady: () -> Unit) {
        Log.i(TAG, "untilPageReady")
        class PageReadyCallback(
            private val checker: Runnable,
            private val onReady: () -> Unit
        ) : ValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                checkReady(value)
            }

            fun checkReady(value: String?) {
                // evaluateJavascript passes the string "null" when the script yields null or
                // undefined.
                if (value == null || value.isEmpty() || value == "null") {
                    Log.i(TAG, "page not ready")
                    postDelayed(checker, 500)
                } else {
                    onReady()
                }
            }
        }

        val checkPageReady = object : Runnable {
            override fun run() {
                Log.i(TAG, "check page ready")
                evaluateJavascript("Presentation.CurrentStatus().slide", PageReadyCallback(this, onReady))
            }
        }

        postDelayed(checkPageReady, 500)
    }

    fun setWhiteboardState(whiteboardState: WhiteboardState, urlPath: String) {
        this.whiteboardState = whiteboardState

        // The map is rebuilt from scratch. With no slideContents it stays empty, and a duplicate
        // page keeps its last content.
        slideSnapshots.clear()
        whiteboardState.slideContents?.forEach {
            slideSnapshots[it.page] = it.content
        }

        setPointer(whiteboardState.pointer)
        setFreeBrowsingMode(whiteboardState.isFreeBrowsing)

        Log.i(TAG, "whiteboard path: $urlPath")
        // Loading the URL fires onPageFinished, which restores whiteboardState.page and step.
        loadUrl(urlPath)
    }

    private fun loadFabric() {
        Log.i(TAG, "loadFabric")

        try {
            // All three assets are read before anything is evaluated. An IOException prints a
            // stack trace and nothing is injected.
            val fabricJS = Okio.buffer(Okio.source(context.assets.open("fabric.min.js"))).readUtf8()
            val drawingJS = Okio.buffer(Okio.source(context.assets.open("drawing.js"))).readUtf8()
            val relayJS = Okio.buffer(Okio.source(context.assets.open("relay.js"))).readUtf8()

            evaluateJavascript(fabricJS, object : ValueCallback<String> {
                override fun onReceiveValue(value: String?) {
                    onScriptLoaded(value)
                }

                private fun onScriptLoaded(value: String?) {
                    // drawing.js and relay.js are evaluated only inside fabric's completion
                    // callback, so they run after it.
                    evaluateJavascript(drawingJS, null)
                    evaluateJavascript(relayJS, null)
                }
            })
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun updateSlideInfo() {
        evaluateJavascript(WhiteboardJavascript.GetSlidesInfo, object : ValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                onSlidesInfo(value)
            }

            // Converts the page's 1-based slide to the 0-based state page. For example, curSlide
            // 3, curStep 0 and clickCount 2 give page 2 and step 0. The callback then receives
            // slide 3, step 1 and 3 total steps.
            private fun onSlidesInfo(value: String?) {
                Log.i(TAG, "GetSlidesInfo: $value")
                // A null result leaves the state and counters unchanged.
                if (value == null) return

                val slidesInfo = gson.fromJson(value, WhiteboardJavascript.SlidesInfo::class.java)
                if (slidesInfo != null) {
                    whiteboardState.page = slidesInfo.curSlide - 1
                    whiteboardState.step = slidesInfo.curStep
                    refreshCanvas()

                    totalSlides = slidesInfo.totalSlides
                    curSlide = slidesInfo.curSlide
                    totalSteps = slidesInfo.clickCount + 1
                    curStep = slidesInfo.curStep + 1
                    whiteboardStateCallback?.onSlidesInfoChanged(curSlide, totalSlides, curStep, totalSteps)
                }
            }
        })
    }

    private fun setPointer(pointer: String?) {
        this.pointer = pointer ?: ""
    }

    /**
     * Clears the canvas without redrawing it, since refreshCanvas does nothing while free browsing
     * is on.
     */
    fun setFreeBrowsingMode(enable: Boolean) {
        whiteboardState.isFreeBrowsing = enable
        evaluateJavascript(WhiteboardJavascript.ClearCanvas, null)
    }

    fun updateSlideSnapshot(slideSnapshotData: WhiteboardComponent.SlideSnapshotData) {
        // The snapshot is stored for its own page but rendered at once, whatever page is showing.
        slideSnapshots[slideSnapshotData.page] = slideSnapshotData.content
        evaluateJavascript(WhiteboardJavascript.renderSvg(slideSnapshotData.content), null)
    }

    fun updatePointer(pointerData: String) {
        setPointer(pointerData)
        evaluateJavascript(WhiteboardJavascript.renderPointer(pointer), null)
    }

    fun onGoPrevSlide() {
        // The step is evaluated first, then slide info is read back asynchronously to update the
        // state.
        evaluateJavascript(WhiteboardJavascript.GoPrevStep, null)
        updateSlideInfo()
    }

    fun onGoNextSlide() {
        evaluateJavascript(WhiteboardJavascript.GoNextStep, null)
        updateSlideInfo()
    }

    /**
     * The state takes page and step from the message first, so the jump and sync scripts use them.
     * A message matching no action evaluates an empty script. The canvas is redrawn for the new
     * page without waiting for the script.
     */
    fun onMaterialGoto(materialGotoData: WhiteboardComponent.MaterialGotoData) {
        whiteboardState.page = materialGotoData.page
        whiteboardState.step = materialGotoData.step

        var script = ""
        if (materialGotoData.isNextAction()) {
            script += WhiteboardJavascript.GoNextStep
        } else if (materialGotoData.isPrevAction()) {
            script += WhiteboardJavascript.GoPrevStep
        } else if (materialGotoData.isJumpAction()) {
            script += WhiteboardJavascript.JumpToSlide(whiteboardState.page)
        } else if (materialGotoData.isSyncAction()) {
            script += WhiteboardJavascript.GoToSlideAndStep(whiteboardState.page, whiteboardState.step)
        }

        evaluateJavascript(script, null)
        refreshCanvas()
    }

    private fun goToSlideAndStep(page: Int, step: Int) {
        evaluateJavascript(WhiteboardJavascript.JumpToSlide(page), null)
        // Jumps, then advances step + 1 times; step 0 gives one GoNextStep.
        for (i in 1..(step + 1)) {
            evaluateJavascript(WhiteboardJavascript.GoNextStep, null)
        }
        refreshCanvas()
    }

    private fun refreshCanvas() {
        if (whiteboardState.isFreeBrowsing) return

        var script = ""
        // Builds one script: the current page's snapshot, or an empty string when there is none,
        // followed by the pointer.
        script += WhiteboardJavascript.renderSvg(slideSnapshots[whiteboardState.page] ?: "")
        script += WhiteboardJavascript.renderPointer(pointer)
        evaluateJavascript(script, null)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Swipes navigate only in free-browsing mode, and the event always goes on to the WebView
        // as well.
        if (whiteboardState.isFreeBrowsing) {
            gestureDetector.onTouchEvent(event)
        }
        return super.onTouchEvent(event)
    }
}
