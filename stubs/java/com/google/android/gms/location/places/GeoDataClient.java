// Stand-in for the old Places API's GeoDataClient. The app only creates and keeps one; no place
// data can be had here, so it offers no queries.
package com.google.android.gms.location.places;

public class GeoDataClient {

    GeoDataClient() {
    }
}
