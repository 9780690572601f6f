/*
 * Fades views in and out using two animators. Each is inflated once from the alpha_in and
 * alpha_out resources and reused for every call and every view. Each call sets the duration,
 * points the animator at the given view, swaps in a fresh listener and starts it. That listener
 * handles visibility: the view is made visible when the fade-in starts and gets the chosen
 * visibility when the fade-out ends.
 */
package com.ef.evc2015.utils

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View
import com.ef.evc2015.R

class AlphaInOutAnimator(val context: Context) {

    private val inAnimator: Animator = AnimatorInflater.loadAnimator(context, R.animator.alpha_in)

    private val outAnimator: Animator = AnimatorInflater.loadAnimator(context, R.animator.alpha_out)

    fun animateIn(view: View, duration: Long = 300) {
        inAnimator.duration = duration
        inAnimator.setTarget(view)
        // This removes the previous call's listener, so it can't change the visibility of a view
        // that was animated earlier.
        inAnimator.removeAllListeners()
        inAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                // The view is shown at the start, so a hidden view is visible while its alpha
                // rises.
                view.visibility = View.VISIBLE
            }
        })
        inAnimator.start()
    }

    fun animateOut(view: View, duration: Long = 300, finalInVisibility: Int = View.INVISIBLE) {
        outAnimator.duration = duration
        outAnimator.setTarget(view)
        outAnimator.removeAllListeners()
        outAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // This runs at the end so the view stays visible while it fades. Passing View.GONE
                // also frees its layout space.
                view.visibility = finalInVisibility
            }
        })
        outAnimator.start()
    }

    /**
     * The next animateIn or animateOut overwrites this, because both set the duration from their
     * parameter, which defaults to 300.
     */
    fun setDuration(duration: Long) {
        inAnimator.duration = duration
        outAnimator.duration = duration
    }
}
