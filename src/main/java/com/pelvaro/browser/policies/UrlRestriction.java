/*
 * Keeps a process-wide list of URL allow and block rules, built from a comma-separated policy
 * string, and answers whether a URL may be loaded. parse compiles each entry that starts with "+"
 * or "-" into a prefix regex and stores the whole new list under a lock. If any entry fails, it
 * keeps the previous list. rewriteUrlAndCheckAllowed rewrites main-frame URLs first, then
 * isAllowed checks the sanitized URL against the rules in order, with the configured block page
 * exempt.
 */
package com.pelvaro.browser.policies;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.pelvaro.Log;
import com.pelvaro.browser.bookmark.WebAddress;
import com.pelvaro.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class UrlRestriction {
    private static final String TAG = "UrlRestriction";

    /**
     * One compiled rule, where allow holds the entry's leading '+' (allow) or '-' (block)
     * character.
     */
    static class PatternList {
        Pattern pattern;
        char allow;
    }

    /**
     * Rules in policy order, where null means no restriction; parse builds a fresh list and swaps
     * in the whole reference.
     */
    private static List<PatternList> sPatternList;
    private static String sBlockPage;

    private static synchronized void setPatternList(List<PatternList> patternList) {
        sPatternList = patternList;
    }

    private static synchronized List<PatternList> getPatternList() {
        return sPatternList;
    }

    public static boolean parse(String urlRestrictionString, Context context) {
        boolean status = false;
        // false once an invalid expression or a parse error is met
        boolean valid = true;
        List<PatternList> newList = null;
        List<PatternList> oldList = getPatternList();

        try {
            // An empty policy clears all rules, because valid stays true and newList is null, so
            // finally stores null.
            if (TextUtils.isEmpty(urlRestrictionString)) {
                status = true;
                return status;
            }

            // Policy has *, but regex is .*; so replace * with .*
            urlRestrictionString = urlRestrictionString.replaceAll("\\*", ".*");
            List<String> expressions = Arrays.asList(urlRestrictionString.split(","));
            if (expressions.isEmpty()) {
                status = true;
                return status;
            }
            newList = new ArrayList<PatternList>();

            for (String expression : expressions) {

                // An entry without a leading sign, including an empty one from ",,", rejects the
                // whole policy and keeps the old rules.
                if (expression.isEmpty()
                        || ((expression.charAt(0) != '+') && (expression.charAt(0) != '-'))) {
                    Log.d(TAG, "Invalid expression: " + expression);
                    valid = false;
                    return status;
                }

                PatternList traverser = new PatternList();
                traverser.allow = expression.charAt(0);
                expression = expression.substring(1);
                expression += ".*";
                traverser.pattern = Pattern.compile(expression);
                newList.add(traverser);
            }
            status = true;
        }
        catch (PatternSyntaxException ex) {
            valid = false;
            Log.e(TAG, Log.getStackTraceString(ex));
        } catch (NullPointerException ex) {
            valid = false;
            Log.e(TAG, Log.getStackTraceString(ex));
        } finally {
            // Runs on every exit, including the early returns, so the list is either wholly
            // replaced or left as it was.
            setPatternList(valid ? newList : oldList);
        }

        return status;
    }

    private static boolean isAllowed(String url) {

        if (TextUtils.isEmpty(url)) {
            return true;
        }

        url = WebAddress.sanitizeUrl(url);
        // The block page is always allowed, so loading it is never itself blocked.
        if (isBlockedPage(url)) {
            return true;
        }


        List<PatternList> tmpList = getPatternList();
        if (null == tmpList) {
            return true;
        }

        for (PatternList traverser : tmpList) {
            if (traverser.pattern.matcher(url).matches()) {
                boolean allowed = false;
                if (traverser.allow == '+') {
                    allowed = true;
                }
                Log.d(TAG, url + " " + allowed);
                return allowed;
            }
        }

        // A URL that matches no rule is allowed.
        return true;
    }

    public static Pair<String, Boolean> rewriteUrlAndCheckAllowed(String url, boolean isMainUrl, Context ctx) {
        if (isMainUrl) {
            url = Util.rewriteCtxmobilebrowserUrl(url, ctx);
        }

        // The check runs on the rewritten URL, which is returned together with the result.
        return new Pair<String, Boolean>(url, isAllowed(url));
    }

    public static synchronized void setBlockPage(String url) {
        sBlockPage = url;
    }

    public synchronized static boolean isBlockedPage(String url) {
        if (TextUtils.isEmpty(sBlockPage))
            return false;

        return sBlockPage.equalsIgnoreCase(url);
    }
}
