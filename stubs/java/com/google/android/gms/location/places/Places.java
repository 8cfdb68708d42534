// Stand-in for the old Places API's Places entry point. The two Api constants are real
// play-services Api objects, but their builders make no client (the Places service is not here),
// so a GoogleApiClient built with them fails to connect.
package com.google.android.gms.location.places;

import android.content.Context;

import com.google.android.gms.common.api.Api;

public final class Places {

    public static final Api<Api.ApiOptions.NoOptions> GEO_DATA_API = new Api<>("Places.GEO_DATA_API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
            }, new Api.ClientKey<>());

    public static final Api<Api.ApiOptions.NoOptions> PLACE_DETECTION_API = new Api<>("Places.PLACE_DETECTION_API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
            }, new Api.ClientKey<>());

    private Places() {
    }

    public static GeoDataClient getGeoDataClient(Context context) {
        if (context == null) {
            throw new NullPointerException("context must not be null");
        }
        return new GeoDataClient();
    }
}
