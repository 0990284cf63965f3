/*
 * A count and a total as two plain ints. Only total has a getter, so count is read as the public
 * field.
 */
package com.zennevan.actavatv.app.etvnet.api.domain;

public class Mark {

    public int count;
    public int total;

    public void setCount(int count) {
        this.count = count;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
