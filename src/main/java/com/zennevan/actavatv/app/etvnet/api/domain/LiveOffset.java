/*
 * An immutable pair of an integer offset and the name toString shows for it; both fields are
 * final.
 */
package com.zennevan.actavatv.app.etvnet.api.domain;

public class LiveOffset {

    public final int offset;
    public final String name;

    public LiveOffset(int offset, String name) {
        this.offset = offset;
        this.name = name;
    }

    public int getOffset() {
        return offset;
    }

    public String toString() {
        return name;
    }
}
