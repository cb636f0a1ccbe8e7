/*
 * Finds Android views in a view hierarchy that match an identifier: a resource id, a tag
 * (including React Native tags) or a content description. It also reports a found view's rectangle
 * in window coordinates. findViewMatch and findView resolve the React tag ids once by reflection
 * and return null early when a requested resource id is absent from the subtree. They then hand
 * off to a depth-first search (searchViewMatch or searchView) that tests a node before its visible
 * children and returns the first hit. Each candidate is reshaped or rejected by applyFilters,
 * whose child and sibling checks recurse back into searchViewMatch. It is accepted only if
 * matchesProperties agrees with the identifier's "matches" map, and text checks there depend on
 * the language code held by DataManager.
 */
package com.teldalor.android.flow.matcher;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldalor.android.JinyLogger;
import com.teldalor.android.accessibility.DeviceIdProvider;
import com.teldalor.android.data.DataManager;
import com.teldalor.android.data.models.nativemodels.ChildInfo;
import com.teldalor.android.data.models.nativemodels.Identifier;
import com.teldalor.android.data.models.nativemodels.NativeViewInfo;
import com.teldalor.android.data.models.nativemodels.PointerIdentifier;
import com.teldalor.android.data.models.nativemodels.RecyclerInfo;
import com.teldalor.android.data.models.nativemodels.SiblingInfo;
import com.teldalor.android.data.models.nativemodels.StageIdentifierType;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

class ViewFinder {

    // Returns -1 when the React Native id cannot be resolved.
    private static int getReactTestId() {
        // Reflection avoids a compile-time dependency on React Native. A missing class, a missing
        // field or an access failure all land in the catch, and matchesTag then skips this tag
        // source.
        try {
            Class<?> cls = Class.forName("com.facebook.react.R$id");
            Field field = cls.getField("react_test_id");
            return field.getInt(null);
        } catch(Exception e) {
            return -1;
        }
    }

    // Returns -1 when the React Native id cannot be resolved.
    private static int getViewTagNativeId() {
        // Same lookup as getReactTestId but for the native-id tag slot. Callers resolve both ids
        // once per top-level search and pass them down, so the reflection is not repeated per
        // node.
        try {
            Class<?> cls = Class.forName("com.facebook.react.R$id");
            Field field = cls.getField("view_tag_native_id");
            return field.getInt(null);
        } catch(Exception e) {
            return -1;
        }
    }

    /**
     * The base result is whether the view is VISIBLE. With alphaGTE present, the view must also
     * reach that alpha, and the "visible" key is not consulted. With only "visible" present, the
     * result is whether the parsed flag equals the actual state. For example, "visible"="false" on
     * a GONE view gives false==false, so it matches.
     */
    private static boolean matchesVisibility(View view, Identifier identifier){
        Object visible = identifier.getMatches().get("visible");
        Object alpha = identifier.getMatches().get("alphaGTE");
        boolean result = view.getVisibility() == View.VISIBLE;
        if(visible == null){
            if(alpha !=null){
                // The threshold is parsed from the value's string form. For example, alphaGTE
                // "0.5" accepts alpha 0.5 and rejects 0.4.
                result = result && view.getAlpha() >= Float.parseFloat(alpha.toString());
            }
        }
        else if(alpha !=null){
            result = result && view.getAlpha() >= Float.parseFloat(alpha.toString());
        }else{
            result = Boolean.parseBoolean(visible.toString()) == result;
        }
        return result;
    }

