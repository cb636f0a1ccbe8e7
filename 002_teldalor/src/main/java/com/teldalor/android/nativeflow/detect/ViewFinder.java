/*
 * Locates views in a live Android view hierarchy from declarative search descriptions: an
 * identifier type (app resource id, Android resource id, tag or content description), a search
 * string and a map of extra properties to check. `findElement` and `findView` are the entry
 * points. They do a quick id pre-check on the root, then a depth-first walk (`searchElement` /
 * `searchView`) that tests each visible view. A candidate is then narrowed by `filterView`, which
 * applies a nesting path and child or sibling constraints. `matchesProperties` then decides the
 * match from text, error, focus, check, selection, enabled, child-count, bounds and visibility
 * rules. Text and error checks use the selected locale's strings, or any locale when none is
 * given.
 */
package com.teldalor.android.nativeflow.detect;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldalor.android.Jiny;
import com.teldalor.android.JinyLogger;
import com.teldalor.android.data.models.nativemodels.ChildIdentifier;
import com.teldalor.android.data.models.nativemodels.NativeSearchNode;
import com.teldalor.android.data.models.nativemodels.PointerIdentifier;
import com.teldalor.android.data.models.nativemodels.RecyclerInfo;
import com.teldalor.android.data.models.nativemodels.SiblingIdentifier;
import com.teldalor.android.data.models.nativemodels.StageIdentifierType;
import com.teldalor.android.data.models.nativemodels.ViewInfo;
import com.teldalor.android.utils.AppUtils;
import com.teldalor.android.utils.TextMatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * Stateless holder of static helpers; every lookup reads its package name and locale from
 * `Jiny.getPreferences()` at call time rather than caching them.
 */
class ViewFinder {

