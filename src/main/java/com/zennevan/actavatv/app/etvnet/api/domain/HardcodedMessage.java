/*
 * Value holder pairing a numeric id with message text; both fields are public and mutable.
 */
package com.zennevan.actavatv.app.etvnet.api.domain;

public class HardcodedMessage {

    public long id;
    public String message;

    public HardcodedMessage(long id, String message) {
        this.id = id;
        this.message = message;
    }
}
