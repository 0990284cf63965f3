/*
 * Guice module for RoboGuice: EtvRestClient is bound with one instance per Android context, and
 * requestQueue supplies a Volley RequestQueue, also created once per context from that context.
 */
package com.zennevan.actavatv.app.etvnet.tv.config;

import android.content.Context;

import com.zennevan.actavatv.app.etvnet.api.EtvRestClient;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;

import roboguice.inject.ContextSingleton;

public class MainModule extends AbstractModule {
    @Override
    protected void configure() {
        bind(EtvRestClient.class).in(ContextSingleton.class);
    }

    @Provides
    @ContextSingleton
    public RequestQueue requestQueue(Context context) {
        return Volley.newRequestQueue(context);
    }
}