    /**
     * Reads the integer id of a React Native tag key by reflection, so the code runs whether or
     * not that library is on the classpath. Any failure (class or field absent) yields -1, which
     * `hasMatchingTag` treats as "skip this key".
     */
    private static int getReactTestId() {
        try {
            return Class.forName("com.facebook.react.R$id").getField("react_test_id").getInt(null);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Same reflection lookup for a second React Native tag key; -1 again means the key is
     * unavailable and is not consulted.
     */
    private static int getViewTagNativeId() {
        try {
            return Class.forName("com.facebook.react.R$id").getField("view_tag_native_id").getInt(null);
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Decides visibility from two optional entries, "visible" and "alphaGTE". When an alpha
     * threshold is present it wins in both branches: the view must be VISIBLE and have alpha >=
     * threshold, and the "visible" flag is not consulted. For example, alphaGTE "0.5" with alpha
     * 0.4 gives false. With no threshold and no flag, only VISIBLE counts; with a flag of "false",
     * an INVISIBLE or GONE view matches.
     */
    private static boolean matchesVisibility(View view, NativeSearchNode searchNode) {
        Object visible = searchNode.getMatches().get("visible"),
                alphaVal = searchNode.getMatches().get("alphaGTE");

        boolean viewVisible = view.getVisibility() == View.VISIBLE;

        // Parsing uses `Float.parseFloat` on the value's string form, so a non-numeric threshold
        // throws `NumberFormatException` to the caller.
        if (visible == null) {
            if (alphaVal != null) {
                return viewVisible && view.getAlpha() >= Float.parseFloat(alphaVal.toString());
            }

            return viewVisible;
        } else {
            if (alphaVal != null) {
                return viewVisible && view.getAlpha() >= Float.parseFloat(alphaVal.toString());
            }

            return Boolean.parseBoolean(visible.toString()) == viewVisible;
        }
    }

    /**
     * Evaluates the search node's property map against one view. A null view is rejected, which is
     * how a candidate discarded by `filterView` fails here. The checks run in a fixed order, and
     * each one that applies may overwrite `matches`. The bounds checks can only reject early.
     * Text, error and empty checks set `matches` only when they succeed. Focus, checked, selected
     * and enabled set it on both outcomes, so the last applicable check of that group decides.
     */
    private static boolean matchesProperties(View view, NativeSearchNode searchNode, String localeCode) {
        if (view == null || searchNode == null) {
            return false;
        }

        // `matches` carries the running verdict; `propsExhausted` records whether any non-bounds
        // property was present, so that visibility alone is used only when nothing else was
        // requested.
        boolean matches = false;
        boolean propsExhausted = false;

        Map<String, Object> properties = searchNode.getMatches();

        // No properties to check: treat as a match
        if (properties == null || properties.size() == 0) {
            return true;
        }

        // Is view in x bound?
        Object xInBound = properties.get("x_in_bound");
        // Bounds checks return false at once when the view's on-screen origin is outside the
        // display, so no later property can rescue such a view.
        if (xInBound != null && Boolean.parseBoolean(xInBound.toString())) {
            if (!isInBounds(view, "x")) return false;
            matches = true;
        }

        // Is view in y bound?
        Object yInBound = properties.get("y_in_bound");
        if (yInBound != null && Boolean.parseBoolean(yInBound.toString())) {
            if (!isInBounds(view, "y")) return false;
            matches = true;
        }

        // Check child count
        Object childCount = properties.get("child_count");
        if (childCount != null) {
            propsExhausted = true;
            // A child count compares exactly against `getChildCount()` and only for ViewGroups; a
            // negative value never matches. Failure leaves `matches` unchanged rather than forcing
            // false.
            int count = Integer.parseInt(childCount.toString());
            if (count >= 0 && view instanceof ViewGroup && ((ViewGroup) view).getChildCount() == count) {
                matches = true;
            }
        }

        // Check text
        Object matchTextObj = properties.get("text");
        if (matchTextObj != null) {
            propsExhausted = true;

            @SuppressWarnings("unchecked")
            HashMap<String, String> text = (HashMap<String, String>) matchTextObj;

            // The match mode defaults to the "text_equals" name and also falls back to it when
            // "text_regex" is an empty string; a non-String value is ignored.
            String regex = "text_equals";
            Object r = properties.get("text_regex");
            if (r instanceof String) {
                regex = (String) r;
                if (regex.isEmpty()) {
                    regex = "text_equals";
                }
            }

            // An EditText is also a TextView, so its hint is tested first and then its actual
            // text; either one matching sets the verdict through the visibility check.
            if (view instanceof EditText && matchesText(((EditText) view).getHint(), text, regex, localeCode)) {
                matches = matchesVisibility(view, searchNode);
            }
            if (view instanceof TextView && matchesText(((TextView) view).getText(), text, regex, localeCode)) {
                matches = matchesVisibility(view, searchNode);
            }
        }

        // Check error
        Object hasTextErrorObj = properties.get("text_error");
        if (hasTextErrorObj != null) {
            propsExhausted = true;
            @SuppressWarnings("unchecked")
            HashMap<String, String> errors = (HashMap<String, String>) hasTextErrorObj;
            if (view instanceof TextView && matchesError((TextView) view, errors, localeCode)) {
                matches = matchesVisibility(view, searchNode);
            }
        }

        // Check empty match
        Boolean emptyAsMatch = (Boolean) properties.get("empty_match");
        // "empty_match" only counts when true and the TextView has an error set to an empty
        // string; a false value still marks properties as checked, so visibility alone is not
        // used.
        if (emptyAsMatch != null) {
            propsExhausted = true;
            if (emptyAsMatch && view instanceof TextView && hasEmptyError((TextView) view)) {
                matches = matchesVisibility(view, searchNode);
            }
        }

        // Check focus
        Object isFocusedObj = properties.get("focus");
        if (isFocusedObj != null) {

            propsExhausted = true;

            boolean isFocused = Boolean.parseBoolean(isFocusedObj.toString());
            // For a LinearLayout, `hasFocus()` is used, which is true when the layout or any
            // descendant holds focus. An EditText must itself be focused. Any other view type
            // fails the focus rule outright.
            if (view instanceof LinearLayout) {
                if (isFocused == view.hasFocus()) {
                    matches = matchesVisibility(view, searchNode);
                }
            } else if (view instanceof EditText) {
                EditText editText = (EditText) view;
                if (isFocused == editText.isFocused()) {
                    matches = matchesVisibility(view, searchNode);
                }
            } else {
                // Forcing false here overrides any earlier success, such as a matched text, when
                // the view type cannot carry focus.
                matches = false;
            }
        }

        // Check check state
        Object isCheckedObj = properties.get("is_checked");
        if (isCheckedObj != null) {
            propsExhausted = true;

            // Only CompoundButtons (checkboxes, switches, radio buttons and the like) can satisfy
            // "is_checked"; any other view resets the verdict to false.
            if (view instanceof CompoundButton && Boolean.parseBoolean(isCheckedObj.toString()) == (((CompoundButton) view).isChecked())) {
                matches = matchesVisibility(view, searchNode);
            } else {
                matches = false;
            }
        }

        // Check select state
        Object isSelectedObj = properties.get("is_selected");
        if (isSelectedObj != null) {
            propsExhausted = true;

            if (Boolean.parseBoolean(isSelectedObj.toString()) == view.isSelected()) {
                matches = matchesVisibility(view, searchNode);
            } else {
                matches = false;
            }
        }

        // Check enabled state
        Object isEnabledObj = properties.get("is_enabled");
        if (isEnabledObj != null) {
            propsExhausted = true;

            if (Boolean.parseBoolean(isEnabledObj.toString()) == view.isEnabled()) {
                matches = matchesVisibility(view, searchNode);
            } else {
                matches = false;
            }
        }

        // If none of the above properties was checked, check just visibility
        if (!propsExhausted) {
            matches = matchesVisibility(view, searchNode);
        }

        return matches;
    }

    /**
     * Both strings are trimmed before comparison, and the actual comparison is delegated to
     * `TextMatcher` using the chosen mode. A null view text never matches.
     */
    private static boolean matchesText(CharSequence viewText, HashMap<String, String> matchTextMap, String regex, String localeCode) {
        if (viewText == null) return false;

        String searchText = viewText.toString().trim();

        // Without a locale, any locale's expected text may match, and the first hit returns true.
        // With a locale, only that locale's entry is compared, and it may be null when the map
        // lacks the locale.
        if (localeCode == null) {
            for (Map.Entry<String, String> e : matchTextMap.entrySet()) {
                String matchText = e.getValue().trim();
                if (TextMatcher.matchesText(regex, searchText, matchText)) {
                    return true;
                }
            }

            return false;
        } else {
            String matchText = matchTextMap.get(localeCode);
            if (matchText != null) matchText = matchText.trim();
            return TextMatcher.matchesText(regex, searchText, matchText);
        }
    }

    /**
     * Reverse lookup: returns the key (for example a locale code) whose trimmed text equals the
     * view's trimmed hint or text. It returns null when no entry matches.
     */
    static String findKeyByText(View view, Map<String, String> viewTextMap) {
        // A null view or an empty or null map yields the fixed fallback key "ang" instead of null,
        // so callers can tell "nothing to search" apart from "no match".
        if (view == null || viewTextMap == null || viewTextMap.isEmpty()) return "ang";

        for (String key : viewTextMap.keySet()) {
            String viewText = viewTextMap.get(key);
            if (viewText == null) continue;

            if (view instanceof EditText) {
                CharSequence hint = ((EditText) view).getHint();
                if (hint != null && hint.toString().trim().equals(viewText.trim())) {
                    return key;
                }
            }
            if (view instanceof TextView) {
                CharSequence text = ((TextView) view).getText();
                if (text != null && text.toString().trim().equals(viewText.trim())) {
                    return key;
                }
            }
        }

        return null;
    }

    /**
     * Compares the TextView's current error message, trimmed, for exact equality with an expected
     * error. A view without an error, or an empty map, never matches.
     */
    private static boolean matchesError(TextView view, Map<String, String> matchErrorMap, String localeCode) {
        if (view == null || view.getError() == null || matchErrorMap == null || matchErrorMap.isEmpty()) return false;

        String texError = view.getError().toString().trim();

        // As with text, a null locale accepts any locale's error. With a locale, a missing or
        // empty expected error gives false.
        if (localeCode == null) {
            for (Map.Entry<String, String> e : matchErrorMap.entrySet()) {
                String matchError = e.getValue().trim();

                if (matchError.equals(texError)) {
                    return true;
                }
            }

            return false;
        } else {
            String matchError = matchErrorMap.get(localeCode);
            if (matchError != null && !matchError.isEmpty()) {
                return matchError.equals(texError);
            }

            return false;
        }
    }

    /**
     * True only when an error is set and its text is empty, which differs from having no error at
     * all.
     */
    private static boolean hasEmptyError(TextView view) {
        if (view == null || view.getError() == null) return false;

        return view.getError().toString().isEmpty();
    }

    /**
     * Convenience overload that uses the locale currently selected in preferences.
     */
    static ViewInfo findElement(View rootView, NativeSearchNode searchNode) {
        String localeCode = Jiny.getPreferences().getSelectedLocale();
        return findElement(rootView, searchNode, localeCode);
    }

    /**
     * When the node carries recycler info, the search first finds the container and then looks
     * inside each of its direct children. Otherwise an id-based search is cheaply pre-checked with
     * `findViewById` on the root before the full tree walk.
     */
    static ViewInfo findElement(View rootView, NativeSearchNode searchNode, String localeCode) {
        String packageName = Jiny.getPreferences().getPackageName();
        Resources res = rootView.getContext().getResources();
        String searchType = searchNode.getSearchType();
        String searchString = searchNode.getSearchString();
        RecyclerInfo recyclerInfo = searchNode.getRecyclerInfo();
        // Holds the container's own search node; the container lookup goes through the
        // two-argument overload, so it uses the preference locale rather than `localeCode`.
        NativeSearchNode recyclerIdentifier;

        // Search only in recycler
        if (recyclerInfo != null && (recyclerIdentifier = recyclerInfo.getIdentifier()) != null) {
            // Find recycler view
            ViewInfo viewInfo = findElement(rootView, recyclerIdentifier);
            if (viewInfo == null) {
                return null;
            }

            // Get recycler view
            View recyclerView = viewInfo.getView();
            if (!(recyclerView instanceof ViewGroup)) {
                JinyLogger.logError("Found matching recycler identifier but not ViewGroup");
                return null;
            }

            // Search in recycler children
            ViewGroup recyclerViewGroup = (ViewGroup) recyclerView;
            for (int i = 0; i < recyclerViewGroup.getChildCount(); i++) {
                View childView = recyclerViewGroup.getChildAt(i);

                // Remove recycler info
                NativeSearchNode childSearchNode = new NativeSearchNode(searchNode);
                // The copy has its recycler info cleared so the recursive call takes the normal
                // search path instead of re-entering this branch. The original node stays
                // untouched for later iterations.
                childSearchNode.setRecyclerInfo(null);

                viewInfo = findElement(childView, childSearchNode, localeCode);
                if (viewInfo != null) {
                    // The result is reported relative to the container. The view becomes the
                    // recycler itself, the offset is the child position and the index comes from
                    // the recycler info. For example, a match in the third child gives offset 2 on
                    // the container view.
                    viewInfo.setIndex(recyclerInfo.getRelativePointerIndex());
                    viewInfo.setView(recyclerView);
                    viewInfo.setOffset(i);

                    return viewInfo;
                }
            }

            return null;
        } else if (searchType.equals(StageIdentifierType.RESOURCE_ID.toString())) {
            // If no view in the whole tree carries the resolved id, there is no point walking it,
            // so null is returned before the recursive search.
            int rId = res.getIdentifier(searchString, "id", packageName);
            if (rootView.findViewById(rId) == null) {
                return null;
            }
        } else if (searchType.equals(StageIdentifierType.ANDROID_RESOURCE_ID.toString())) {
            int rId = res.getIdentifier(searchString, "id", "android");
            if (rootView.findViewById(rId) == null) {
                return null;
            }
        }

        // The React Native tag keys are resolved by reflection on each call and passed down, so
        // the recursion does not repeat the lookup per view.
        return searchElement(rootView, res, packageName, searchNode, getReactTestId(), getViewTagNativeId(), localeCode);
    }

    /**
     * Depth-first pre-order search: the current view is tested as a candidate first, then each
     * VISIBLE child is searched in order, and the first match returned anywhere wins. A candidate
     * that fails its filters or properties does not stop the walk into its children.
     */
    private static ViewInfo searchElement(View searchView, Resources res, String packageName, NativeSearchNode searchNode, int reactTestIdTag, int viewTagNative, String localeCode) {
        String searchType = searchNode.getSearchType();
        String searchString = searchNode.getSearchString();
        View element = null;

        // Check the current view first
        if (searchType.equals(StageIdentifierType.RESOURCE_ID.toString())) {
            // Check for resource id
            int rId = res.getIdentifier(searchString, "id", packageName);
            // Prunes whole subtrees: if the id does not occur anywhere below this view, neither it
            // nor its descendants can match.
            if (searchView.findViewById(rId) == null) {
                return null;
            }

            // The view itself is a candidate only when its own id equals the target; otherwise a
            // descendant will be reached during the traversal.
            if (searchView.getId() == rId) {
                element = searchView;
            }
        } else if (searchType.equals(StageIdentifierType.ANDROID_RESOURCE_ID.toString())) {
            // Check for android resource id
            int rId = res.getIdentifier(searchString, "id", "android");
            if (searchView.findViewById(rId) == null) {
                return null;
            }

            if (searchView.getId() == rId) {
                element = searchView;
            }
        } else if (searchType.equals(StageIdentifierType.TAG.toString())) {
            // Check for tag
            View view = searchView.findViewWithTag(searchString);
            // `findViewWithTag` may return this view or any descendant with an equal tag, and that
            // view becomes the candidate. Only when none exists is the current view tested through
            // `hasMatchingTag`, which also handles Boolean, Integer and React Native tags. Content
            // description, in the next branch, matches by substring, not equality.
            if (view != null) {
                if (searchString != null && searchString.equals(view.getTag())) {
                    element = view;
                }
            } else if (hasMatchingTag(searchView, searchString, reactTestIdTag, viewTagNative)) {
                element = searchView;
            }
        } else if (searchType.equals(StageIdentifierType.CONTENT_DESCRIPTION.toString())) {
            // Check for content description
            if (searchView.getContentDescription() != null && searchView.getContentDescription().toString().contains(searchString)) {
                element = searchView;
            }
        }

        // Check properties
        if (element != null) {
            // The candidate can be replaced by a nested view or discarded (null) by `filterView`
            // before its properties are checked. Only the filtered view is returned inside a new
            // ViewInfo.
            View filteredView = filterView(element, res, packageName, searchNode, reactTestIdTag, viewTagNative, localeCode);
            if (matchesProperties(filteredView, searchNode, localeCode)) {
                ViewInfo viewInfo = new ViewInfo();
                viewInfo.setView(filteredView);
                return viewInfo;
            }
        }

        // Traverse all children if not found
        if (searchView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) searchView).getChildCount(); i++) {
                View childView = ((ViewGroup) searchView).getChildAt(i);

                // Hidden or gone children are skipped along with their whole subtree, so nothing
                // under an invisible container is ever matched.
                if (childView.getVisibility() == View.VISIBLE) {
                    ViewInfo viewInfo = searchElement(childView, res, packageName, searchNode, reactTestIdTag, viewTagNative, localeCode);
                    if (viewInfo != null) {
                        return viewInfo;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Compares the view's on-screen origin with the display size: x in [0, width] or y in [0,
     * height], both ends inclusive. Any type other than "y" checks x. For example, a view at x =
     * -10 is out of bounds even if most of it is on screen.
     */
    private static boolean isInBounds(View view, String type) {
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        if ("y".equals(type)) {
            return pos[1] >= 0 && pos[1] <= AppUtils.getDisplayHeight();
        } else {
            return pos[0] >= 0 && pos[0] <= AppUtils.getDisplayWidth();
        }
    }

    /**
     * Tries the plain tag, then the React Native test-id tag, then the native-id tag. The first
     * that gives a definite answer (true or false) decides, even false. Only unrecognised tag
     * types fall through to the next key.
     */
    private static boolean hasMatchingTag(View view, String tag, int reactTestIdTag, int viewTagNative) {
        Boolean matchTagValue;
        matchTagValue = matchTag(tag, view.getTag());
        if (matchTagValue != null) {
            return matchTagValue;
        }

        // -1 comes from a failed reflection lookup and means that key cannot exist on any view
        // here.
        if (reactTestIdTag != -1) {
            matchTagValue = matchTag(tag, view.getTag(reactTestIdTag));
            if (matchTagValue != null) {
                return matchTagValue;
            }
        }

        if (viewTagNative != -1) {
            matchTagValue = matchTag(tag, view.getTag(viewTagNative));
            if (matchTagValue != null) {
                return matchTagValue;
            }
        }

        return false;
    }

    /**
     * Returns a Boolean wrapper so that "tag of an unsupported type or absent" (null) can be told
     * apart from "tag present but different" (false).
     */
    private static Boolean matchTag(String tag, Object tagObj) {
        if (tagObj instanceof String) {
            return ((String) tagObj).equals(tag);
        } else if (tagObj instanceof Boolean) {
            // The search string is parsed as a boolean, so "TRUE" matches a true tag and any text
            // other than "true" matches a false tag.
            return tagObj.equals(Boolean.parseBoolean(tag));
        } else if (tagObj instanceof Integer) {
            // Integer tags compare numerically: "12" matches an Integer 12, while text that is not
            // a number counts as a definite non-match.
            try {
                int tagInt = Integer.parseInt(tag);
                return tagObj.equals(tagInt);
            } catch (NumberFormatException ignored) {
                return false;
            }
        }

        return null;
    }

    /**
     * When both a parent and a child index are given, the search is confined to that single child
     * and restarts without them. An index past the last child gives null. Otherwise it behaves
     * like `findElement` but returns the view itself.
     */
    static View findView(View rootView, PointerIdentifier identifier, View parentViewForChild, Integer childIndex, String localeCode) {
        String packageName = Jiny.getPreferences().getPackageName();
        Resources res = rootView.getContext().getResources();

        if (parentViewForChild != null && childIndex != null) {
            if (!(parentViewForChild instanceof ViewGroup)) {
                return null;
            }
            ViewGroup parentGroup = (ViewGroup) parentViewForChild;
            if (childIndex > parentGroup.getChildCount() - 1) {
                return null;
            }
            return findView(parentGroup.getChildAt(childIndex), identifier, null, null, localeCode);
        }

        String searchType = identifier.getSearchType();
        String searchString = identifier.getSearchString();

        if (searchType.equals(StageIdentifierType.RESOURCE_ID.toString())) {
            // Check for resource id
            int rId = res.getIdentifier(searchString, "id", packageName);
            // Same whole-tree id pre-check as `findElement`, avoiding a full walk when the id is
            // absent.
            if (rootView.findViewById(rId) == null) {
                return null;
            }
        } else if (searchType.equals(StageIdentifierType.ANDROID_RESOURCE_ID.toString())) {
            // Check for android resource id
            int rId = res.getIdentifier(searchString, "id", "android");
            if (rootView.findViewById(rId) == null) {
                return null;
            }
        }

        // Used by the pointer lookup: a `PointerIdentifier` is passed where a `NativeSearchNode`
        // is expected, so nesting, child and sibling rules and properties all apply to it as well.
        return searchView(rootView, res, packageName, identifier, getReactTestId(), getViewTagNativeId(), localeCode);
    }

    /**
     * Mirrors `searchElement` step for step, including id pruning, tag and content-description
     * matching, filtering and visible-only depth-first traversal, but returns the matched view
     * instead of wrapping it in a ViewInfo.
     */
    private static View searchView(View searchView, Resources res, String packageName, PointerIdentifier searchIdentifier, int reactTestIdTag, int viewTagNative, String localeCode) {
        View matchingView = null;
        String searchType = searchIdentifier.getSearchType();
        String searchString = searchIdentifier.getSearchString();

        if (searchType.equals(StageIdentifierType.RESOURCE_ID.toString())) {
            // Check for resource id
            int rId = res.getIdentifier(searchString, "id", packageName);
            if (searchView.findViewById(rId) == null) {
                return null;
            }

            if (searchView.getId() == rId) {
                matchingView = searchView;
            }
        } else if (searchType.equals(StageIdentifierType.ANDROID_RESOURCE_ID.toString())) {
            // Check for android resource id
            int rId = res.getIdentifier(searchString, "id", "android");
            if (searchView.findViewById(rId) == null) {
                return null;
            }

            if (searchView.getId() == rId) {
                matchingView = searchView;
            }
        } else if (searchType.equals(StageIdentifierType.TAG.toString())) {
            // Check for tag
            View view = searchView.findViewWithTag(searchString);
            // A tagged descendant found here becomes the candidate even though it may sit deep
            // below this view; the walk still continues into children if it fails the filters.
            if (view != null) {
                if (searchString != null && searchString.equals(view.getTag())) {
                    matchingView = view;
                }
            } else if (hasMatchingTag(searchView, searchString, reactTestIdTag, viewTagNative)) {
                matchingView = searchView;
            }
        } else if (searchType.equals(StageIdentifierType.CONTENT_DESCRIPTION.toString())) {
            // Check for content description
            if (searchView.getContentDescription() != null && searchView.getContentDescription().toString().contains(searchString)) {
                matchingView = searchView;
            }
        }

        // Check properties
        if (matchingView != null) {
            // A null from `filterView` makes `matchesProperties` return false, so the search moves
            // on to children.
            View filteredView = filterView(matchingView, res, packageName, searchIdentifier, reactTestIdTag, viewTagNative, localeCode);
            if (matchesProperties(filteredView, searchIdentifier, localeCode)) {
                return filteredView;
            }
        }

        // Traverse all children if not found
        if (searchView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) searchView).getChildCount(); i++) {
                View childView = ((ViewGroup) searchView).getChildAt(i);
                // Invisible children, and everything under them, are never searched.
                if (childView.getVisibility() == View.VISIBLE) {
                    View result = searchView(childView, res, packageName, searchIdentifier, reactTestIdTag, viewTagNative, localeCode);
                    if (result != null) {
                        return result;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Narrows a candidate in a fixed order. First it follows the nesting path to a descendant.
     * Then it applies exactly one of the child-only, child-and-sibling or sibling-only
     * constraints. Null is returned whenever a constraint rejects the view or the path leads
     * nowhere.
     */
    private static View filterView(View view, Resources res, String packageName, NativeSearchNode searchNode, int reactTestIdTag, int viewTagNative, String localeCode) {
        // Find nested element
        if (searchNode.hasNesting()) {
            // The nesting path may return null, after which the child constraints are skipped
            // because null is not a ViewGroup. The sibling-only branch also guards against null.
            view = ViewFinder.findViewByPath(view, searchNode.getNesting());
        }

        // Check only child
        if (searchNode.hasChildOnly()) {
            ChildIdentifier childInformation = searchNode.getChildInfo();

            // The child constraint is only enforced on ViewGroups; a non-group candidate passes
            // this branch unchanged.
            if (view instanceof ViewGroup && isChildExcluded((ViewGroup) view, res, packageName, reactTestIdTag, viewTagNative, childInformation.getIndex(), childInformation.getIdentifier(), localeCode)) {
                return null;
            }
        }
        // Check both child and sibling
        else if (searchNode.hasChildAndSibling()) {
            ChildIdentifier childInformation = searchNode.getChildInfo();
            SiblingIdentifier siblingInfo = searchNode.getSiblingInfo();

            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;

                if (isChildExcluded(viewGroup, res, packageName, reactTestIdTag, viewTagNative, childInformation.getIndex(), childInformation.getIdentifier(), localeCode)) {
                    return null;
                }

                // Sibling rules look at the candidate's parent: the parent's child at the given
                // index must satisfy the sibling identifier, otherwise the candidate is rejected.
                if (viewGroup.getParent() instanceof ViewGroup && isChildExcluded((ViewGroup) viewGroup.getParent(), res, packageName, reactTestIdTag, viewTagNative, siblingInfo.getIndex(), siblingInfo.getIdentifier(), localeCode)) {
                    return null;
                }
            }
        }
        // Check only sibling
        else if (searchNode.hasSiblingOnly()) {
            SiblingIdentifier siblingInfo = searchNode.getSiblingInfo();

            // A view without a ViewGroup parent, such as the root, skips the sibling check and is
            // kept.
            if (view != null && view.getParent() instanceof ViewGroup && isChildExcluded((ViewGroup) view.getParent(), res, packageName, reactTestIdTag, viewTagNative, siblingInfo.getIndex(), siblingInfo.getIdentifier(), localeCode)) {
                return null;
            }
        }

        return view;
    }

    /**
     * Returns true (reject) when there is no child at the index, since `getChildAt` yields null
     * out of range. It also returns true when an identifier is given and a full `searchElement`
     * inside that child finds nothing. A present child with no identifier is never excluded.
     */
    private static boolean isChildExcluded(ViewGroup parent, Resources res, String packageName, int reactTestIdTag, int viewTagNative, int childIndex, NativeSearchNode excludeSearchNode, String localeCode) {
        View childView = parent.getChildAt(childIndex);
        if (childView == null) return true;

        boolean hasExclude = false;

        if (excludeSearchNode != null) {
            ViewInfo viewInfo = searchElement(childView, res, packageName, excludeSearchNode, reactTestIdTag, viewTagNative, localeCode);

            // The child search applies the identifier's own filters and properties, so a child
            // whose tree merely contains the id but fails its properties still counts as a miss.
            if (viewInfo == null || viewInfo.getView() == null) {
                hasExclude = true;
            }
        }

        return hasExclude;
    }

    /**
     * Walks down by child indices, one index per dash-separated segment. For example, "0-2" takes
     * child 0, then that child's child 2. Any missing child, non-group step or non-numeric segment
     * ends with null.
     */
    private static View findViewByPath(View view, String nestingPath) {
        // An empty path splits into one empty segment, whose parse throws `NumberFormatException`,
        // so it yields null rather than the starting view.
        String[] indexes = nestingPath.split("-");

        try {
            for (String index : indexes) {
                if (view instanceof ViewGroup) {
                    // Each step requires the current view to be a ViewGroup; reaching a leaf
                    // before the path ends returns null.
                    view = ((ViewGroup) view).getChildAt(Integer.valueOf(index));

                    if (view == null) {
                        return null;
                    }
                } else {
                    return null;
                }
            }

            return view;
        } catch (NumberFormatException e) {
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Builds a rectangle from the view's position in its window plus its measured size; a null
     * view gives an empty Rect at the origin.
     */
    static Rect getViewBounds(View rootView, View view) {
        if (view == null) return new Rect();

        int[] pos = new int[2];
        view.getLocationInWindow(pos);

        // For example, a view at window position (40, 100) with width 200 and height 50 gives
        // Rect(40, 100, 240, 150).
        return new Rect(pos[0], pos[1], pos[0] + view.getWidth(), pos[1] + view.getHeight());
    }
}
