/*
 * Listener interface with paired hooks for becoming busy and returning to idle.
 */
package com.zennevan.actavatv.app.etvnet.api;

public interface BusyListener {

    public void onBusy();

    public void onIdle();
}
