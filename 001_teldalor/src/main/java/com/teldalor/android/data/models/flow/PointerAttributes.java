/*
 * Mutable holder that pairs a search label and child index with the WebStage and config Trigger
 * they relate to, plus a flag for whether the element is an input tag. There is no constructor
 * logic, so every field starts at its default (null, 0 or false) until a setter runs. toString
 * lists all five values.
 */
package com.teldalor.android.data.models.flow;

import com.teldalor.android.data.models.config.Trigger;

public class PointerAttributes {
    String searchLabel;
    int child;
    WebStage stage;
    Trigger matchedTrigger;
    boolean inputTag;

    public String getSearchLabel() {
        return searchLabel;
    }

    public int getChild() {
        return child;
    }

    public WebStage getStage() {
        return stage;
    }

    public Trigger getMatchedTrigger() {
        return matchedTrigger;
    }

    public boolean isInputTag() {
        return inputTag;
    }

    public void setSearchLabel(String searchLabel) {
        this.searchLabel = searchLabel;
    }

    public void setChild(int child) {
        this.child = child;
    }

    public void setStage(WebStage stage) {
        this.stage = stage;
    }

    public void setMatchedTrigger(Trigger matchedTrigger) {
        this.matchedTrigger = matchedTrigger;
    }

    public void setInputTag(boolean inputTag) {
        this.inputTag = inputTag;
    }

    @Override
    public String toString() {
        return "PointerAttributes(searchLabel=" + this.getSearchLabel() + ", child=" + this.getChild() + ", stage=" + this.getStage() + ", matchedTrigger=" + this.getMatchedTrigger() + ", isInputTag=" + this.isInputTag() + ")";
    }
}
