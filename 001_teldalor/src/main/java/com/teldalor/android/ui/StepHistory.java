/*
 * Keeps an ordered history of Flow steps, stored as new Flow objects built from the arguments,
 * with current as the latest. reset starts over with one flow, and pushAndShow appends and sends
 * an option-selection event for the first, main flow. commit records the current flow id and
 * empties the list, and the find methods look up pages by flow name and page id.
 */
package com.teldalor.android.ui;

import com.teldalor.android.SdkConstants;
import com.teldalor.android.analytics.AnalyticsEvents;
import com.teldalor.android.data.FlowConfigManager;
import com.teldalor.android.data.models.flow.Flow;
import com.teldalor.android.data.models.flow.WebPage;
import com.teldalor.android.data.models.nativemodels.Page;

import java.util.ArrayList;

public class StepHistory {
    /**
     * Oldest first, so index 0 is the main flow. commit and clearSteps empty the list but leave
     * current unchanged.
     */
    private ArrayList<Flow> steps = new ArrayList<>();
    private Flow current;

    void reset(Flow currentFlow) {
        steps.clear();
        push(currentFlow);
    }

    private void push(Flow flow) {
        if (flow == null)
            return;

        // Stores a new Flow built from the argument, not the caller's object.
        Flow copyFlow = new Flow(flow);
        steps.add(copyFlow);
        current = copyFlow;
    }


    void pushAndShow(Flow flow) {
        push(flow);
        // Requires at least one step. If the list is empty and flow was null, get(0) throws
        // IndexOutOfBoundsException.
        Flow mainFlow = steps.get(0);
        AnalyticsEvents.sendOptionSelectionEvent2(mainFlow);
    }

    ArrayList<Flow> getSteps() {
        return steps;
    }

    /**
     * Keeps the given list object itself. current becomes its last element, or stays as it was
     * when the list is empty.
     */
    void setSteps(ArrayList<Flow> steps) {
        this.steps = steps;
        int size = steps.size();

        if (size == 0)
            return;

        current = steps.get(size - 1);
    }

    void commit() {
        // Requires current to be non-null, which needs at least one earlier push or a non-empty
        // setSteps.
        FlowConfigManager.getInstance().recordFlow(current.getFlowId().toString());
        steps.clear();
    }

    boolean hasPrevious() {
        return steps != null && steps.size() > 1;
    }

    public void clearSteps() {
        setSteps(new ArrayList<>());
    }

    Flow getCurrent() {
        return current;
    }

    /**
     * Returns null for a null or INVALID_ID stage. Flows are checked in order; the first flow with
     * a matching name but no native pages ends the search with null. A matching flow whose pages
     * lack stageId lets the search continue.
     */
    Page findNativeStep(String opId, Integer stageId) {
        if (stageId == null || SdkConstants.INVALID_ID.equals(stageId))
            return null;

        for (Flow flow : steps) {
            if (flow.getFlowName().equals(opId)) {
                ArrayList<Page> nativePages = flow.getNativePages();
                if (nativePages == null || nativePages.isEmpty()) return null;

                for (Page page : nativePages) {
                    if (page.getPageId().equals(stageId)) return page;
                }
                // Not in this flow; keep looking at the later steps.
            }
        }

        return null;
    }

    /**
     * Follows the same rules as findNativeStep, applied to the flow's web pages.
     */
    WebPage findStep(String opId, Integer stageId) {
        if (stageId == null || SdkConstants.INVALID_ID.equals(stageId))
            return null;

        for (Flow flow : steps) {
            if (flow.getFlowName().equals(opId)) {
                ArrayList<WebPage> webPages = flow.getWebPages();

                if (webPages == null || webPages.isEmpty()) return null;

                for (WebPage page : webPages) {
                    if (page.getPageId().equals(stageId)) return page;
                }
                // Not in this flow; keep looking at the later steps.
            }
        }

        return null;
    }
}
