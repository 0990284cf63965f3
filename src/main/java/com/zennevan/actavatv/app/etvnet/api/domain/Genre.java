/*
 * A genre with id, name and count. id and count are boxed, so either can be null when unset, and
 * toString gives only the name.
 */
package com.zennevan.actavatv.app.etvnet.api.domain;

public class Genre {

    public Long id;
    public String name;
    public Integer count;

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

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String toString() {
        return name;
    }
}
