// Stand-in for the old Places API's PlacePicker: reads the picked place from a result intent's
// extras "address" (CharSequence) and "latitude"/"longitude" (double).
package com.google.android.gms.location.places.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    private PlacePicker() {
    }

    /** The place in the intent's extras, or null when it carries neither address nor position. */
    public static Place getPlace(Context context, Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return null;
        }
        CharSequence address = extras.getCharSequence("address");
        LatLng latLng = extras.containsKey("latitude") && extras.containsKey("longitude")
                ? new LatLng(extras.getDouble("latitude"), extras.getDouble("longitude")) : null;
        if (address == null && latLng == null) {
            return null;
        }
        return new Place() {
            @Override
            public CharSequence getAddress() {
                return address;
            }

            @Override
            public LatLng getLatLng() {
                return latLng;
            }
        };
    }
}
