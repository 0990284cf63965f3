/*
 * Declares a listener interface that has no methods to implement.
 */
package com.zennevan.actavatv.app.etvnet.api.volley;

public interface ErrorListener
{
}
