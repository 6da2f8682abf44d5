/*
 * A LinearLayout that supplies the browser controls (toolbar with close button, address bar,
 * padlock and refresh item, plus a progress bar, divider and error view) around a BrowserWebView
 * handed in through attachWebView. The web view reports back through the BrowserCallback methods.
 * A page start shows the progress bar and hides refresh, and progress 100 restores the loaded
 * state. A finished page sets the padlock from the client's security flag, and an error loads
 * about:blank and shows the error view in place of the page. Retry and the refresh menu item both
 * go through reloadPage. attachWebView must run before any reload, padlock, dialog or error
 * handling, because webView is lateinit.
 */
package com.pelvaro.authmanagerlite.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.http.SslError
import android.util.AttributeSet
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar

import citrix.android.webkit.WebView

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.R
import com.pelvaro.authmanagerlite.common.logging.Logger2

import org.koin.core.inject

/**
 * The class for WebView browser UI components exposed to other UI components with
 * functionalities to control the lifecycle and event flow.
 */
internal class BrowserView : LinearLayout, View.OnClickListener, Toolbar.OnMenuItemClickListener, BrowserErrorView.ErrorViewCallback, BrowserCallback, AMLKoinComponent {

    private val logTag = "BrowserView"
    /**
     * Resolved lazily through Koin the first time a log call runs.
     */
    private val logger: Logger2 by inject()
    private lateinit var contentView: FrameLayout
    /**
     * Stays null until setBrowserViewCloseCallback is called, so a close click before that does
     * nothing.
     */
    private var closeCallback: ActionListener? = null
    internal lateinit var webView: BrowserWebView
    internal lateinit var refreshButton: MenuItem
    internal lateinit var addressBar: TextView
    internal lateinit var progressBarFrame: View
    internal lateinit var closeButton: View
    internal lateinit var errorView: BrowserErrorView
    internal lateinit var dividerView: View
    internal lateinit var progressBar: ProgressBar
    internal lateinit var padLockIcon: ImageView
    internal lateinit var toolbar: androidx.appcompat.widget.Toolbar
    /**
     * Holds the padlock dialog while it is shown and is set back to null when its close button is
     * pressed.
     */
    internal var alertDialog: AlertDialog? = null

    /**
     * Every constructor calls this. Inflation must come first, because bindViews looks up views
     * that only exist once the layout has been added to this view.
     */
    private fun init(context: Context?) {
        inflateLayout(context)
        bindViews()
    }

    private fun bindViews() {
        /*Init XML components and assign the callbacks*/
        //binding toolbar menu
        toolbar = findViewById(R.id.toolbar)
        closeButton = toolbar.findViewById(R.id.close_button);
        addressBar = toolbar.findViewById(R.id.url)
        progressBarFrame = findViewById(R.id.progress_bar_layout)
        progressBar = findViewById(R.id.progress_horizontal)
        padLockIcon = findViewById(R.id.padlock)
        refreshButton = toolbar.menu.findItem(R.id.refresh)
        //adding callbacks
        toolbar.setOnMenuItemClickListener(this)
        // This local shadows the field and finds the same view by id. The listener set here is
        // what routes close clicks to onClick under R.id.close_button.
        val closeButton: ImageView = toolbar.findViewById(R.id.close_button)
        closeButton.setOnClickListener(this)
        addressBar = toolbar.findViewById(R.id.url)
        progressBarFrame = findViewById(R.id.progress_bar_layout)
        progressBar = findViewById(R.id.progress_horizontal)
        // Starts hidden, and showLoadingState reveals it when a page begins loading.
        progressBarFrame.visibility = View.GONE
        padLockIcon = findViewById(R.id.padlock)
        padLockIcon.setOnClickListener(this)
        //binding divider between URL and content layout
        dividerView = findViewById(R.id.divider)
        dividerView.visibility = View.VISIBLE
    }

    /**
     * Inflate the UI component from the layout file.
     */
    private fun inflateLayout(context: Context?) {
        // Passing this as the root attaches the layout to this view, so the lookups in apply
        // search the inflated hierarchy.
        inflate(context, R.layout.browser_view, this).apply {
            contentView = findViewById(R.id.contentLayout)
            errorView = findViewById(R.id.errorView)
            // The error view's retry action arrives at onRetry.
            errorView.setCallback(this@BrowserView)
        }
    }

    private fun showLockDialog() {
        val isSecure = isSecureConnection()
        val url = webView.url
        // The title reflects the current security flag, and the message is the web view's current
        // URL.
        @StringRes val  title = if (isSecure) {
            R.string.webview_lock_dialog_title
        } else {
            R.string.webview_unlock_dialog_title
        }
        alertDialog = android.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(url)
                .setPositiveButton(R.string.webview_dialog_close, DialogInterface.OnClickListener { dialog, _ ->
                    dialog.dismiss()
                    alertDialog = null
                })
                .show()
    }

