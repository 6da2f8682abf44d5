/*
 * Builds the certificate panel of the SSL error dialog from the ssl_certificate layout and fills
 * its error list. inflateCertificateView must run first, because getIcon adds one line per matched
 * error into the ssl_errors container of that view. getIcon then picks the dialog icon from
 * whether any error matched. One helper formats both the serial number and the fingerprint as
 * colon-joined hex.
 */
package com.pelvaro.viewcertificate;

import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvaro.browser.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Date;

/**
 * The certificate view of the SSL error dialog: to whom and by whom the certificate was issued, its
 * validity and, when the X.509 form is known, its serial number and SHA-256 fingerprint; below
 * them the SSL errors of the page.
 */
public class CtxSslCertificate {

    public static View inflateCertificateView(Context context, SslCertificate certificate, X509Certificate x509Certificate) {
        // The view is inflated with no parent, so the caller must attach it.
        View view = LayoutInflater.from(context).inflate(R.layout.ssl_certificate, null);
        SslCertificate.DName issuedTo = certificate.getIssuedTo();
        SslCertificate.DName issuedBy = certificate.getIssuedBy();
        setText(view, R.id.to_common, issuedTo.getCName());
        setText(view, R.id.to_org, issuedTo.getOName());
        setText(view, R.id.to_org_unit, issuedTo.getUName());
        setText(view, R.id.by_common, issuedBy.getCName());
        setText(view, R.id.by_org, issuedBy.getOName());
        setText(view, R.id.by_org_unit, issuedBy.getUName());
        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        setText(view, R.id.issued_on, format(dateFormat, certificate.getValidNotBeforeDate()));
        setText(view, R.id.expires_on, format(dateFormat, certificate.getValidNotAfterDate()));
        // Without the X.509 form, the serial and fingerprint fields keep whatever the layout gives
        // them.
        if (x509Certificate != null) {
            // toByteArray gives two's complement bytes, so a serial of 128 yields bytes 00 80 and
            // is shown as 00:80, sign byte included.
            setText(view, R.id.serial_number, toHex(x509Certificate.getSerialNumber().toByteArray()));
            setText(view, R.id.sha256_fingerprint, fingerprint(x509Certificate));
        }
        return view;
    }

    /**
     * Lists the page's SSL errors in the certificate view and returns the dialog icon for them.
     */
    public static int getIcon(SslError error, Context context, View certificateView) {
        LinearLayout placeholder = (LinearLayout) certificateView.findViewById(R.id.ssl_errors);
        int[][] errors = {
                {SslError.SSL_UNTRUSTED, R.string.ssl_untrusted},
                {SslError.SSL_IDMISMATCH, R.string.ssl_mismatch},
                {SslError.SSL_EXPIRED, R.string.ssl_expired},
                {SslError.SSL_NOTYETVALID, R.string.ssl_not_yet_valid},
                {SslError.SSL_DATE_INVALID, R.string.ssl_date_invalid},
                {SslError.SSL_INVALID, R.string.ssl_invalid}};
        boolean hasError = false;
        for (int[] sslError : errors) {
            if (error.hasError(sslError[0])) {
                TextView textView = new TextView(context);
                textView.setText(sslError[1]);
                placeholder.addView(textView);
                hasError = true;
            }
        }
        // An expired certificate adds one line and gives the alert icon. An error that matches
        // none of the six codes adds nothing and gives the info icon.
        return hasError ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info;
    }

    private static void setText(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    private static String format(DateFormat dateFormat, Date date) {
        // A missing date shows as an empty field instead of throwing.
        return date == null ? "" : dateFormat.format(date);
    }

    private static String fingerprint(X509Certificate certificate) {
        try {
            // The digest covers the DER encoding and is 32 bytes long, so it is shown as 32
            // colon-joined pairs.
            return toHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            // Either failure leaves the fingerprint field blank instead of breaking the dialog.
            return "";
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            if (hex.length() > 0) {
                hex.append(':');
            }
            // %02X prints a Byte as its unsigned value, so the byte -85 prints as AB, not a
            // sign-extended FFFFFFAB.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
