/*
 * Shows a configurable message dialog where each part appears only when it is configured: a red
 * top bar for errors, an icon, two lines of text, up to two action buttons and a close button.
 * Callers build it with newInstance, which takes the click callbacks, and then set the public text
 * and flag fields before the dialog is shown, because onCreateView reads them once when it
 * inflates the layout. These fields are plain properties, not fragment arguments, so a fragment
 * the system recreates starts with them at their defaults.
 */
package se.evveto.forexbank

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.DialogFragment

import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.fragment_forex_dialog.view.*

import timber.log.Timber

class ForexDialogFragment : DialogFragment() {

    companion object {
        /**
         * The actions are stored as lambdas on the instance, and each button runs its action and
         * then dismisses the dialog.
         */
        fun newInstance(primaryAction: () -> Unit, secondaryAction: () -> Unit ): ForexDialogFragment {
            val dialog = ForexDialogFragment()
            dialog.primaryButtonAction = primaryAction
            dialog.secondaryButtonAction = secondaryAction
            return dialog
        }
    }

    var primaryText: String?= null
    var secondaryText: String?= null
    var primaryButtonText: String?= null
    var secondaryButtonText: String?= null
    var hasCloseButton = false
    /**
     * Drawable resource id, where 0 means no icon and the icon view is hidden.
     */
    var dialogIcon = 0
    var isErrorColored = false

    var primaryButtonAction: () -> Unit = {}
    var secondaryButtonAction: () -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A theme of 0 lets DialogFragment pick its default theme for STYLE_NORMAL.
        setStyle(DialogFragment.STYLE_NORMAL, 0)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)

    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_forex_dialog, container, false)

        if (isErrorColored) {
            // Resources.getColor with a theme argument exists from API 23, and older versions use
            // the single-argument form.
            if (Build.VERSION.SDK_INT >= 23) {
                view.findViewById<View>(R.id.top_bar).setBackgroundColor(resources.getColor(R.color.bgr_red, null))
            } else {
                view.findViewById<View>(R.id.top_bar).setBackgroundColor(resources.getColor(R.color.bgr_red))
            }
        }

        //Dialog icon
        if (dialogIcon != 0) {
            view.dialog_icon.visibility = View.VISIBLE
            // context is null only when the fragment is detached, and in that case this throws
            // instead of loading the icon.
            Glide.with(context ?: throw NullPointerException())
                    .load(dialogIcon)
                    .into(view.dialog_icon)
        } else view.dialog_icon.visibility = View.GONE

        //Primary text
        when {
            // Null and empty text are treated alike, so a primaryText of "" hides the primary
            // line.
            primaryText.isNullOrEmpty() -> view.primary_text.visibility = View.GONE
            else -> {
                view.primary_text.text = primaryText
                view.primary_text.visibility = View.VISIBLE
            }
        }

        //Secondary text
        when {
            secondaryText.isNullOrEmpty() -> view.secondary_text.visibility = View.GONE
            else -> {
                view.secondary_text.text = secondaryText
                view.secondary_text.visibility = View.VISIBLE
            }
        }

        //Primary button
        when {
            // A button is shown only when it has a label, so without one its action can never run,
            // even if it was passed to newInstance.
            primaryButtonText.isNullOrEmpty() -> view.primary_button.visibility = View.GONE
            else -> {
                view.primary_button.text = primaryButtonText
                view.primary_button.visibility = View.VISIBLE
                view.primary_button.setOnClickListener {
                    Timber.d("Primary button clicked!!")
                    // The action runs before dismiss, so it executes while the fragment is still
                    // attached.
                    this.primaryButtonAction.invoke()
                    dismiss()
                }
            }
        }

        //Secondary button
        when {
            secondaryButtonText.isNullOrEmpty() -> view.secondary_button.visibility = View.GONE
            else -> {
                view.secondary_button.text = secondaryButtonText
                view.secondary_button.visibility = View.VISIBLE
                view.secondary_button.setOnClickListener {
                    Timber.d("Secondary button clicked!!")
                    this.secondaryButtonAction.invoke()
                    dismiss()
                }
            }
        }


        //Close button
        if (hasCloseButton) {
            // The close button only dismisses the dialog, and neither button action runs.
            view.close_button.setOnClickListener {
                this.dismiss()
            }
            view.close_button.visibility = View.VISIBLE
        } else {
            view.close_button.visibility = View.GONE
        }

        return view
    }

}
