package com.teldalor.android.detection;

import com.teldalor.android.Jiny;
import com.teldalor.android.data.models.config.Trigger;

import java.util.ArrayList;
import java.util.List;

class TriggerQueue {
    private final List<Trigger> triggers = new ArrayList<>();

    List<Trigger> getTriggers() {
       // Returns the live list, so callers see later additions and truncation.
       return triggers;
    }

    void removeHandledTrigger() {
        for (Trigger trigger: triggers) {

            if (Jiny.getPreferences().isTriggeredLimitReached(trigger.getId().toString())) {
                // The break is required: continuing the for-each after remove would throw
                // ConcurrentModificationException.
                triggers.remove(trigger);
                break;
            }
        }
    }

    void addTrigger(Trigger trigger) {
        // INDEPENDENT_TRIGGER triggers are never queued.
        if ("INDEPENDENT_TRIGGER".equals(trigger.getMode())) return;

        int index = -1;
        for (int i = 0; i < triggers.size(); i++) {
            Trigger stored = triggers.get(i);

            if (stored.getId().equals(trigger.getId())) {
                index = i;
                break;
            }
        }

        // not existing in queue, add a new one
        if (index == -1) {
            triggers.add(trigger);
            return;
        }

        // present in queue as last entry
        if (index == triggers.size() - 1) {
            return; // already present
        }

        // present somewhere else in queue - remove the trailing entries after it
        if (triggers.size() > index+1) {
            // Re-adding an earlier trigger drops every entry after it, so it becomes the last
            // entry again.
            triggers.subList(index + 1, triggers.size()).clear();
        }
    }
}