    private fun reloadPage() {
        // A blank page here means onReceivedError replaced a failed load. goBack returns to the
        // previous history entry and the error view is swapped back out. Otherwise the static
        // WebView.reload helper reloads the current page.
        if ("about:blank" == webView.url) {
            webView.goBack()
            errorView.visibility = View.GONE
            webView.visibility = View.VISIBLE
        } else {
            WebView.reload(webView)
        }
    }

    private fun showLoadedState() {
        refreshButton.isVisible = true
        progressBarFrame.visibility = View.GONE
        dividerView.visibility = View.VISIBLE

    }

    /**
     * To show the state when the progress bar is visible when the webpage is still loading.
     */
    private fun showLoadingState() {
        progressBarFrame.visibility = View.VISIBLE
        dividerView.visibility = View.GONE
        progressBar.progress = 0
    }

    /**
     * To check whether the current connection is secure or not
     * @return boolean value, "true" if connection is secure, "false" otherwise
     */
    private fun isSecureConnection(): Boolean {
        val client = webView.getBrowserWebViewClient()
        // With no client available, the connection counts as secure, so the padlock shows the
        // secure icon.
        return client?.isConnectionSecured() ?: true
    }

    /**
     * Set the padlock icon based on the secure connection or not.
     * @param isSecure boolean value, "true" if connection is secure, "false" otherwise
     */
    private fun setPadlockImage(isSecure: Boolean) {
        val iconId = if (isSecure) {
            R.drawable.ic_svg_secure
        } else {
            R.drawable.ic_svg_not_secure
        }
        padLockIcon.setImageResource(iconId)
    }

    override fun onRetry() {
        logger.logInfo(logTag, "Refresh button clicked from error view")
        reloadPage()
    }

    override fun onSslError(error: SslError) {
        logger.logError(logTag, "onReceivedSSLError in BrowserView")
        // Refreshes the padlock right away instead of waiting for onPageFinished.
        setPadlockImage(isSecureConnection())
    }

    override fun onProgressChanged(view: android.webkit.WebView?, progress: Int) {
        // The progress meter will automatically disappear when we reach 100%
        progressBar.progress = progress
        // Only an exact 100 restores the refresh item and divider. For example, progress 40
        // updates the bar and leaves the loading state in place.
        if (progress == 100) {
            showLoadedState()
        }

    }

    public fun attachWebView(webView: BrowserWebView) {
        contentView.addView(webView)
        this.webView = webView
        this.webView.setBrowserCallback(this)
    }

    override fun onUrlLoad(url: String?) {
        // Skipping the blank error page keeps the address bar showing the URL that failed.
        if ("about:blank" == url) {
            return
        }
        addressBar.text = url
    }

    override fun onPageStarted(url: String?) {
        // Loading the blank error page counts as loaded, so the progress bar hides and refresh
        // stays available for another try.
        if ("about:blank" == url) {
            showLoadedState()
            return
        }
        addressBar.text = url
        showLoadingState()
        // Refresh stays hidden until onProgressChanged reaches 100 and showLoadedState shows it
        // again.
        refreshButton.isVisible = false
    }

    override fun onPageFinished(url: String?) {
        setPadlockImage(isSecureConnection())
    }

    override fun onReceivedError(errorDescription: String) {
        logger.logError(logTag, "onReceivedError in BrowserView, errorDescription : $errorDescription")
        // The blank page clears the failed content. Its own callbacks are filtered by the
        // about:blank checks in onUrlLoad and onPageStarted, and reloadPage uses it to recognise
        // the error state.
        WebView.loadUrl(webView, "about:blank")
        errorView.visibility = View.VISIBLE
        webView.visibility = View.GONE
        errorView.setErrorView(errorDescription)
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.close_button -> {
                if (closeCallback != null) {
                    closeCallback?.onAction()
                }
            }
            R.id.padlock -> {
                showLockDialog()
            }
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Returns true only for the refresh item, so any other menu item is reported as unhandled.
        return when (item.itemId) {
            R.id.refresh -> {
                logger.logInfo(logTag, "Refresh button clicked from Menu")
                reloadPage()
                true
            }  else -> {
                false
            }
        }
    }

    /**
     * To tell BrowserView what needs to be done on the close button click event
     */
    fun setBrowserViewCloseCallback(callback: ActionListener) {
        // Replaces any earlier callback, and onClick invokes it when the close button is pressed.
        closeCallback = callback
    }

    /**
     * Each of the three constructors passes its arguments to LinearLayout and then builds the view
     * hierarchy through init.
     */
    constructor(context: Context?): super(context) {
        init(context)
    }
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int): super(context, attrs, defStyle) {
        init(context)
    }
}
