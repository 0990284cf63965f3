/*
 * A channel's id and name. toString returns the name alone, so a text view of the object shows
 * just that.
 */
package com.zennevan.actavatv.app.etvnet.api.domain;

public class Channel {

    public Long id;
    public String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
