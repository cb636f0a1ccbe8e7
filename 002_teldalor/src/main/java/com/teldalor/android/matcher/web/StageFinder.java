/*
 * Finds which web stage the screen is on and where its pointer element sits in the HTML.
 * matchStage scores one stage as an optional native view score plus a weight for each identifier
 * snippet, and fails the stage if any snippet is missing. findStage compares stages directly,
 * while findStageByHolders compares the web stages held by triggers. Both keep the highest-scoring
 * stage and pass it to buildResult, which finds the pointer snippet and counts how many tags of
 * the same kind come before it. stripReactIds is a separate helper that cleans HTML.
 */
package com.teldalor.android.matcher.web;

import android.view.View;

import com.teldalor.android.JinyLogger;
import com.teldalor.android.data.models.config.Trigger;
import com.teldalor.android.data.models.nativemodels.NativeSearchNode;
import com.teldalor.android.data.models.nativemodels.PointerIdentifier;
import com.teldalor.android.data.models.onboarding.PageMatch;
import com.teldalor.android.data.models.onboarding.Pointer;
import com.teldalor.android.data.models.onboarding.SelectionState;
import com.teldalor.android.data.models.onboarding.WebStage;
import com.teldalor.android.nativeflow.detect.NativeViewFinder;

import java.util.List;

public class StageFinder {


    /**
     * maxWeight starts at 0 and needs a strict increase, so a stage scoring 0 never wins and the
     * first of several equal stages is kept.
     */
    public static PageMatch findStage(View view,
            List<WebStage> stages,
            String html,
            String inputHtml,
            String input,
            String key) {
        int maxWeight = 0;
        WebStage winner = null;

        if (stages == null) {
            return null;
        }
        if (stages.isEmpty()) {
            return null;
        }
        for (WebStage tw : stages) {
            if (tw == null) {
                continue;
            }
            SelectionState ss = matchStage(view, tw, html, inputHtml, input, key);
            if (ss.isEnabled()) {
                if (ss.getIndex() > maxWeight) {
                    maxWeight = ss.getIndex();
                    winner = tw;
                }
            }

        }
        JinyLogger.logDebug(
                "Finder Matched Acme Web Stage :" + ((winner != null) ? winner.getStageId() : -1)
                        + "");
        if (maxWeight != 0) {
            // A winner with a non-empty native pointer type is returned with child -1 and no HTML
            // pointer search.
            PointerIdentifier text = winner.getNativePointerIdentifier();
            if (text != null) {
                if (text.getPointerType() != null) {
                    if (!text.getPointerType().isEmpty()) {
                        PageMatch matchedDetail = new PageMatch();
                        matchedDetail.setStage(winner);
                        matchedDetail.setChild(-1);
                        return matchedDetail;
                    }
                }
            }

            PageMatch matchedPageDetail = buildResult(winner, html, key);
            if (matchedPageDetail != null) {
                // inputTag is set whenever the focused markup contains <input anywhere.
                if (inputHtml.contains("<input")) {
                    matchedPageDetail.setInputTag(true);
                }
            }

            return matchedPageDetail;
        }

        return null;
    }

    /**
     * Uses the same selection as findStage over the web stages held by triggers. It passes no
     * locale, so default stage identifiers are used, and it records the trigger that owns the
     * winning stage.
     */
    public static PageMatch findStageByHolders(View view,
            List<Trigger> stages,
            String html,
            String inputHtml,
            String input) {
        int maxWeight = 0;
        WebStage winner = null;
        Trigger wtrigger = null;
        if (stages == null) {
            return null;
        }
        if (stages.isEmpty()) {
            return null;
        }
        for (Trigger tw : stages) {
            if (tw == null) {
                continue;
            }
            if (tw.getStageIdentifiers() == null) {
                continue;
            }
            WebStage twb = tw.getStageIdentifiers().getWebStage();
            if (twb == null) {
                continue;
            }

            SelectionState ss = matchStage(view, twb, html, inputHtml, input, null);
            if (ss.isEnabled()) {
                if (ss.getIndex() > maxWeight) {
                    maxWeight = ss.getIndex();
                    winner = twb;
                    wtrigger = tw;
                }
            }

        }

        if (maxWeight != 0) {
            PageMatch matchedPageDetail = buildResult(winner, html, null);
            if (matchedPageDetail != null) {
                if (inputHtml.contains("<input")) {
                    matchedPageDetail.setInputTag(true);
                }
                matchedPageDetail.setMatchedTrigger(wtrigger);
            }
            return matchedPageDetail;
        }

        return null;
    }


