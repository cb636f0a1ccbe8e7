/*
 * Mutable holder describing where a pointer sits: a page position, a page type, an optional child
 * index and the WebPage itself. It has no constructor, so `pagePosition` starts at 0 and the other
 * fields at null. Only `pageType` and `page` have setters.
 */
package com.teldalor.android.data.models.onboarding;

public class PagePointerAttributes {
    int pagePosition;
    String pageType;
    Integer child;
    WebPage page;

    public int getPagePosition() {
        return this.pagePosition;
    }

    public String getPageType() {
        return this.pageType;
    }

    public Integer getChild() {
        return this.child;
    }

    public WebPage getPage() {
        return this.page;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public void setPage(WebPage page) {
        this.page = page;
    }

    @Override
    public String toString() {
        return "PagePointerAttributes(pagePosition="
                + this.getPagePosition()
                + ", pageType="
                + this.getPageType()
                + ", child="
                + this.getChild()
                + ", page="
                + this.getPage()
                + ")";
    }
}
