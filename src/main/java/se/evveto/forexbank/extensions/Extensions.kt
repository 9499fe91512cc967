/*
 * Small extensions that the screens share: snackbar actions, text watchers and validators for the
 * input fields, animated showing and hiding of views, and the keyboard.
 */
package se.evveto.forexbank.extensions

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

import se.evveto.forexbank.Constants

private const val ANIMATION_MILLIS = 300L

fun Snackbar.action(text: String, color: Int, listener: (View) -> Unit) {
    setAction(text) { listener(it) }
    setActionTextColor(color)
}

private fun EditText.onAfterTextChanged(action: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(editable: Editable?) = action(editable.toString())
})

/**
 * afterTextChanged gets the text on every change, including text set by code. onTypingFinished
 * gets it once, on the main thread, when no change has followed for Constants.typingFinishedMillis.
 */
fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit, onTypingFinished: (String) -> Unit) {
    val handler = Handler(Looper.getMainLooper())
    var typingFinished = Runnable {}
    onAfterTextChanged { text ->
        afterTextChanged(text)
        handler.removeCallbacks(typingFinished)
        typingFinished = Runnable { onTypingFinished(text) }
        handler.postDelayed(typingFinished, Constants.typingFinishedMillis)
    }
}

/**
 * Checks the text on every change, also text set by code: a valid text clears the layout's error
 * and calls positive, an invalid one calls negative and shows errorMessage unless it is empty.
 */
fun EditText.validate(
    isValid: (String) -> Boolean,
    layout: TextInputLayout,
    errorMessage: String,
    positive: () -> Unit,
    negative: () -> Unit
) = onAfterTextChanged { text ->
    if (isValid(text)) {
        layout.error = null
        positive()
    } else {
        layout.error = if (text.isEmpty()) null else errorMessage
        negative()
    }
}

/**
 * Animates the height from the current one to 0, then hides the view (GONE). The listener runs when
 * the animation ends, always after this call has returned.
 */
fun View.collapse(withAnimationListener: () -> Unit) = animateHeight(height, 0, View.GONE, withAnimationListener)

/**
 * Shows the view and animates its height from 0 to the height its content needs.
 */
fun View.expand(withAnimationListener: () -> Unit) {
    measure(
        View.MeasureSpec.makeMeasureSpec((parent as View).width, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    )
    animateHeight(0, measuredHeight, View.VISIBLE, withAnimationListener)
}

private fun View.animateHeight(from: Int, to: Int, endVisibility: Int, listener: () -> Unit) {
    layoutParams.height = from
    visibility = View.VISIBLE
    ValueAnimator.ofInt(from, to).apply {
        duration = ANIMATION_MILLIS
        addUpdateListener {
            layoutParams.height = it.animatedValue as Int
            requestLayout()
        }
        addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // Back to the content's height, so a later expand or a change of content fits
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                visibility = endVisibility
                listener()
            }
        })
        start()
    }
}

fun Activity.hideKeyboard() {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow((currentFocus ?: window.decorView).windowToken, 0)
}

/**
 * Draws attention to the view: it grows by percent and shrinks back, repeatCount times, each way
 * taking durationMillis.
 */
fun View.highlight(durationMillis: Long, percent: Int, repeatCount: Int) {
    val scale = 1 + percent / 100f
    ObjectAnimator.ofPropertyValuesHolder(
        this,
        PropertyValuesHolder.ofFloat(View.SCALE_X, scale),
        PropertyValuesHolder.ofFloat(View.SCALE_Y, scale)
    ).apply {
        duration = durationMillis
        this.repeatCount = repeatCount
        repeatMode = ValueAnimator.REVERSE
        start()
    }
}

/**
 * Sets the left margin in pixels, giving the view frame layout params if it has no margins yet.
 */
fun View.marginPx(left: Float) {
    layoutParams = (layoutParams as? ViewGroup.MarginLayoutParams
        ?: FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        .apply { leftMargin = left.toInt() }
}

fun String.isValidEmail() = isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(this).matches()

/**
 * At least a first and a last name.
 */
fun String.isValidFullName() = trim().split(Regex("\\s+")).size >= 2

/**
 * region is the two-letter country code of the market, e.g. "SE"; the number may be written
 * nationally (070-123 45 67) or with its country code (+46 70 123 45 67).
 */
fun String.isValidPhoneNumber(region: String) = try {
    PhoneNumberUtil.getInstance().let { it.isValidNumber(it.parse(this, region)) }
} catch (e: NumberParseException) {
    false
}

/**
 * Turns Arabic-Indic and Persian digits into 0-9, so that amounts typed with those keyboards parse.
 */
fun washArabicDigits(s: String): String = s.map {
    when (it) {
        in '\u0660'..'\u0669' -> '0' + (it - '\u0660')
        in '\u06F0'..'\u06F9' -> '0' + (it - '\u06F0')
        else -> it
    }
}.joinToString("")
