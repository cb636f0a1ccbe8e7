package com.teldalor.android.web.trigger;

import com.teldalor.android.data.models.onboarding.PageMatch;

/**
 * Pure functions that build JavaScript injected into embedded webviews.
 * <p>
 * Every script is built from the resolved element expression
 * {@code document.getElementsByTagName('<tagName>')[<index>]} which identifies
 * the matched element inside the page DOM.
 */
public class ScriptBuilder {

    /**
     * Builds a script that reports the bounding rect of the matched element.
     * The returned snippet is intended to be installed via a {@code javascript:} URL
     * first, then invoked with {@code javascript:getBounds();}.
     *
     * @return the install script, or {@code null} when the match is not resolvable.
     */
    public static String getBoundsScript(PageMatch match) {
        // An index of -1 marks a match that could not be resolved to an element, so no script is
        // built.
        if (match.getChild() == -1) {
            return null;
        }
        String element = getElementExpression(match);
        // getClientRects()[0] is the element's first layout box. The trailing semicolon is
        // required because wrapBoundsFunction places "return" directly after this text.
        String position = element + ".getClientRects()[0];";
        return wrapBoundsFunction(position);
    }

    /**
     * Builds a script that focuses the matched element. Returns {@code null} when the
     * match is not resolvable or the element is not focusable.
     */
    public static String getFocusScript(PageMatch match) {
        if (match.getChild() == -1 || !match.isInputTag()) {
            return null;
        }
        return "javascript:" + getElementExpression(match) + ".focus();";
    }

    /**
     * Builds a script that clicks the matched element.
     *
     * @return the click script, or {@code null} when the match is not resolvable.
     */
    public static String getClickScript(PageMatch match) {
        if (match.getChild() == -1) {
            return null;
        }
        return "javascript:" + getElementExpression(match) + ".click();";
    }

    private static String getElementExpression(PageMatch match) {
        return "document.getElementsByTagName('" + match.getSearchLabel()
                + "')[" + match.getChild() + "]";
    }

    /**
     * The position text must be a complete statement ending in ";". The returned object carries
     * the rect edges plus the page-reported screen.width and screen.height.
     */
    public static String wrapBoundsFunction(String position) {
        return "javascript:getBounds = function() {var position = " + position
                + "return {" + "\"top\":position.top,"
                + "\"left\":position.left," + "\"right\":position.right,"
                + "\"bottom\":position.bottom," + "\"width\":screen.width,"
                + "\"height\":screen.height}" + ";}";
    }
}