    // Every present property is evaluated in turn; the last one evaluated decides the result.
    private static boolean matchesProperties(View view, Identifier identifier){
        // A null view, such as one rejected by applyFilters, never matches. An empty or missing
        // map accepts the view without even checking visibility.
        if(view == null || identifier == null) {
            return false;
        }
        Map<String, Object> matches = identifier.getMatches();
        if(matches == null || matches.size() == 0) {
            return true;
        }
        // The result starts false and each present key may overwrite it. For example,
        // {child_count:3, is_enabled:true} on a disabled group with three children goes true, then
        // false.
        boolean result = false;
        boolean automationHasProperty = false;
        // child_count sets true only for a ViewGroup with exactly that many direct children. It
        // does not consult visibility, and a negative count leaves the result untouched.
        Object childCountObj = matches.get("child_count");
        if(childCountObj != null) {
            automationHasProperty = true;
            int childCount = Integer.parseInt(childCountObj.toString());
            if(childCount >= 0) {
                if(view instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup)view;
                    if(vg.getChildCount() == childCount) {
                        result = true;
                    }
                }
            }
        }
        Object textObj = matches.get("text");
        if(textObj != null){
            automationHasProperty = true;
            // The text value is expected to map language codes to strings. The cast is unchecked,
            // so another map type fails later, when entries are read.
            HashMap<String, String> textMap = (HashMap<String, String>) textObj;
            Object textRegexObj = matches.get("text_regex");
            // The match mode falls back to "text_equals" when text_regex is missing, is not a
            // String, or is empty. The chosen mode is passed through to
            // DeviceIdProvider.matchText.
            String regexType;
            if(textRegexObj instanceof String) {
                regexType = (String)textRegexObj;
                if(regexType.isEmpty()) {
                    regexType = "text_equals";
                }
            }
            else {
                regexType = "text_equals";
            }
            // An EditText is also a TextView, so its hint and then its text are both tried. A hit
            // on either sets the result from visibility, and a miss leaves the earlier result
            // unchanged.
            if(view instanceof EditText){
                EditText editText = (EditText)view;
                CharSequence hintText = editText.getHint();
                if(matchesText(hintText,textMap, regexType)){
                    result = matchesVisibility(view,identifier);
                }
            }
            if(view instanceof TextView){
                TextView textView = (TextView)view;
                CharSequence text = textView.getText();
                if(matchesText(text,textMap, regexType)){
                    result = matchesVisibility(view,identifier);
                }
            }
        }
        // text_error compares the TextView's current error message against the localized strings,
        // using exact equality after trimming rather than the regex mode.
        Object textErrorObj = matches.get("text_error");
        if(textErrorObj != null) {
            automationHasProperty = true;
            HashMap<String, String> localizedTexts = (HashMap<String, String>)textErrorObj;
            if(view instanceof TextView && matchesErrorText((TextView)view,localizedTexts)){
                result = matchesVisibility(view,identifier);
            }
        }
        // empty_match is cast straight to Boolean, so it must be stored as a Boolean and not as a
        // string. A false value counts as a property present but changes nothing.
        Boolean emptyMatch = (Boolean)matches.get("empty_match");
        if(emptyMatch != null) {
            automationHasProperty = true;
            if(emptyMatch) {
                if(view instanceof TextView && hasEmptyError((TextView)view)) {
                    result = matchesVisibility(view,identifier);
                }
            }
        }
        // A LinearLayout uses hasFocus, which is true when it or a descendant has focus. An
        // EditText uses isFocused, which covers itself only, and any other view type forces false.
        // For the two supported types, a focus mismatch leaves the result as it was.
        Object focusObj = matches.get("focus");
        if(focusObj != null) {
            automationHasProperty = true;
            if(view instanceof LinearLayout) {
                boolean focus = Boolean.parseBoolean(focusObj.toString());
                boolean hasFocus = view.hasFocus();
                if(focus == hasFocus) {
                    result = matchesVisibility(view,identifier);
                }
            }
            else if(view instanceof EditText) {
                EditText editText = (EditText)view;
                boolean focus = Boolean.parseBoolean(focusObj.toString());
                boolean hasFocus = editText.isFocused();
                if(focus == hasFocus) {
                    result = matchesVisibility(view,identifier);
                }
            }
            else {
                result = false;
            }
        }
        // Unlike focus, a mismatch here or on a view that is not a CompoundButton forces false.
        Object isCheckedObj = matches.get("is_checked");
        if(isCheckedObj != null) {
            automationHasProperty = true;
            if(view instanceof CompoundButton) {
                CompoundButton compoundButton = (CompoundButton)view;
                boolean isChecked = Boolean.parseBoolean(isCheckedObj.toString());
                boolean check = compoundButton.isChecked();
                if(isChecked == check) {
                    result = matchesVisibility(view,identifier);
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        // is_selected and is_enabled apply to any view type. A match sets the result from
        // visibility, and a mismatch forces false.
        Object isSelectedObj = matches.get("is_selected");
        if(isSelectedObj != null) {
            automationHasProperty = true;
            boolean isSelected = Boolean.parseBoolean(isSelectedObj.toString());
            boolean select = view.isSelected();
            if(isSelected == select) {
                result = matchesVisibility(view,identifier);
            } else {
                result = false;
            }
        }
        Object isEnabledObj = matches.get("is_enabled");
        if(isEnabledObj != null) {
            automationHasProperty = true;
            boolean isEnabled = Boolean.parseBoolean(isEnabledObj.toString());
            boolean enable = view.isEnabled();
            if(isEnabled == enable) {
                result = matchesVisibility(view,identifier);
            } else {
                result = false;
            }
        }
        // A map holding only keys outside the recognized set, such as just "visible" or
        // "alphaGTE", reduces the check to matchesVisibility.
        if(!automationHasProperty) {
            return matchesVisibility(view,identifier);
        }
        return result;
    }

    /**
     * The view text is trimmed before comparing. With no language code set, any entry in the map
     * may match. Otherwise only the current language's entry is used, and a missing entry passes a
     * null target to matchText.
     */
    private static boolean matchesText(CharSequence text, HashMap<String, String> textMap, String regexType) {
        if(text == null) {
            return false;
        }
        String languageCode = DataManager.getInstance().getLanguageCode();
        String inputString = text.toString().trim();
        if(languageCode == null) {
            for (HashMap.Entry<String, String> entry : textMap.entrySet()) {
                String targetString = entry.getValue().trim();
                if(DeviceIdProvider.matchText(regexType, inputString, targetString)) {
                    return true;
                }
            }
            return false;
        }
        String targetString = textMap.get(languageCode);
        if(targetString != null) targetString = targetString.trim();
        return DeviceIdProvider.matchText(regexType, inputString, targetString);
    }

    /**
     * Returns the key of the first entry whose trimmed value equals the view's trimmed hint (for
     * an EditText) or text, in the map's iteration order. It returns null when nothing matches,
     * and the fixed string "ang" when the view or map is null or empty.
     */
    static String findMatchingKey(View view, Map<String, String> localizedTextMap) {
        if(view == null || localizedTextMap == null || localizedTextMap.isEmpty()) {
            return "ang";
        }
        for (String key : localizedTextMap.keySet()) {
            String text = localizedTextMap.get(key);
            if(text == null) {
                continue;
            }
            if(view instanceof EditText) {
                EditText editText = (EditText)view;
                CharSequence hintText = editText.getHint();
                if(hintText != null && hintText.toString().trim().equals(text.trim())){
                    return key;
                }
            }
            if(view instanceof TextView) {
                TextView textView = (TextView)view;
                CharSequence textSeq = textView.getText();
                if(textSeq != null && textSeq.toString().trim().equals(text.trim())){
                    return key;
                }
            }
        }
        return null;
    }


    /**
     * Requires a non-null error and a non-empty map. With no language code, any entry equal to the
     * trimmed error matches. Otherwise only the current language's entry counts, and a missing or
     * empty one fails.
     */
    private static boolean matchesErrorText(TextView view, Map<String, String> localizedTextMap){
        if(view != null && view.getError() != null && localizedTextMap != null && !localizedTextMap.isEmpty()){
            String errorText = view.getError().toString().trim();
            String languageCode = DataManager.getInstance().getLanguageCode();
            if(languageCode == null) {
                for (String key : localizedTextMap.keySet()) {
                    String keyText = localizedTextMap.get(key).trim();
                    if(keyText.equals(errorText)) {
                        return true;
                    }
                }
                return false;
            }
            String keyText = localizedTextMap.get(languageCode);
            if(keyText == null || keyText.isEmpty()) {
                return false;
            }
            return keyText.equals(errorText);
        }
        return false;
    }

    /**
     * True only when an error is set and its text is the empty string. A view with no error at all
     * returns false.
     */
    private static boolean hasEmptyError(TextView textView) {
        if(textView != null && textView.getError() != null) {
            return textView.getError().toString().isEmpty();
        }
        return false;
    }

    /**
     * The package name used for resource lookups comes from DataManager.getTooltipId rather than
     * from the view's context.
     */
    static NativeViewInfo findViewMatch(View topView, Identifier identifier) {
        String packageStr = DataManager.getInstance().getTooltipId();
        Resources resources = (topView.getContext()).getResources();
        String searchIdentifierType = identifier.getSearchType();
        String searchIdentifier = identifier.getSearchString();
        RecyclerInfo recyclerInfo = identifier.getRecyclerInfo();
        // For a recycler identifier, the container is located first. Each of its direct children
        // is then searched in order with a copy of the identifier.
        if(recyclerInfo != null) {
            Identifier recyclerIdentifier = recyclerInfo.getIdentifier();
            if(recyclerIdentifier != null) {
                NativeViewInfo viewInfo = findViewMatch(topView, recyclerIdentifier);
                if(viewInfo == null) {
                    return null;
                }
                View view = viewInfo.getView();
                if(view instanceof ViewGroup) {
                    ViewGroup parentView = (ViewGroup)view;
                    for(int i = 0; i < parentView.getChildCount(); i++) {
                        View view1 = parentView.getChildAt(i);
                        // The copy drops recyclerInfo so the nested call runs a normal search
                        // instead of re-entering this container branch.
                        Identifier cloneIdentifier = new Identifier(identifier);
                        cloneIdentifier.setRecyclerInfo(null);
                        NativeViewInfo viewInfo1 = findViewMatch(view1, cloneIdentifier);
                        if(viewInfo1 != null) {
                            // On the first matching child, the result is rewritten. Its view
                            // becomes the container, its position the child index (for example, 2
                            // for the third child) and its view id the relative pointer index.
                            viewInfo1.setViewId(recyclerInfo.getRelativePointerIndex());
                            viewInfo1.setView(view);
                            viewInfo1.setPosition(i);
                            return viewInfo1;
                        }
                    }
                    return null;
                }
                JinyLogger.error("Found matching recycler identifier but not ViewGroup");
                return null;
            }
        }
        // Fast rejection: if the resource id is nowhere in the subtree, the recursive search is
        // skipped. Other search types go straight to the search.
        if (searchIdentifierType.equals(StageIdentifierType.RESOURCE_ID.toString())) {
            int searchIdentifierId = resources.getIdentifier(searchIdentifier, "id", packageStr);
            View matchedView = topView.findViewById(searchIdentifierId);
            if (matchedView == null) {
                return null;
            }
        } else if (searchIdentifierType.equals(StageIdentifierType.ANDROID_RESOURCE_ID.toString())) {
            int searchIdentifierId = resources.getIdentifier(searchIdentifier, "id", "android");
            View matchedView = topView.findViewById(searchIdentifierId);
            if (matchedView == null) {
                return null;
            }
        }
        // Both React tag ids are resolved once here and threaded through the recursion, which
        // includes the filter checks.
        int reactTestId = getReactTestId();
        int viewTagNativeId = getViewTagNativeId();
        return searchViewMatch(topView, resources, packageStr, identifier, reactTestId, viewTagNativeId);
    }

    /**
     * Tests this node first, then recurses depth-first into visible children, returning the first
     * view that passes the filters and property checks. For resource ids, a subtree lacking the id
     * is pruned at once.
     */
    private static NativeViewInfo searchViewMatch(View topView, Resources resources, String packageStr, Identifier identifier, int reactTestId, int viewTagNativeId){
        View matchedView = null;
        String searchIdentifierType = identifier.getSearchType();
        String searchIdentifier = identifier.getSearchString();
        if (searchIdentifierType.equals(StageIdentifierType.RESOURCE_ID.toString())) {
            int searchIdentifierId = resources.getIdentifier(searchIdentifier, "id", packageStr);
            View currentMatchedView = topView.findViewById(searchIdentifierId);
            if (currentMatchedView == null) {
                return null;
            }
            // Only a node that itself carries the id becomes a candidate. Descendants are reached
            // through the child loop below.
            if (topView.getId() == searchIdentifierId) {
                matchedView = topView;
            }
        }
        else if (searchIdentifierType.equals(StageIdentifierType.ANDROID_RESOURCE_ID.toString())) {
            int searchIdentifierId = resources.getIdentifier(searchIdentifier, "id", "android");
            View currentMatchedView = topView.findViewById(searchIdentifierId);
            if (currentMatchedView == null) {
                return null;
            }
            if (topView.getId() == searchIdentifierId) {
                matchedView = topView;
            }
        }
        else if (searchIdentifierType.equals(StageIdentifierType.TAG.toString())) {
            // findViewWithTag can return a descendant, which then becomes the candidate directly.
            // The node's own React tags are tried only when no plain tag matches anywhere in the
            // subtree.
            View currentMatchedView = topView.findViewWithTag(searchIdentifier);
            if (currentMatchedView == null) {
                if(matchesTag(topView, searchIdentifier, reactTestId, viewTagNativeId)) {
                    matchedView = topView;
                }
            } else {
                if (searchIdentifier != null && searchIdentifier.equals(currentMatchedView.getTag())) {
                    matchedView = currentMatchedView;
                }
            }

        }
        else if (searchIdentifierType.equals(StageIdentifierType.CONTENT_DESCRIPTION.toString())) {
            // Content description uses a substring test on this node only. For example, "Submit
            // order" matches the search "Submit".
            if (topView.getContentDescription() != null && topView.getContentDescription()
                    .toString()
                    .contains(searchIdentifier)) {
                matchedView = topView;
            }
        }
        // A candidate that fails the filters or properties does not end the search. Its children
        // are still explored below.
        if(matchedView != null) {
            View filteredView = applyFilters(matchedView, resources, packageStr, identifier, reactTestId, viewTagNativeId);
            if (matchesProperties(filteredView, identifier)) {
                NativeViewInfo viewInfo = new NativeViewInfo();
                viewInfo.setView(filteredView);
                return viewInfo;
            }
        }
        // Children that are not VISIBLE (INVISIBLE or GONE) are skipped with their whole subtrees.
        // The top view passed in is not itself filtered here.
        if (topView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) topView).getChildCount(); i++) {
                View childView = ((ViewGroup) topView).getChildAt(i);
                if(childView.getVisibility()!=View.VISIBLE )
                    continue;
                NativeViewInfo viewInfo = searchViewMatch(childView, resources, packageStr, identifier, reactTestId, viewTagNativeId);
                if (viewInfo != null) {
                    return viewInfo;
                }
            }
        }
        return null;
    }

    // Checks the plain tag first, then the React Native tag ids when they are available.
    private static boolean matchesTag(View topView, String searchIdentifier, int reactTestId, int viewTagNativeId) {
        // The first tag source holding a String, Boolean or Integer decides the answer even when
        // it differs. For example, a plain tag "login" searched as "submit" returns false without
        // checking the React tags.
        Boolean value = matchTagValue(searchIdentifier, topView.getTag());
        if(value != null) return value;
        if(reactTestId != -1) {
            value = matchTagValue(searchIdentifier, topView.getTag(reactTestId));
            if(value != null) return value;
        }
        if(viewTagNativeId != -1) {
            value = matchTagValue(searchIdentifier, topView.getTag(viewTagNativeId));
            if(value != null) return value;
        }
        return false;
    }

    /**
     * Returns null for a null tag or an unsupported type so matchesTag moves to the next source. A
     * Boolean tag is compared with Boolean.parseBoolean, which is true only for "true", ignoring
     * case. An unparsable number for an Integer tag counts as a definite miss.
     */
    private static Boolean matchTagValue(String searchIdentifier, Object value) {
        if (value instanceof String) {
            return ((String) value).equals(searchIdentifier);
        }
        else if (value instanceof Boolean) {
            return ((Boolean) value).equals(Boolean.parseBoolean(searchIdentifier));
        }
        else if (value instanceof Integer) {
            try {
                return ((Integer) value).equals(Integer.parseInt(searchIdentifier));
            } catch(NumberFormatException ignored) {
                return false;
            }
        }
        return null;
    }

    /**
     * Given a parent and position, the search restarts at that child of the parent, and topView
     * serves only to obtain resources. A position past the last child, or a parent that is not a
     * ViewGroup, yields null.
     */
    static View findView(View topView, PointerIdentifier pointerIdentifier, View parent, Integer position) {
        String packageStr = DataManager.getInstance().getTooltipId();
        Resources resources = (topView.getContext()).getResources();
        if (parent != null && position != null) {
            if (parent instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)parent;
                if(position > vg.getChildCount()-1) {
                    return null;
                }
                View targetView = vg.getChildAt(position);
                return findView(targetView, pointerIdentifier, null, null);
            }
            else {
                return null;
            }
        }
        // From here on, the flow mirrors findViewMatch: reject early when a resource id is absent,
        // resolve the React tag ids once, then search depth-first.
        String searchIdentifierType = pointerIdentifier.getSearchType();
        String searchIdentifier = pointerIdentifier.getSearchString();

        if (searchIdentifierType.equals(StageIdentifierType.RESOURCE_ID.toString())) {
            int searchIdentifierId = resources.getIdentifier(searchIdentifier, "id", packageStr);
            View matchedView = topView.findViewById(searchIdentifierId);
            if (matchedView == null) {
                return null;
            }
        }
        else if (searchIdentifierType.equals(StageIdentifierType.ANDROID_RESOURCE_ID.toString())) {
            int searchIdentifierId = resources.getIdentifier(searchIdentifier, "id", "android");
            View matchedView = topView.findViewById(searchIdentifierId);
            if (matchedView == null) {
                return null;
            }
        }
        int reactTestId = getReactTestId();
        int viewTagNativeId = getViewTagNativeId();
        return searchView(topView,resources, packageStr, pointerIdentifier, reactTestId, viewTagNativeId);
    }

    /**
     * Uses the same matching, filtering and child order as searchViewMatch, but returns the view
     * itself instead of wrapping it in NativeViewInfo.
     */
    private static View searchView(View topView, Resources resources, String packageStr, PointerIdentifier pointerIdentifier, int reactTestId, int viewTagNativeId) {
        View matchedView = null;
        String searchIdentifierType = pointerIdentifier.getSearchType();
        String searchIdentifier = pointerIdentifier.getSearchString();
        if (searchIdentifierType.equals(StageIdentifierType.RESOURCE_ID.toString())) {
            int searchIdentifierId = resources.getIdentifier(searchIdentifier, "id", packageStr);
            View currentMatchedView = topView.findViewById(searchIdentifierId);
            if (currentMatchedView == null) {
                return null;
            }
            if (topView.getId() == searchIdentifierId) {
                matchedView = topView;
            }
        }
        else if (searchIdentifierType.equals(StageIdentifierType.ANDROID_RESOURCE_ID.toString())) {
            int searchIdentifierId = resources.getIdentifier(searchIdentifier, "id", "android");
            View currentMatchedView = topView.findViewById(searchIdentifierId);
            if (currentMatchedView == null) {
                return null;
            }
            if (topView.getId() == searchIdentifierId) {
                matchedView = topView;
            }
        }
        else if (searchIdentifierType.equals(StageIdentifierType.TAG.toString())) {
            View currentMatchedView = topView.findViewWithTag(searchIdentifier);
            if (currentMatchedView == null) {
                if(matchesTag(topView, searchIdentifier, reactTestId, viewTagNativeId)) {
                    matchedView = topView;
                }
            } else {
                if (searchIdentifier != null && searchIdentifier.equals(currentMatchedView.getTag())) {
                    matchedView = currentMatchedView;
                }
            }
        }
        else if (searchIdentifierType.equals(StageIdentifierType.CONTENT_DESCRIPTION.toString())) {
            if (topView.getContentDescription() != null && topView.getContentDescription()
                    .toString()
                    .contains(searchIdentifier)) {
                matchedView = topView;
            }
        }
        if(matchedView != null) {
            View filteredView = applyFilters(matchedView, resources, packageStr, pointerIdentifier, reactTestId, viewTagNativeId);
            if (matchesProperties(filteredView, pointerIdentifier)) {
                return filteredView;
            }
        }
        if (topView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) topView).getChildCount(); i++) {
                View childView = ((ViewGroup) topView).getChildAt(i);
                if(childView.getVisibility()!=View.VISIBLE ) {
                    continue;
                }
                View view1 = searchView(childView, resources, packageStr, pointerIdentifier, reactTestId, viewTagNativeId);
                if (view1 != null) {
                    return view1;
                }
            }
        }
        return null;
    }

    /**
     * The nesting path runs first, so the child and sibling checks apply to the view it reaches. A
     * null result from the path flows through unchanged and is rejected later by
     * matchesProperties. The child-only, child-and-sibling and sibling-only branches are mutually
     * exclusive, checked in that order.
     */
    private static View applyFilters(View topView, Resources resources, String packageStr, Identifier pointerIdentifier, int reactTestId, int viewTagNativeId) {
        if(pointerIdentifier.hasNesting()) {
            String nestingDetails = pointerIdentifier.getNesting();
            topView = findViewByPath(topView, nestingDetails);
        }
        if(pointerIdentifier.isChildOnly()) {
            ChildInfo childInfo = pointerIdentifier.getChildInfo();
            if(topView instanceof ViewGroup) {
                // The child check runs only when the view is a ViewGroup. A non-group view skips
                // it and is kept.
                if (isChildExcluded((ViewGroup) topView, resources, packageStr, reactTestId, viewTagNativeId, childInfo.getIndex(), childInfo.getIdentifier())) {
                    return null;
                }
            }
        }
        else if(pointerIdentifier.hasChildAndSibling()) {
            // In this branch, the sibling check lives inside the ViewGroup test, so a non-group
            // view skips both checks.
            ChildInfo childInfo = pointerIdentifier.getChildInfo();
            SiblingInfo siblingInfo = pointerIdentifier.getSiblingInfo();
            if(topView instanceof ViewGroup) {
                if (isChildExcluded((ViewGroup) topView, resources, packageStr, reactTestId, viewTagNativeId, childInfo.getIndex(), childInfo.getIdentifier())) {
                    return null;
                }
                // The sibling is the parent's child at the given index. That may be this very view
                // when the index equals its own position.
                if (topView.getParent() instanceof ViewGroup && isChildExcluded((ViewGroup) topView.getParent(), resources, packageStr, reactTestId, viewTagNativeId, siblingInfo.getIndex(), siblingInfo.getIdentifier())) {
                    return null;
                }
            }
        }
        else if(pointerIdentifier.isSiblingOnly()) {
            SiblingInfo siblingInfo = pointerIdentifier.getSiblingInfo();
            if(topView != null && topView.getParent() instanceof ViewGroup) {
                if (isChildExcluded((ViewGroup) topView.getParent(), resources, packageStr, reactTestId, viewTagNativeId, siblingInfo.getIndex(), siblingInfo.getIdentifier())) {
                    return null;
                }
            }
        }
        return topView;
    }

    /**
     * Excludes the view when the parent has no child at that index; ViewGroup.getChildAt returns
     * null when the index is out of range. When an identifier is given, it also excludes the view
     * unless a full recursive search of that child's subtree finds a match.
     */
    private static boolean isChildExcluded(ViewGroup parent, Resources resources, String packageStr, int reactTestId, int viewTagNativeId, int index, Identifier identifier) {
        View childView = parent.getChildAt(index);
        if(childView == null) {
            return true;
        }
        if(identifier != null) {
            NativeViewInfo childInfo = searchViewMatch(childView, resources, packageStr, identifier, reactTestId, viewTagNativeId);
            if(childInfo == null || childInfo.getView() == null) {
                return true;
            }
        }
        return false;
    }

    // The path is a "-"-separated list of child indices, e.g. "0-2-1".
    private static View findViewByPath(View topView, String identifier) {
        // For "0-2-1", the walk goes to child 0, then its child 2, then that one's child 1. A
        // non-numeric or empty segment, a missing child, or a non-group along the way all give
        // null.
        String[] paths = identifier.split("-");
        try {
            for(String p: paths) {
                if(!(topView instanceof ViewGroup)) {
                    return null;
                }
                ViewGroup viewGroup = (ViewGroup)topView;
                topView = viewGroup.getChildAt(Integer.valueOf(p));
                if(topView == null) return null;
            }
        }
        catch (NumberFormatException e) {
            return null;
        }
        catch (Exception e) {
            return null;
        }
        return topView;
    }

    /**
     * Uses window coordinates. For a view at (40,100) sized 200x50, the rect is (40,100,240,150).
     * A null view gives an empty rect rather than null.
     */
    static Rect getViewRect(View topView, View matchedView) {
        Rect rect = new Rect();
        if(matchedView == null) {
            return rect;
        }
        int[] topViewLocation = new int[2];
        matchedView.getLocationInWindow(topViewLocation);
        int x = topViewLocation[0];
        int y = topViewLocation[1];
        return new Rect(x, y, x + matchedView.getWidth(), y + matchedView.getHeight());
    }
}
