/*
 * Inflates an error layout into itself and fills its image, title, description and code views from
 * a WebView error description string. The host passes that string to setErrorView and registers an
 * ErrorViewCallback to hear about retry taps. Only the disconnected-internet case shows the retry
 * button. Every other error hides retry and shows the code view, which holds the raw description.
 */
package com.pelvaro.authmanagerlite.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.R
import com.pelvaro.authmanagerlite.common.logging.Logger2

class BrowserErrorView : LinearLayout, View.OnClickListener, AMLKoinComponent {

    internal lateinit var errorImageView : ImageView
    internal lateinit var errorTitleView : TextView
    internal lateinit var errorDescriptionView : TextView
    internal lateinit var errorCodeView : TextView
    internal lateinit var errorRetryView : TextView
    private var callback: ErrorViewCallback? = null
    /**
     * Injected lazily from the Koin root scope on first use, so Koin must be started before
     * setErrorView logs.
     */
    private val logger: Logger2 by getKoin().rootScope.inject()
    private val tag = "BrowserErrorView"

    /**
     * Every constructor calls initViews after super, so the child views exist whichever
     * constructor the layout inflater picks.
     */
    constructor(context: Context?) : super(context) { initViews(context) }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) { initViews(context) }
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) { initViews(context) }

    private fun initViews(context: Context?) {
        // With this as the root, the layout is attached as children of this view, and the returned
        // view is the root, so the lookups below search the inflated children.
        val currentView = LinearLayout.inflate(context, R.layout.web_view_error_layout, this)
        errorImageView = currentView.findViewById(R.id.error_view_image)
        errorTitleView = currentView.findViewById(R.id.error_view_title)
        errorDescriptionView = currentView.findViewById(R.id.error_view_description)
        errorCodeView = currentView.findViewById(R.id.error_view_code_button)
        errorRetryView = currentView.findViewById(R.id.error_view_retry_button)
        // The view listens to its own retry button, and onClick filters taps by id.
        errorRetryView.setOnClickListener(this)
    }

    /** Notified when the user taps the retry button. */
    interface ErrorViewCallback {
        fun onRetry()
    }

    internal fun setCallback(errorViewCallback: ErrorViewCallback) {
        callback = errorViewCallback
    }

    override fun onClick(view: View?) {
        if(view?.id == R.id.error_view_retry_button) {
            // Taps are silently dropped until setCallback has registered a callback.
            callback?.onRetry()
        }
    }

    internal fun setErrorView(errorDescription: String) {
        logger.logInfo(tag,"setErrorView called for error description : $errorDescription")
        // Visibilities are reset on every call so a previous error's state does not carry over.
        // Only the disconnected branch flips them back.
        errorRetryView.visibility = GONE
        errorCodeView.visibility = VISIBLE
        // Matching is by exact string. For example, "net::ERR_CONNECTION_REFUSED" falls to else,
        // which shows the generic description and a code line formatted with that string.
        when(errorDescription) {
            "net::ERR_INTERNET_DISCONNECTED" -> {
                errorImageView.setImageResource(R.drawable.ic_no_internet)
                errorTitleView.text = context.getString(R.string.no_internet_error_title)
                errorDescriptionView.text = context.getString(R.string.no_internet_error_description)
                errorRetryView.visibility = VISIBLE
                errorCodeView.visibility = GONE
            }

            "net::ERR_NAME_NOT_RESOLVED"-> {
                errorImageView.setImageResource(R.drawable.ic_webpage_not_available)
                errorTitleView.text = context.getString(R.string.generic_error_title)
                errorDescriptionView.text = context.getString(R.string.dns_lookup_failed_error_description)
                errorCodeView.text = context.getString(R.string.generic_error_code,errorDescription)
            }
            else -> {
                errorImageView.setImageResource(R.drawable.ic_webpage_not_available)
                errorTitleView.text = context.getString(R.string.generic_error_title)
                errorDescriptionView.text = context.getString(R.string.generic_error_description)
                errorCodeView.text = context.getString(R.string.generic_error_code,errorDescription)
            }
        }
    }
}
