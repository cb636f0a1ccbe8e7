/*
 * Ordered triggers the detectors scan each poll. Re-adding a queued trigger cuts every entry after
 * it, and independent triggers are never kept.
 */
package com.teldalor.android.overlay;

import com.teldalor.android.Jiny;
import com.teldalor.android.data.models.config.Trigger;

import java.util.ArrayList;
import java.util.List;

class TriggerQueue {
    private final List<Trigger> triggers;

    TriggerQueue(){
        this.triggers = new ArrayList<>();
    }

    /**
     * Returns the backing list itself, so scans see later changes.
     */
    List<Trigger> getTriggers(){
        return this.triggers;
    }

    /**
     * Removes only the first trigger that has reached its limit and returns at once, so the list
     * is never changed while the loop continues.
     */
    void removeDismissed() {
        for (Trigger t : this.triggers) {
            if (Jiny.getPreferences().isTriggeredLimitReached(t.getId().toString())) {
                this.triggers.remove(t);
                return;
            }
        }
    }

    /**
     * Example: for [A, B, C], adding B leaves [A, B]; adding C changes nothing, and adding D gives
     * [A, B, C, D].
     */
    void addTrigger(Trigger t) {
        if ("INDEPENDENT_TRIGGER".equals(t.getMode())) {
            return;
        }
        int index = -1;
        for (int i=0;i<this.triggers.size();i++){
            if(triggers.get(i).getId().equals(t.getId())){
                index = i;
                break;
            }
        }
        if (index == -1) {
            this.triggers.add(t);
            return;
        }
        if (index == this.triggers.size() - 1) return;
        this.triggers.subList(index + 1,this.triggers.size()).clear();
    }
}
