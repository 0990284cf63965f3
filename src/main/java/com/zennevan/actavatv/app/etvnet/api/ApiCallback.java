/*
 * Generic callback with no-op hooks; subclasses override only the events they need.
 */
package com.zennevan.actavatv.app.etvnet.api;

public class ApiCallback<T> {

    public void onSuccess(T data) {
    }

    public void onFailure(Throwable e) {
    }

    public void onBeforeExecute() {
    }
}
