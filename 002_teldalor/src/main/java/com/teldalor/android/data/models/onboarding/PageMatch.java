/*
 * Holds the result of matching a page element: the matched web stage and trigger, a search label,
 * a child index and whether the element is an input, set and read through plain accessors.
 */
package com.teldalor.android.data.models.onboarding;

import com.teldalor.android.data.models.config.Trigger;

public class PageMatch {

    /**
     * Package-private like the other fields, so code in the same package can read and write it
     * without the setters; an unset index stays 0.
     */
    int child;
    WebStage stage;
    String searchLabel;
    Trigger matchedTrigger;
    boolean inputTag;

    public String getSearchLabel(){
        return searchLabel;
    }
    public int getChild(){
        return child;
    }
    public WebStage getStage(){
        return stage;
    }
    public Trigger getMatchedTrigger(){
        return matchedTrigger;
    }
    public boolean isInputTag(){return inputTag;}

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
        // The printed prefix is "PointerAttributes", not the class name, so log searches for this
        // object must use that prefix.
        return "PointerAttributes(searchLabel=" + this.getSearchLabel() + ", child=" + this.getChild() + ", stage=" + this.getStage() + ", matchedTrigger=" + this.getMatchedTrigger() + ", isInputTag=" + this.isInputTag() + ")";
    }
}