    /**
     * Returns null when the stage, its pointer or its search string is missing, or when the
     * pointer is not in the HTML. An empty search string gives child -1 with no label. Otherwise
     * child counts the same-tag openings before the pointer, and the label is the tag name without
     * <.
     */
    private static PageMatch buildResult(WebStage winner, String html, String key) {
        if (winner == null) {
            return null;
        }
        String originalPointerValue = null;
        Pointer pointer = resolveTemplate(winner);
        if (pointer == null) {
            return null;
        }
        if (pointer.getSearchString() == null) {
            return null;
        }


        // A locale-specific search string for key wins over the default one.
        if (pointer.getLocaleSearchStrings() != null
                && pointer.getLocaleSearchStrings().get(key) != null) {
            originalPointerValue = pointer.getLocaleSearchStrings().get(key);
        } else {
            originalPointerValue = pointer.getSearchString();
        }


        if (originalPointerValue == null || originalPointerValue.equals("")) {
            PageMatch m = new PageMatch();
            m.setStage(winner);
            m.setChild(-1);

            return m;
        }

        String hl = html;

        //Delete code Starts
        String delTemp = "";
        String searchValue = originalPointerValue;
        if (originalPointerValue.contains("JINY_DELETE")) {
            // Applies the same JINY_DELETE rule as the identifier checks: the named attribute is
            // removed from the HTML copy and only the remaining snippet is searched.
            delTemp = originalPointerValue.split("JINY_DELETE")[1].split("=")[0];
            searchValue = originalPointerValue.replaceAll("JINY_DELETE.*JINY_DELETE", "");
            if (!delTemp.isEmpty()) {
                hl = hl.replaceAll(delTemp + "=\".*?\"", "");
            }
        }

        int pointerIndex = indexOfPointer(hl, searchValue);
        if (pointerIndex == -1) {
            JinyLogger
                    .logDebug("Finder WebViews : Pointer Not Found for " + winner.getStageId());
            return null;
        } else {
            JinyLogger.logDebug("Finder WebViews : Pointer Found for " + winner.getStageId());
        }

        // Only the HTML before the pointer is used for counting.
        String text = hl.substring(0, pointerIndex);


        // The tag is the first word of the snippet, cut at >, after any JINY_INDEX part is
        // removed; <div class="a"> gives <div and <li> gives <li.
        String childTag = searchValue.replaceAll("JINY_INDEX.*JINY_INDEX", "").split(" ")[0]
                .split(">")[0];


        int indexOfChildTag = -1;
        int count = 0;
        if (text.contains("</script>")) {
            // A newline after each closing tag makes the pattern remove each block separately, so
            // tags inside script, noscript and abbr blocks are not counted.
            text = text.replaceAll("</script>", "</script>\n");
            text = text.replaceAll("<script.*</script>", "");
        }
        if (text.contains("</noscript>")) {
            text = text.replaceAll("</noscript>", "</noscript>\n");
            text = text.replaceAll("<noscript.*</noscript>", "");
        }
        if (text.contains("</abbr>")) {
            text = text.replaceAll("</abbr>", "\n");
            text = text.replaceAll("<abbr.*</abbr>", "");
        }

        // Leftover newlines, including ones from the page itself, are removed so the counted text
        // is a single line.
        text = text.replaceAll("\n", "");


        while (true) {

            String SearchKey = childTag;
            if (childTag.equals("<a")) {
                SearchKey = childTag + " "; // Special Logic to handle <a> anchor link otherwise it ll break with <abbr
            }
            // Each pass starts one character past the previous hit, so count ends as the number of
            // occurrences; three <li before the pointer give child 3.
            indexOfChildTag = text.indexOf(SearchKey, indexOfChildTag + 1);
            if (indexOfChildTag == -1) {
                break;
            }
            count++;
        }


        PageMatch matchedPageDetail = new PageMatch();
        matchedPageDetail.setSearchLabel(childTag.substring(1));
        matchedPageDetail.setChild(count);
        matchedPageDetail.setStage(winner);

        return matchedPageDetail;
    }

    /**
     * A stage in error uses its replacement stage's pointer when one is set and falls back to its
     * own pointer otherwise.
     */
    private static Pointer resolveTemplate(WebStage stage) {
        if (stage.isError() == false) {
            return stage.getPointerIdentifier();
        }

        WebStage errorWebStage = stage.getReplaceStage();
        if (errorWebStage == null) {
            return stage.getPointerIdentifier();
        }

        return errorWebStage.getPointerIdentifier();
    }

    /**
     * Without JINY_INDEX the last occurrence is returned. With it, the number between the markers
     * picks a zero-based occurrence: JINY_INDEX2JINY_INDEX<li> splits into an empty first part and
     * 2, and the loop moves from the first <li> to the third. If the matches run out, the result
     * is -1.
     */
    private static Integer indexOfPointer(String html, String pointerValue) {
        if (!pointerValue.contains("JINY_INDEX")) {
            return html.lastIndexOf(pointerValue);
        }
        int index = Integer.parseInt(pointerValue.split("JINY_INDEX")[1]);

        String rawPointerValue = pointerValue.replaceAll("JINY_INDEX.*JINY_INDEX", "");

        int indexOfPointer = html.indexOf(rawPointerValue);
        for (int i = 0; i < index && indexOfPointer != -1; i++) {
            indexOfPointer = html
                    .indexOf(rawPointerValue, indexOfPointer + rawPointerValue.length());
        }

        return indexOfPointer;

    }

