// Stand-in for Google Maps' Marker: a point added to a GoogleMap; nothing is drawn.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;

    public Marker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position set on the MarkerOptions");
        }
        position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void remove() {
    }

    public void showInfoWindow() {
    }
}
