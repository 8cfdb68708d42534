// Stand-in for Google Maps' Marker: a point added to a GoogleMap; nothing is drawn, so remove()
// just hides it and closes its info window.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng position;
    private final String title;
    private boolean visible = true;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position set on the MarkerOptions");
        }
        position = options.getPosition();
        title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        visible = false;
        infoWindowShown = false;
    }

    /** Opens the info window; as in the real map, only a titled, visible marker has one. */
    public void showInfoWindow() {
        infoWindowShown = visible && title != null;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    public boolean isVisible() {
        return visible;
    }
}
