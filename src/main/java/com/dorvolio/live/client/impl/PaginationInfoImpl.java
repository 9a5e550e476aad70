/*
 * Mutable holder for a page count, an item count and an advised page, any of which may be null.
 * equals and hashCode compare all three by value.
 */
package com.dorvolio.live.client.impl;

import com.dorvolio.live.client.PaginationInfo;

public class PaginationInfoImpl implements PaginationInfo {

    private Integer pageCount;
    private Integer itemsCount;
    private Integer advisedPage;

    public PaginationInfoImpl(Integer pageCount, Integer itemsCount, Integer advisedPage) {
        this.pageCount = pageCount;
        this.itemsCount = itemsCount;
        this.advisedPage = advisedPage;
    }

    @Override
    public Integer getPageCount() {
        return pageCount;
    }

    /**
     * The setters change values that equals and hashCode use, so an instance must not be changed
     * while it serves as a key in a hash-based collection.
     */
    public void setPageCount(Integer pageCount) {
        this.pageCount = pageCount;
    }

    @Override
    public Integer getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(Integer itemsCount) {
        this.itemsCount = itemsCount;
    }

    @Override
    public Integer getAdvisedPage() {
        return advisedPage;
    }

    public void setAdvisedPage(Integer advisedPage) {
        this.advisedPage = advisedPage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PaginationInfoImpl that = (PaginationInfoImpl) o;

        // Each field matches when both sides are null or are equal by Integer.equals; a null
        // against a value does not match.
        if (advisedPage != null ? !advisedPage.equals(that.advisedPage) : that.advisedPage != null) return false;
        if (itemsCount != null ? !itemsCount.equals(that.itemsCount) : that.itemsCount != null) return false;
        if (pageCount != null ? !pageCount.equals(that.pageCount) : that.pageCount != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // A null field counts as 0 in the hash. For example, pageCount 2, itemsCount null and
        // advisedPage 1 give (2*31+0)*31+1 = 1923.
        int result = pageCount != null ? pageCount.hashCode() : 0;
        result = 31 * result + (itemsCount != null ? itemsCount.hashCode() : 0);
        result = 31 * result + (advisedPage != null ? advisedPage.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {

        StringBuilder rv = new StringBuilder(this.getClass().getSimpleName());

        rv.append("{");

        rv.append("pageCount=").append(pageCount);
        rv.append(", itemsCount=").append(itemsCount);
        rv.append(", advisedPage=").append(advisedPage);

        rv.append('}');

        return rv.toString();
    }
}
