/*
 * Keeps an ordered list of copies of the flows shown in one session and tracks the latest as
 * current. Each non-null flow is copied before it is added, show also sends an option-selection
 * event against the first flow, and finish marks the current flow shown in preferences and empties
 * the list.
 */
package com.teldalor.android.pointer;

import com.teldalor.android.Jiny;
import com.teldalor.android.events.AnalyticsSender;
import com.teldalor.android.data.models.onboarding.Flow;

import java.util.ArrayList;

public class ModelHistory {
    private ArrayList<Flow> history = new ArrayList<>();
    private Flow current;

    private void push(Flow stage) {
        if (stage == null) {
            return;
        }
        Flow copy = new Flow(stage);
        history.add(copy);
        current = copy;
    }

    void reset(Flow stage) {
        history.clear();
        push(stage);
    }

    void show(Flow stage) {
        push(stage);

        AnalyticsSender.sendOptionSelectionEvent(history.get(0), stage, true, null);
    }

    ArrayList<Flow> getHistory() {
        return history;
    }

    void setHistory(ArrayList<Flow> modelHistory) {
        history = modelHistory;
        int size = history.size();
        if (size == 0) return;
        // An empty list leaves the previous current in place, so clear() does not reset what
        // getCurrent() returns.
        current = modelHistory.get(size - 1);
    }

    void finish() {
        Jiny.getPreferences().markFlowShown(current.getFlowId().toString());
        history.clear();
    }

    boolean hasMultiple() {
        return history != null && history.size() > 1;
    }

    Flow getCurrent() {
        return current;
    }

    public void clear() {
        setHistory(new ArrayList<Flow>());
    }
}
