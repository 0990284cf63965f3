/*
 * A bookmark folder as the API returns it: id, title and how many items it holds. toString gives
 * the title alone, which is what a view showing the object as text displays.
 */
package com.zennevan.actavatv.app.etvnet.api.domain;

public class BookmarkFolder {

    public Long id;
    public String title;
    public int itemsCount;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(int itemsCount) {
        this.itemsCount = itemsCount;
    }

    public String toString() {
        return title;
    }
}
