/*
 * Shows a full-screen dialog with a legal compliance page: a heading, a web page loaded from a
 * URL, and accept and decline buttons. newInstance puts the layout ID, heading and URL into the
 * arguments bundle. onCreate copies them into fields, and onCreateView then inflates the layout,
 * fills the heading, starts loading the page and wires the buttons. Accepting runs
 * mAcceptClickListener and then dismisses. Declining, or pressing back, opens a second dialog that
 * either returns to the page or finishes the hosting activity.
 */
package com.pelvaro.browser.baidu

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import com.pelvaro.browser.R

import kotlin.jvm.JvmStatic

class BaiduLegalComplianceDialogFragment : DialogFragment() {
    private lateinit var mParentView: View

    private lateinit var mWebView: WebView
    private lateinit var mProgressBar: ProgressBar

    /**
     * Filled from the arguments in onCreate, which runs before onCreateView inflates this ID. The
     * heading and URL fall back to empty strings when their keys are absent.
     */
    private var mLayoutResourceId: Int = 0
    private var mLegalComplianceHeading: String = ""
    private var mLegalComplianceUrl: String = ""

    /**
     * Set by the caller after creation because it is not stored in the arguments. If it is null,
     * accepting only dismisses the dialog.
     */
    var mAcceptClickListener: (() -> Unit)? = null

    companion object {
        const val TAG = "BaiduLegalComplianceDialogFragment"
        private const val LAYOUT_RESOURCE_ID = "layoutResourceId"
        private const val LEGAL_COMPLIANCE_HEADING = "legalComplianceHeading"
        private const val LEGAL_COMPLIANCE_URL = "legalComplianceUrl"

        /**
         * Creates and returns Instance of BaiduLegalComplianceDialogFragment
         *
         * @param layoutResourceId Layout resource ID that needs to inflate
         * @param legalComplianceHeading : Page Title
         * @param legalComplianceURL : WebPage URL to load
         */
        @JvmStatic
        fun newInstance(
            layoutResourceId: Int, legalComplianceHeading: String, legalComplianceURL: String
        ): BaiduLegalComplianceDialogFragment {
            val legalComplianceDialogFragment = BaiduLegalComplianceDialogFragment()
            val args = Bundle()
            args.putInt(LAYOUT_RESOURCE_ID, layoutResourceId)
            args.putString(LEGAL_COMPLIANCE_HEADING, legalComplianceHeading)
            args.putString(LEGAL_COMPLIANCE_URL, legalComplianceURL)
            // Values are passed through arguments rather than constructor parameters because the
            // fragment framework restores the arguments bundle when it recreates the fragment.
            legalComplianceDialogFragment.arguments = args
            return legalComplianceDialogFragment
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // setStyle is called before the theme getter on the next line is read, so the dialog is
        // built with the frameless NoActionBar theme.
        setStyle(STYLE_NO_FRAME, R.style.Theme_AppCompat_NoActionBar)
        // Back is overridden so that it opens the decline confirmation instead of closing the
        // compliance dialog.
        return object : Dialog(activity as Activity, theme) {
            override fun onBackPressed() {
                showDeclineComplianceDialog()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mLayoutResourceId = it.getInt(LAYOUT_RESOURCE_ID)
            mLegalComplianceHeading = it.getString(LEGAL_COMPLIANCE_HEADING) ?: ""
            mLegalComplianceUrl = it.getString(LEGAL_COMPLIANCE_URL) ?: ""
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        mParentView = inflater.inflate(mLayoutResourceId, container, false)
        mWebView = citrix.android.view.View.findViewById(mParentView, R.id.compliance_page_wv) as WebView
        mProgressBar = citrix.android.view.View.findViewById(mParentView, R.id.webview_progress) as ProgressBar

        // These calls read mParentView and the lateinit views, so they must run after the lookups
        // above.
        setDataUsingArguments()
        initClickListeners()

        return mParentView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The window is styled here, after the dialog exists. The ?. calls skip styling when there
        // is no dialog or window.
        dialog?.window?.apply {
            // This flag lets the window draw the status bar background, which the statusBarColor
            // setting on the next line relies on.
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = Color.WHITE
        }
    }

    /**
     * Loads data using privacy policy webURL and Privacy Heading
     *
     */
    private fun setDataUsingArguments() {
        (citrix.android.view.View.findViewById(mParentView, R.id.legal_compliance_header_tv) as TextView).text =
            mLegalComplianceHeading
        setupComplianceWebView()
    }

    private fun initClickListeners() {
        (citrix.android.view.View.findViewById(mParentView, R.id.accept_compliance_btn) as TextView).setOnClickListener {
            mAcceptClickListener?.invoke()
            // The listener runs before dismiss, so it executes while the fragment is still shown.
            this@BaiduLegalComplianceDialogFragment.dismiss()
        }

        (citrix.android.view.View.findViewById(mParentView, R.id.decline_compliance_btn) as TextView).setOnClickListener {
            showDeclineComplianceDialog()
        }
    }

    /**
     * Shows dialog to confirm quit app or check privacy
     *
     */
    private fun showDeclineComplianceDialog() {

        // The result is read as a pair: first is the inflated alert view and second is the dialog
        // that shows it.
        val alertLayout =
            BaiduStoreHelper.showAlertDialog(activity as Activity, R.layout.baidu_decline_compliance_dialog)

        val alertDialogView = alertLayout.first
        val alertDialog = alertLayout.second

        val backTextView = citrix.android.view.View.findViewById(alertDialogView, R.id.cancel_textview) as TextView
        // The back option only closes the alert, leaving the compliance page open so the user can
        // still accept.
        backTextView.setOnClickListener { alertDialog.dismiss() }

        val warningTextView = citrix.android.view.View.findViewById(alertDialogView, R.id.warning_message_textview) as TextView
        warningTextView.text = getString(R.string.privacy_policy_not_accepted_message)
        val closeAppTextView = citrix.android.view.View.findViewById(alertDialogView, R.id.quit_app_textview) as TextView
        closeAppTextView.setOnClickListener {
            alertDialog.dismiss()
            // Quitting finishes the whole hosting activity, not just this dialog.
            activity?.finish()
        }
    }

    /**
     * Setup webview to load Legal Compliance WebPage URL
     *
     */
    private fun setupComplianceWebView() {
        mWebView.isVerticalScrollBarEnabled = true
        mWebView.requestFocus()
        val webSettings = mWebView.settings
        webSettings.defaultTextEncodingName = "utf-8"
        // Loading starts here, and both clients are attached just after.
        citrix.android.webkit.WebView.loadUrl(mWebView, mLegalComplianceUrl)
        citrix.android.webkit.WebView.setWebViewClient(mWebView, object : citrixSuper.android.webkit.WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The bar is hidden either when the page finishes or when onProgressChanged
                // reports 100, whichever comes first.
                mProgressBar.visibility = View.GONE
            }
        })

        mWebView.webChromeClient = object : WebChromeClient() {
            // Every progress update below 100 makes the bar visible again, 100 hides it, and each
            // sets it to the new percentage (0–100).
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                mProgressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
                mProgressBar.progress = newProgress
            }
        }
    }
}
