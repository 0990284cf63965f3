/*
 * One page of a paged API answer: the items, where they sit in the whole (count, page, start, end,
 * perPage, pages), and whether further or earlier pages exist. Not every field has a getter, so
 * some are read as the public fields. setItems stores the list it is given, and getItems returns
 * that same list.
 */
package com.zennevan.actavatv.app.etvnet.api.domain;

import java.util.List;

public class ItemPage<T> {

    public long count;
    public int page;
    public int start;
    public int end;
    public int perPage;
    public int pages;
    public boolean next;
    public boolean prev;
    public List<T> items;

    public void setCount(long count) {
        this.count = count;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public void setEnd(int end) {
        this.end = end;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    /**
     * hasNext and hasPrev return the stored flags; nothing here derives them from page and pages,
     * so they hold whatever the setters were given.
     */
    public boolean hasNext() {
        return next;
    }

    public void setNext(boolean next) {
        this.next = next;
    }

    public boolean hasPrev() {
        return prev;
    }

    public void setPrev(boolean prev) {
        this.prev = prev;
    }

    public List<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items;
    }
}
