/*
 * Mutable holder for a page position, page type, child index and WebPage, with a toString that
 * lists all four values.
 */
package com.teldalor.android.data.models.flow;

public class PagePointerAttributes {
    int pagePosition;
    String pageType;
    /**
     * pagePosition and child have no setters here; being package-private, they are either assigned
     * directly by code in this package or stay at 0 and null.
     */
    Integer child;
    WebPage page;

    public int getPagePosition() {
        return pagePosition;
    }

    public String getPageType() {
        return pageType;
    }

    public Integer getChild() {
        return child;
    }

    public WebPage getPage() {
        return page;
    }

    public void setPageType(String pageType) {
        this.pageType = pageType;
    }

    public void setPage(WebPage page) {
        this.page = page;
    }

    @Override
    public String toString() {
        return "PagePointerAttributes(pagePosition=" + this.getPagePosition() + ", pageType=" + this.getPageType() + ", child=" + this.getChild() + ", page=" + this.getPage() + ")";
    }
}
