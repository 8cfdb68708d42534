// Stand-in for Google Maps' GoogleMap. Nothing is drawn; the camera is a target point and a
// degrees-per-pixel scale, and a tap on the map surface is turned into a LatLng by a plain linear
// projection around that target.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    private final SupportMapFragment fragment;
    private View locationButton;

    /** Camera target; starts on Kampala. */
    private LatLng target = new LatLng(0.3136, 32.5811);
    private double degreesPerPixel = 0.0001;

    private boolean myLocationEnabled;
    private OnMapLoadedCallback loadedCallback;
    private OnMapClickListener clickListener;
    private OnMyLocationButtonClickListener locationButtonListener;

    private float downX = Float.NaN;
    private float downY = Float.NaN;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    /** Wires a freshly created fragment view (map surface and my-location button) to this map. */
    void bind(View surface, View button) {
        locationButton = button;
        button.setVisibility(myLocationEnabled ? View.VISIBLE : View.GONE);
        button.setOnClickListener(v -> {
            if (locationButtonListener != null) {
                // The returned boolean is ignored here; in Google Maps, returning false lets the
                // default move to the user's location follow.
                locationButtonListener.onMyLocationButtonClick();
            }
        });
        surface.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    float slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                    boolean tap = Float.isNaN(downX)
                            || (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop);
                    downX = Float.NaN;
                    downY = Float.NaN;
                    if (tap && clickListener != null) {
                        clickListener.onMapClick(project(v, event.getX(), event.getY()));
                    }
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    downX = Float.NaN;
                    downY = Float.NaN;
                    return true;
                default:
                    return true;
            }
        });
    }

    private LatLng project(View surface, float x, float y) {
        double lat = target.latitude - (y - surface.getHeight() / 2.0) * degreesPerPixel;
        double lng = target.longitude + (x - surface.getWidth() / 2.0) * degreesPerPixel;
        return new LatLng(lat, lng);
    }

    /** The callback runs from the main looper, unless replaced or the map's view is gone by then. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        loadedCallback = callback;
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (loadedCallback == callback && fragment.getView() != null) {
                callback.onMapLoaded();
            }
        });
    }

    /** Shows or hides the my-location button; enabling needs a location permission, as for real. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = fragment.getContext();
        if (enabled && context != null
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
        if (locationButton != null) {
            locationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        locationButtonListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    /** Centres the camera on the update's bounds and, when they have a size, scales them to fit. */
    public void animateCamera(CameraUpdate update) {
        // The camera jumps at once, with no animation or duration, unlike Google Maps' animated
        // move.
        LatLngBounds bounds = update.bounds;
        target = bounds.getCenter();
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        int width = update.width - 2 * update.padding;
        int height = update.height - 2 * update.padding;
        if (width > 0 && height > 0 && (latSpan > 0 || lngSpan > 0)) {
            degreesPerPixel = Math.max(latSpan / height, lngSpan / width);
        }
    }
}
