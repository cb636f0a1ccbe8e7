/*
 * Decides which configured web page the screen is on by checking identifier snippets against the
 * page HTML and the focused input markup, optionally adding a native view score. matchesAll is the
 * shared rule: every snippet in a list must be found, and marker syntax changes how each one is
 * compared. matchesAny passes a list of such lists if any one of them passes. matchPage applies
 * the rule to the page list given at construction and keeps the highest-scoring page.
 */
package com.teldalor.android.matcher.web;

import android.view.View;

import com.teldalor.android.JinyLogger;
import com.teldalor.android.data.models.nativemodels.NativeSearchNode;
import com.teldalor.android.data.models.onboarding.PagePointerAttributes;
import com.teldalor.android.data.models.onboarding.WebPage;
import com.teldalor.android.overlay.RectPositioner;
import com.teldalor.android.nativeflow.detect.NativeBundleMatcher;

import java.util.List;

public class PageMatcher {

    /**
     * Candidate pages; matchPage returns null while this is null.
     */
    private List<WebPage> pages;

    public PageMatcher(List<WebPage> p) {
        this.pages = p;
    }

    /**
     * Returns true at the first inner list that passes matchesAll; an empty outer list gives
     * false.
     */
    public static boolean matchesAny(List<List<String>> identifiers,
            String html,
            String inputHtml) {
        for (List<String> item : identifiers) {
            boolean status = matchesAll(item, html, inputHtml);
            if (status) {
                return true;
            }
        }
        return false;
    }


    /**
     * An empty list passes. A snippet that starts with <input or <select and holds JINY_INPUT is
     * checked only against inputHtml. A JINY_DELETE snippet is checked against the HTML with one
     * attribute removed, and any other snippet as a plain substring of html.
     */
    private static boolean matchesAll(List<String> item, String html, String inputHtml) {
        for (String s : item) {
            // A newline is put after each --> because .* does not cross line ends, so the next
            // pattern removes each comment separately instead of everything from the first <!-- to
            // the last -->.
            if (s.contains("<!--")) {
                s = s.replaceAll("-->", "-->\n");
                s = s.replaceAll("<!--.*-->", "");
                s = s.replaceAll("\n", "");
            }
            if ((((inputHtml.indexOf("<input") == 0) && s.startsWith("<input")) || (
                    inputHtml.indexOf("<select") == 0 && s.startsWith("<select")))
                    && s.contains("JINY_INPUT")) {
                String inputContains = s.replaceAll("JINY_INPUT.*JINY_INPUT", "");
                if (inputHtml.indexOf("<input") == 0) {
                    // Removing the value attributes means text typed into the field does not
                    // affect the match.
                    inputHtml = inputHtml.replaceAll("value=\".*?\"", "");
                }
                if (inputHtml.indexOf("<select") == 0) {
                    inputContains = inputContains.replaceAll("\n", "");
                }
                JinyLogger.logDebug("AE : " + inputHtml);

                if (!inputHtml.contains(inputContains)) {
                    return false;
                }
                continue;
            }
            String temp = "";

            if (s.contains("JINY_DELETE")) {
                // The attribute name is the text after the first marker up to =. With
                // JINY_DELETEdata-id=xJINY_DELETE<div> the name is data-id, so every data-id="..."
                // is removed before searching for <div>.
                temp = s.split("JINY_DELETE")[1].split("=")[0];
                s = s.replaceAll("JINY_DELETE.*JINY_DELETE", "");
                String htmlText = html;
                if (!temp.isEmpty()) {
                    htmlText = html.replaceAll(temp + "=\".*?\"", "");
                }
                if (!htmlText.contains(s)) {
                    return false;
                }
                continue;
            }
            if (!html.contains(s)) {
                return false;
            }
        }
        return true;
    }

    public PagePointerAttributes matchPage(View view, String html, String inputHtml,
            Integer prevActivity, String key) {
        if (pages == null) {
            return null;
        }


        // Both start at -1, so a page scoring 0 can still win.
        int match = -1;
        int maxMatches = -1;
        WebPage matchedPageId = new WebPage();

        for (WebPage p : pages) {

            List<String> identifier;

            // A locale-specific list for key takes priority over the default page identifiers.
            if (p.getLocaleIdentifiers() != null && p.getLocaleIdentifiers().get(key) != null) {
                identifier = p.getLocaleIdentifiers().get(key);
            } else {
                identifier = p.getPageIdentifiers();
            }

            if (identifier == null) {
                continue;
            }

            List<List<NativeSearchNode>> nativeIds = p.getNativeIdentifiers();
            int extra = 0;
            if (nativeIds != null) {
                // A negative native score rules the page out; any other score is added to its
                // total.
                extra = NativeBundleMatcher.scoreGroups(view, nativeIds);
                if (extra < 0) {
                    continue;
                }
            }

            // An empty identifier list matches on the native score alone
            if (!identifier.isEmpty()) {
                if (!matchesAll(identifier, html, inputHtml)) {
                    continue;
                }
            }

            if (!RectPositioner.isNullActivityAllowed(prevActivity, p.isCheckPrevId())) {
                continue;
            }

            // For example, 3 snippets plus a native score of 2 gives 5. Because the comparison is
            // strict, an earlier page keeps a tie.
            int looseCount = identifier.size()+ extra;
            if (looseCount > maxMatches) {
                match = p.getPageId();
                matchedPageId = p;
                maxMatches = looseCount;
            }
        }

        JinyLogger.logDebug("Matched page :" + match + "");

        if (match != -1) {
            PagePointerAttributes pointerAttributes = new PagePointerAttributes();
            pointerAttributes.setPage(matchedPageId);
            pointerAttributes.setPageType(matchedPageId.getPageType());
            return pointerAttributes;
        }

        return null;
    }
}