    /**
     * Enabled is set to true and index to the summed weights only when every identifier matches;
     * any failure returns early.
     */
    private static SelectionState matchStage(View view,
            WebStage tw,
            String html,
            String inputHtml,
            String value,
            String locale) {
        SelectionState ss = new SelectionState();
        Integer index = 0;
        List<String> identifiers = null;
        List<NativeSearchNode> ids = tw.getNativeStageIdentifiers();
        if (ids != null) {
            // A negative native score returns the fresh state before enabled or index has been
            // set.
            int x = NativeViewFinder.scoreItems(view, ids);
            if (x < 0) {
                return ss;
            }

            JinyLogger.logDebug(
                    "Found Native StageIdentifier for Web Stage: " + tw.getStageId());
            index = index + x;
        }


        // With a locale, its identifier list is used when present; otherwise the default stage
        // identifiers are used.
        if (locale == null) {
            identifiers = tw.getStageIdentifiers();
        } else {
            if (tw.getLocaleIdentifiers() == null
                    || tw.getLocaleIdentifiers().get(locale) == null) {
                identifiers = tw.getStageIdentifiers();
            } else {
                identifiers = tw.getLocaleIdentifiers().get(locale);
            }
        }
        if (identifiers == null) {
            return ss;
        }

        for (String id : identifiers) {
            String origId = id;
            int weight = 1;
            // JINY_WEIGHT3JINY_WEIGHT<form makes <form worth 3 instead of 1; the marker counts
            // only at the start.
            if (origId.startsWith("JINY_WEIGHT")) {
                weight = Integer.parseInt(origId.split("JINY_WEIGHT")[1]);
                origId = origId.replaceAll("JINY_WEIGHT.*JINY_WEIGHT", "");
            }

            if (origId.contains("<!--")) {
                origId = origId.replaceAll("-->", "-->\n");
                origId = origId.replaceAll("<!--.*-->", "");
                origId = origId.replaceAll("\n", "");
            }

            // The part before JINY_VALUE must equal the whole inputHtml, since it must start at 0
            // and have the same length. The part after the marker is the expected option value.
            if (inputHtml.indexOf("<select") == 0 && origId.startsWith("<select") && origId
                    .contains("JINY_VALUE")) {
                String optVal = origId.split("JINY_VALUE")[1];
                String checkvalue = origId.split("JINY_VALUE")[0];
                // Any value other than the literal jiny_value has that text stripped and must
                // equal the option value. The bare jiny_value passes only when the expected value
                // is jiny_undefined_value. The stripped value carries over to later identifiers.
                if (!value.equals("jiny_value")) {
                    value = value.replace("jiny_value", "");
                    if (inputHtml.indexOf(checkvalue) != 0 || inputHtml.length() != checkvalue
                            .length() || !value.equals(optVal)) {
                        ss.setEnabled(false);
                        return ss;
                    }
                } else if (optVal.equals("jiny_undefined_value")) {
                    if (inputHtml.indexOf(checkvalue) != 0 || inputHtml.length() != checkvalue
                            .length()) {
                        ss.setEnabled(false);
                        return ss;
                    }
                } else {
                    ss.setEnabled(false);
                    return ss;
                }


                index = index + weight;
                continue;

            } else if ((((inputHtml.indexOf("<input") == 0) && origId.startsWith("<input")) || (
                    inputHtml.indexOf("<select") == 0 && origId.startsWith("<select")))
                    && origId.contains("JINY_INPUT")) {
                String inputContains = origId.replaceAll("JINY_INPUT.*JINY_INPUT", "");
                if (inputHtml.indexOf("<input") == 0) {
                    // Value attributes are removed so typed text does not matter. For selects,
                    // newlines are removed from both the snippet and the markup before comparing.
                    inputHtml = inputHtml.replaceAll("value=\".*?\"", "");
                }
                String dom = inputHtml;
                if (inputHtml.indexOf("<select") == 0) {
                    inputContains = inputContains.replaceAll("\n", "");
                    dom = inputHtml.replaceAll("\n", "");
                }
                JinyLogger.logDebug("AE " + inputHtml);

                if (!dom.contains(inputContains)) {
                    ss.setEnabled(false);
                    return ss;
                }
                index = index + weight;
                continue;
            }


            String optionalTemp = "";
            if (origId.contains("JINY_DELETE")) {
                optionalTemp = origId.split("JINY_DELETE")[1].split("=")[0];
                origId = origId.replaceAll("JINY_DELETE.*JINY_DELETE", "");
                String hl = html;
                if (!optionalTemp.isEmpty()) {
                    hl = html.replaceAll(optionalTemp + "=\".*?\"", "");
                }

                if (!hl.contains(origId)) {
                    ss.setEnabled(false);
                    return ss;
                }
                index = index + weight;
                continue;
            }


            // A plain snippet must appear in html exactly as written.
            if (!html.contains(origId)) {
                ss.setEnabled(false);
                return ss;
            }

            index = index + weight;
        }


        ss.setEnabled(true);
        ss.setIndex(index);

        return ss;
    }

    /**
     * Removes data-reactid attributes along with any spaces before them; the values may contain
     * letters, digits, underscores and spaces.
     */
    public static String stripReactIds(String html) {
        html = html.replaceAll("[ ]*data-reactid=\"[a-zA-Z0-9_ ]*?\"", "");
        return html;
    }
}
