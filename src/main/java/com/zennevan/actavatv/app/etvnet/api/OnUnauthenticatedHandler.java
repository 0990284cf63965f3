/*
 * Handler interface with a hook for lost authentication and one that receives a new access and
 * refresh token pair.
 */
package com.zennevan.actavatv.app.etvnet.api;

public interface OnUnauthenticatedHandler {

    public void handle();

    public void onNewTokens(String accessToken, String refreshToken);
}
