/*
 * Builds javascript: URLs that a WebView loads to act on one page element, chosen by tag name and
 * index. boundsScript defines a global getBounds function that returns the element's first client
 * rect edges plus the screen size; callers then invoke getBounds. focusScript focuses the element,
 * but only for input tags. Both return null when the child index is -1.
 */
package com.teldalor.android.web.flow;

import com.teldalor.android.data.models.flow.PointerAttributes;

public class ElementBoundsScripts {

    public static String boundsScript(PointerAttributes pointerAttributes) {
        if (pointerAttributes.getChild() == -1) {
            return null;
        }

        String elementRef = elementSelector(pointerAttributes);
        String expression = elementRef + ".getClientRects()[0];";
        return wrapBoundsFunction(expression);
    }

    public static String focusScript(PointerAttributes pointerAttributes) {
        if (pointerAttributes.getChild() == -1 || !pointerAttributes.isInputTag()) {
            return null;
        }
        return "javascript:" + elementSelector(pointerAttributes) + ".focus();";
    }

    private static String elementSelector(PointerAttributes pointerAttributes) {
        return "document.getElementsByTagName('" + pointerAttributes.getSearchLabel()
                + "')[" + pointerAttributes.getChild() + "]";
    }

    /**
     * The position text is pasted directly before "return", so it must be a complete statement
     * ending in a semicolon, as boundsScript's "...getClientRects()[0];" is.
     */
    public static String wrapBoundsFunction(String position) {
        return "javascript:getBounds = function() {" +
                "var position = " + position +
                "return {" +
                "\"top\":position.top," +
                "\"left\":position.left," +
                "\"right\":position.right," +
                "\"bottom\":position.bottom," +
                "\"width\":screen.width," +
                "\"height\":screen.height}" +
                ";}";
    }
}
