/*
 * An immutable live category: both fields are final and set once, and toString returns the name.
 */
package com.zennevan.actavatv.app.etvnet.api.domain;

public class LiveCategory {

    public final Long id;
    public final String name;

    public LiveCategory(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
