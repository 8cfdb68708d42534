/*
 * Wraps three Google Maps web-service calls made through Ion: text autocomplete limited by a
 * country filter, place details for a chosen prediction, and reverse geocoding of a coordinate.
 * Each public method builds a query map holding the base URL from config, plus the API key read
 * from the app manifest's meta-data, and fires an asynchronous JSON request. It then hands the
 * parsed outcome to a callback interface supplied by the caller. Autocomplete yields a list of
 * PredictedPlace, while the details and geocode calls yield a PlaceDetails with id, description
 * and LatLng, or call error("Failed"). Nothing is returned directly, so callers must act inside
 * their callbacks.
 */
package eu.obmerex.wesgas.client.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaceApiHelper {

    Context context;
    AutoCompleteSuggestions autoCompleteSuggestions;

    /**
     * Sent as the components filter, so autocomplete only returns predictions inside the country
     * listed here.
     */
    private String restrictedCountries = "country:ug";
    private ApplicationInfo appInfo;
    private SelectedPlaceDetails selectedPlaceDetails;

    public PlaceApiHelper(Context context) {
        this.context = context;
    }

    /**
     * The callback always receives a list: when res is null, as after a failed request where e is
     * set, the list is empty rather than skipped.
     */
    public void autoComplete(String val, AutoCompleteSuggestions suggestions) {
        autoCompleteSuggestions = suggestions;

        final String urlHead = getPlacesUrl() + "/maps/api/place/autocomplete/json?";

        // An anonymous HashMap subclass is filled in its instance initializer; each value is a
        // one-element list because addQueries takes a multimap of query names to values.
        Map<String, List<String>> params = new HashMap<String, List<String>>() {
            {
                put("input", Arrays.asList(val));
                put("key", Arrays.asList(GetGcpApiKey()));
                put("components", Arrays.asList(restrictedCountries));
                put("fields", Arrays.asList("photos,formatted_address,name,rating,opening_hours"));
            }
        };
        Ion.with(context)
                .load(urlHead)
                .addQueries(params)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject res) {
                        ArrayList<PredictedPlace> predictedPlaces = new ArrayList<>();
                        if (res != null) {
                            // Each prediction keeps only its place_id and description; the
                            // description is the text the suggestion list later shows.
                            for (JsonElement element : res.getAsJsonArray("predictions")) {
                                JsonObject prediction = element.getAsJsonObject();
                                predictedPlaces.add(new PredictedPlace(prediction.get("place_id").getAsString(), prediction.get("description").getAsString()));
                            }
                        }
                        suggestions.suggestionsResults(predictedPlaces);
                    }
                });

    }

    /**
     * Resolves a prediction to coordinates: the resulting PlaceDetails reuses the prediction's own
     * id and description and takes only lat and lng from result.geometry.location.
     */
    public void getPlace(PredictedPlace predictedPlace, SelectedPlaceDetails details) {
        selectedPlaceDetails = details;

        final String urlHead = getPlacesUrl() + "/maps/api/place/details/json?";

        Map<String, List<String>> params = new HashMap<String, List<String>>() {
            {
                put("place_id", Arrays.asList(predictedPlace.placeId));
                put("key", Arrays.asList(GetGcpApiKey()));
                put("fields", Arrays.asList("address_component,name,geometry"));
            }
        };
        Ion.with(context)
                .load(urlHead)
                .addQueries(params)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        // The has("result") check sends responses without a result object to
                        // error() instead of into the geometry lookup.
                        if (result != null && result.has("result")) {
                            JsonElement locationItem = result.get("result").getAsJsonObject().get("geometry").getAsJsonObject().get("location");
                            JsonObject locationObject = locationItem.getAsJsonObject();
                            Double lat = locationObject.get("lat").getAsDouble();
                            Double lng = locationObject.get("lng").getAsDouble();
                            LatLng latLng = new LatLng(lat, lng);
                            details.detailsResults(new PlaceDetails(predictedPlace.placeId, predictedPlace.description, latLng));
                        } else {
                            // A null response, or an error status (e.g. NOT_FOUND) that carries no
                            // result, reaches error().
                            details.error("Failed");
                        }

                    }
                });
    }

    /**
     * Reverse geocodes latLng, taking formatted_address and place_id from the first result only,
     * and keeps the caller's own latLng rather than the result's geometry.
     */
    public void getPlaceByLatLong(LatLng latLng, SelectedPlaceDetails details) {
        selectedPlaceDetails = details;

        final String urlHead = getPlacesUrl() + "/maps/api/geocode/json?";

        Map<String, List<String>> params = new HashMap<String, List<String>>() {
            {
                // Formatted as "lat,lng" from the doubles' string forms, e.g. latitude 1.5 and
                // longitude 2.25 give "1.5,2.25".
                put("latlng", Arrays.asList(latLng.latitude + "," + latLng.longitude));
                put("key", Arrays.asList(GetGcpApiKey()));
            }
        };
        Ion.with(context)
                .load(urlHead)
                .addQueries(params)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (result != null) {
                            try {
                                // get(0) throws when the results array is empty, which is how an
                                // empty answer ends up in the catch below.
                                JsonObject firstResult = result.get("results").getAsJsonArray().get(0).getAsJsonObject();
                                String formatted_address = firstResult.getAsJsonObject().get("formatted_address").getAsString();
                                String placeid = firstResult.getAsJsonObject().get("place_id").getAsString();

                                details.detailsResults(new PlaceDetails(placeid, formatted_address, latLng));

                            } catch (Exception exc) {
                                exc.printStackTrace();
                                // No result (e.g. ZERO_RESULTS) or a missing field.
                                details.error("Failed");
                            }
                        } else {
                            details.error("Failed");
                        }

                    }
                });
    }

    /**
     * The web API's address, the "PlacesURL" setting of config.properties; empty if it can't be
     * read, so the request fails.
     */
    private String getPlacesUrl() {
        // Reads the setting on every request rather than caching it.
        try {
            return ConfigUtil.getProperty("PlacesURL", context);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Looks up the key under the Maps SDK's manifest meta-data name on each call, storing the
     * ApplicationInfo in appInfo; a failed package lookup yields "", which is still sent as the
     * key.
     */
    private String GetGcpApiKey() {
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.metaData.getString("com.google.android.geo.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public interface AutoCompleteSuggestions {
        void suggestionsResults(ArrayList<PredictedPlace> predictedPlaces);
    }

    public interface SelectedPlaceDetails {
        void detailsResults(PlaceDetails predictedPlace);

        void error(String error);
    }

    /**
     * A non-static inner class, so each instance holds a reference to the PlaceApiHelper that
     * created it.
     */
    public class PredictedPlace {
        public String placeId, description;

        public PredictedPlace(String placeId, String description) {
            this.placeId = placeId;
            this.description = description;
        }

    }

    /**
     * distance and transportCost stay null until their setters are called; every constructor call
     * in this helper leaves them unset.
     */
    public class PlaceDetails {
        public String placeId, description = "";
        public LatLng latLng;
        public Double distance, transportCost;

        public PlaceDetails(String placeId, String description, LatLng latLng) {
            this.placeId = placeId;
            this.description = description;
            this.latLng = latLng;
        }

        public void setDistance(Double distance) {
            this.distance = distance;
        }

        public void setTransportCost(Double transportCost) {
            this.transportCost = transportCost;
        }
    }

}
