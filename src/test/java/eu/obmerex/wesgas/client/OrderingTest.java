/*
 * Tests ordering from the Gas screen: paying now or on delivery, paying for a cart, the validation
 * order of the payments dialog, and LocationPickActivity with its search suggestions.
 * openGasWithItem seeds the session preferences and the Firestore documents for one item, then
 * waits for the item's buttons. pickPlaceAtFirstFix, clickPickerOk and the payment openers walk
 * the dialogs in the order the app shows them. Results are read from BackendServer.orders, from
 * preferences and from the latest MaterialDialog. The ThreadedFilter shadow makes suggestion
 * filtering asynchronous, so searches are awaited with waitFor.
 */
package eu.obmerex.wesgas.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewRootImpl;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.obmerex.wesgas.client.utils.PlaceApiHelper;
import eu.obmerex.wesgas.client.utils.PlacesAutoSuggestAdapter;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

/** Filters run on their own thread as on a device (Robolectric's ShadowFilter runs them on the caller's). */
@Config(shadows = OrderingTest.ThreadedFilter.class)
public class OrderingTest extends AppTestBase {

    /**
     * Shadows Filter.filter(CharSequence, FilterListener) and hands the call to the framework's
     * own implementation. That code filters on a worker thread and reports to the listener through
     * the looper.
     */
    @Implements(Filter.class)
    public static class ThreadedFilter {
        @RealObject Filter filter;

        @Implementation
        protected void filter(CharSequence constraint, Filter.FilterListener listener) {
            // The @Direct reflector method calls the real filter body and bypasses this shadow, so
            // the call does not recurse back into it.
            reflector(FilterReflector.class, filter).filter(constraint, listener);
        }
    }

    @ForType(Filter.class)
    interface FilterReflector {
        @Direct
        void filter(CharSequence constraint, Filter.FilterListener listener);
    }

    @Test
    public void payNowOfADiscountedItemReachesPayGasAndShowsSuccess() {
        // The item costs 35000 with discountPrice 5000. The order line is later expected to carry
        // 30000.
        Gas gas = openGasWithItem("accessories", "Accessories", "Burner", 35000, 5000);
        gas.findViewById(R.id.pay_now).performClick();
        settle();
        // Pay now first shows the delivery-option dialog fragment. Choosing pay-now there leads to
        // the network list.
        dialogOf(gas, "selectDeliveryOptionFragment").findViewById(R.id.view_pay_now).performClick();
        settle();

        RecyclerView networks = dialogOf(gas, "selectNetworkFragment").findViewById(R.id.network_list);
        // Exactly two networks are listed, Airtel before MTN, and MTN's row has an icon.
        assertEquals(2, networks.getChildCount());
        assertEquals("Airtel", ((TextView) networks.getChildAt(0).findViewById(R.id.txt1)).getText().toString());
        assertEquals("MTN", ((TextView) networks.getChildAt(1).findViewById(R.id.txt1)).getText().toString());
        assertNotNull(((ImageView) networks.getChildAt(1).findViewById(R.id.imageview1)).getDrawable());
        // Choosing a network card opens the dialog tagged paymentsFragment.
        networks.getChildAt(0).findViewById(R.id.card).performClick();
        settle();

        Dialog payments = dialogOf(gas, "paymentsFragment");
        ((Spinner) payments.findViewById(R.id.select_phone_number)).setSelection(1);
        ((EditText) payments.findViewById(R.id.customer_email_et)).setText("amina@example.com");
        // The returned place name, not the raw coordinates, is what the destination field shows.
        pickPlaceAtFirstFix(gas, payments, 0.3226, 32.5797);
        assertEquals("Nakasero, Kampala, Uganda", ((TextView) payments.findViewById(R.id.destination_tv)).getText().toString());

        // The time button opens a date picker, then a time picker. Both are confirmed with their
        // own OK buttons.
        payments.findViewById(R.id.time_btn).performClick();
        settle();
        clickPickerOk(gas, "datepickerdialog");
        clickPickerOk(gas, "timepickerdialog");
        String day = ((TextView) payments.findViewById(R.id.day_tv)).getText().toString();
        String time = ((TextView) payments.findViewById(R.id.time_tv)).getText().toString();
        // Confirming the date picker unchanged keeps today, formatted as yyyy-MM-dd. The time is
        // only read so it can be compared with the order.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), day);

        payments.findViewById(R.id.pay_btn).performClick();
        // Polls until the latest MaterialDialog has the title "Success". Other kinds of dialog
        // make latestAlert return null.
        waitFor("the success dialog", () -> "Success".equals(latestAlert(true)));

        JsonObject order = backend.orders.get(0);
        // The selected number "+256712345678" is sent without its plus.
        assertEquals("256712345678", order.get("customerPhone").getAsString());
        assertEquals(false, order.get("isCashOnDelivery").getAsBoolean());
        assertEquals("amina@example.com", order.get("customerEmail").getAsString());
        JsonObject line = order.getAsJsonArray("orders").get(0).getAsJsonObject();
        assertEquals("Burner", line.get("name").getAsString());
        assertEquals("Accessories", line.get("orderType").getAsString());
        // 35000 with discountPrice 5000 is sent as 30000.
        assertEquals(30000, line.get("price").getAsLong());
        JsonObject place = order.getAsJsonObject("deliveryLocation");
        assertEquals("Nakasero, Kampala, Uganda", place.get("locationName").getAsString());
        assertEquals(0.3226, place.get("latitude").getAsDouble(), 1e-9);
        assertEquals(day, order.get("deliveryDate").getAsString());
        assertEquals(time, order.get("deliveryTime").getAsString());
        // The email typed in the dialog is also kept in the "userDetails" preferences.
        assertEquals("amina@example.com", gas.getSharedPreferences("userDetails", 0).getString("email", null));
    }

    @Test
    public void paymentStopsWithoutPhonePlaceOrRegulatorSizeOrOnServerErrorThenPaysOnDelivery() {
        Gas gas = openGasWithItem("refill", "Gas Refill", "6kg Refill", 50000, 0);
        // No phone number, place or regulator size is chosen yet, so each pay tap below stops at
        // the first missing value in turn.
        Dialog payments = openPaymentsOnDelivery(gas);
        View pay = payments.findViewById(R.id.pay_btn);
        pay.performClick();
        assertEquals("Select phone number", ShadowToast.getTextOfLatestToast());

        ((Spinner) payments.findViewById(R.id.select_phone_number)).setSelection(1);
        payments.findViewById(R.id.location_btn).performClick();
        Intent started = shadowOf(gas).getNextStartedActivity();
        LocationPickActivity cancelled = Robolectric.buildActivity(LocationPickActivity.class, started).setup().get();
        cancelled.findViewById(R.id.cancelBTN).performClick();
        // Hands the cancelled picker's result back to Gas, which leaves the dialog with no place.
        shadowOf(gas).receiveResult(started, shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());
        settle();
        pay.performClick();
        assertEquals("Failed to get location", ShadowToast.getTextOfLatestToast());

        pickPlaceAtFirstFix(gas, payments, 0.0512, 32.4637);
        pay.performClick();
        assertEquals("Select Regulator Size", ShadowToast.getTextOfLatestToast());

        ((Spinner) payments.findViewById(R.id.regulator_size_spinner)).setSelection(1);
        settle();
        // An unknown token makes BackendServer refuse the order. Its message appears in the error
        // dialog and no order is recorded.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "expired").commit();
        pay.performClick();
        waitFor("the error dialog", () -> "Error".equals(latestAlert(true)));
        assertEquals("Invalid or expired token", latestAlert(false));
        assertTrue(backend.orders.isEmpty());

        // paying again: the view model still holds the picked place
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", backend.issueToken("amina")).commit();
        // A new payments dialog is opened, but no place is picked again: the order below still
        // carries "Entebbe, Uganda" from the earlier pick.
        payments = openPaymentsOnDelivery(gas);
        ((Spinner) payments.findViewById(R.id.select_phone_number)).setSelection(1);
        ((Spinner) payments.findViewById(R.id.regulator_size_spinner)).setSelection(1);
        settle();
        payments.findViewById(R.id.pay_btn).performClick();
        waitFor("the order", () -> !backend.orders.isEmpty());
        JsonObject order = backend.orders.get(0);
        // Choosing pay on delivery sets isCashOnDelivery to true.
        assertEquals(true, order.get("isCashOnDelivery").getAsBoolean());
        assertEquals("20", order.get("regulatorSize").getAsString());
        assertEquals("Entebbe, Uganda", order.getAsJsonObject("deliveryLocation").get("locationName").getAsString());
        assertEquals(50000, order.getAsJsonArray("orders").get(0).getAsJsonObject().get("price").getAsLong());
        // With no date or time picked, deliveryDate is sent empty and deliveryTime as "0:0".
        assertEquals("", order.get("deliveryDate").getAsString());
        assertEquals("0:0", order.get("deliveryTime").getAsString());
    }

    @Test
    public void paymentsWithoutStoredNumbersOffersThePlaceholderAndAClosedOneHearsNoMoreNumbers() {
        Gas gas = openGasWithItem("accessories", "Accessories", "Burner", 35000, 0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("phoneNumbers").commit();
        Spinner numbers = openPaymentsOnDelivery(gas).findViewById(R.id.select_phone_number);
        // Without stored numbers the spinner holds only its placeholder.
        assertEquals(1, numbers.getAdapter().getCount());

        ((DialogFragment) gas.getSupportFragmentManager().findFragmentByTag("paymentsFragment")).dismiss();
        settle();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("phoneNumbers", Collections.singleton("+256712345678")).commit();
        // A number is stored and announced after the dialog was dismissed. The old spinner still
        // holds one entry, so the closed dialog no longer takes numbers from that broadcast.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("PhoneNumberAdded"));
        settle();
        assertEquals(1, numbers.getAdapter().getCount());
    }

    @Test
    public void aRefusedCartPaymentKeepsTheCartAndAPaidOneEmptiesIt() {
        Gas gas = openGasWithItem("accessories", "Accessories", "Burner", 35000, 0);
        // Adds the item to the cart. count_button then leads to the pay_cart button used by
        // payCartOnDelivery.
        gas.findViewById(R.id.add_to_cart).performClick();
        gas.findViewById(R.id.count_button).performClick();
        settle();
        Dialog payments = payCartOnDelivery(gas);
        ((Spinner) payments.findViewById(R.id.select_phone_number)).setSelection(1);
        pickPlaceAtFirstFix(gas, payments, 0.3226, 32.5797);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", "expired").commit();
        payments.findViewById(R.id.pay_btn).performClick();
        waitFor("the error dialog", () -> "Error".equals(latestAlert(true)));
        // The refused payment leaves the cart count in the "wesgas" preferences at 1.
        assertEquals(1, gas.getSharedPreferences("wesgas", 0).getInt("count", 0));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("token", backend.issueToken("amina")).commit();
        payments = payCartOnDelivery(gas);
        ((Spinner) payments.findViewById(R.id.select_phone_number)).setSelection(1);
        settle();
        payments.findViewById(R.id.pay_btn).performClick();
        waitFor("the success dialog", () -> "Success".equals(latestAlert(true)));
        // Only a paid order resets the count to 0.
        assertEquals(0, gas.getSharedPreferences("wesgas", 0).getInt("count", 0));
    }

    @Test
    public void pickerFindsPlacesBySearchTapAndMyLocationAndSelectReturnsTheLast() {
        LocationPickActivity pick = openPicker();
        TextView placeName = pick.findViewById(R.id.locationNameTV);
        // The first fix fills the place name before any search or tap.
        simulateFix(0.4244, 33.2042);
        waitFor("the first fix's place", () -> "Jinja, Uganda".equals(placeName.getText().toString()));

        assertEquals(Collections.singletonList("Kololo, Kampala, Uganda"), search(pick, "Kol"));
        waitFor("the searched place", () -> "Kololo, Kampala, Uganda".equals(placeName.getText().toString()));

        // 0.0094 degrees south and 0.0143 west of Kololo, at the map's 0.0001 degrees per pixel
        View surface = pick.findViewById(1);
        float x = surface.getWidth() / 2f - 143, y = surface.getHeight() / 2f + 94;
        // A DOWN then an UP 10 ms later make a tap at that spot. -143 px horizontally and +94 px
        // vertically from the centre, at 0.0001 degrees per pixel, land on Nakasero.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        waitFor("the tapped place", () -> "Nakasero, Kampala, Uganda".equals(placeName.getText().toString()));

        // Clicking the view with id 2 brings the place back to the fix's location, Jinja.
        pick.findViewById(2).performClick();
        waitFor("my location's place", () -> "Jinja, Uganda".equals(placeName.getText().toString()));

        assertEquals(Collections.singletonList("Ntinda, Kampala, Uganda"), search(pick, "Nti"));
        waitFor("the searched place", () -> "Ntinda, Kampala, Uganda".equals(placeName.getText().toString()));
        // Select returns the last place found, here the second search, not the fix or the tap.
        pick.findViewById(R.id.selectLocationBTN).performClick();

        // Result code 22 and a JSON "placeDetails" extra carrying description and latLng are what
        // Gas reads back in pickPlaceAtFirstFix.
        assertEquals(22, shadowOf(pick).getResultCode());
        JsonObject place = JsonParser.parseString(shadowOf(pick).getResultIntent().getStringExtra("placeDetails")).getAsJsonObject();
        assertEquals("Ntinda, Kampala, Uganda", place.get("description").getAsString());
        assertEquals(0.3540, place.getAsJsonObject("latLng").get("latitude").getAsDouble(), 1e-9);
    }

    @Test
    public void pickerReturnsASearchedPlaceWithoutAnyFixAndItsMarkerIconHoldsTheWholePin() {
        LocationPickActivity pick = openPicker();
        // No fix is simulated here, so the select button becomes visible from the searched place
        // alone.
        search(pick, "Kol");
        View select = pick.findViewById(R.id.selectLocationBTN);
        waitFor("the select button", () -> select.getVisibility() == View.VISIBLE);
        select.performClick();
        String place = shadowOf(pick).getResultIntent().getStringExtra("placeDetails");
        assertEquals("Kololo, Kampala, Uganda", JsonParser.parseString(place).getAsJsonObject().get("description").getAsString());

        // the marker icon's bitmap is as large as the pin drawn into it at twice its size
        Object icon = ReflectionHelpers.callInstanceMethod(pick, "bitmapDescriptorFromVector", ClassParameter.from(Context.class, pick),
                ClassParameter.from(int.class, R.drawable.ic_location), ClassParameter.from(int.class, 2));
        Bitmap pin = ReflectionHelpers.getField(icon, "bitmap");
        // The bitmap must be twice the pin's intrinsic width and height, so the scaled pin is not
        // cropped.
        assertEquals(2 * pick.getDrawable(R.drawable.ic_location).getIntrinsicWidth(), pin.getWidth());
        assertEquals(2 * pick.getDrawable(R.drawable.ic_location).getIntrinsicHeight(), pin.getHeight());
    }

    @Test
    public void suggestionsOfASixthCharacterAreAwaitedAndADetailsFailureIsReported() {
        PlacesAutoSuggestAdapter adapter =
                new PlacesAutoSuggestAdapter(app, R.layout.support_simple_spinner_dropdown_item);
        // Each slot stays -1 until its filter run reports. The first slot shows the "Kol" run has
        // finished before the "Kololo" run starts.
        int[] counts = {-1, -1};
        adapter.getFilter().filter("Kol", count -> counts[0] = count);
        waitFor("the suggestions for Kol", () -> counts[0] >= 0);
        adapter.getFilter().filter("Kololo", count -> counts[1] = count);
        waitFor("the suggestions for Kololo", () -> counts[1] >= 0);
        // The six-character query "Kololo" yields a single suggestion.
        assertEquals(1, counts[1]);

        PlaceApiHelper places = new PlaceApiHelper(app);
        String[] failure = {null};
        // The "ug-closed" place id makes getPlace report through error. The test only waits for
        // that callback, and detailsResults is left empty.
        places.getPlace(places.new PredictedPlace("ug-closed", "Closed place"), new PlaceApiHelper.SelectedPlaceDetails() {
            @Override
            public void detailsResults(PlaceApiHelper.PlaceDetails details) {
            }

            @Override
            public void error(String error) {
                failure[0] = error;
            }
        });
        waitFor("the details failure", () -> failure[0] != null);
    }

    // ---- helpers ----

    /** LocationPickActivity shown: visible and with the window focus, which the dropdown needs. */
    private LocationPickActivity openPicker() {
        // Permission is granted before the activity is built, so the picker can ask for location
        // updates as it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationPickActivity pick = Robolectric.buildActivity(LocationPickActivity.class).setup().get();
        ViewRootImpl window = pick.getWindow().getDecorView().getViewRootImpl();
        // handleAppVisibility is private in ViewRootImpl, so it is called by reflection to mark
        // the window visible.
        ReflectionHelpers.callInstanceMethod(window, "handleAppVisibility", ClassParameter.from(boolean.class, true));
        ((ShadowViewRootImpl) Shadow.extract(window)).callWindowFocusChanged(true);
        settle();
        return pick;
    }

    /** Types a name into the search box, returns the listed suggestions and picks the first. */
    private List<String> search(LocationPickActivity pick, String name) {
        AutoCompleteTextView box = pick.findViewById(R.id.et_search);
        // AutoCompleteTextView shows its dropdown after filtering only when the box has focus, so
        // focus comes before the text.
        box.requestFocus();
        box.setText(name);
        // Waiting for the popup also means the threaded filter has returned its results.
        waitFor("the suggestions", box::isPopupShowing);
        List<String> listed = new ArrayList<>();
        for (int i = 0; i < box.getAdapter().getCount(); i++) {
            listed.add(box.getAdapter().getItem(i).toString());
        }
        // Selecting row 0 and then completing is what makes the picker load the first suggestion
        // as its place.
        box.setListSelection(0);
        box.performCompletion();
        return listed;
    }

    private void simulateFix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Each fix is stamped with the current wall-clock time.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
    }

    private Gas openGasWithItem(String tabId, String tabName, String item, long price, long discount) {
        backend.addUser("amina", "secret1", "+256712345678");
        // Writes the same session keys that a successful sign-in stores, so Gas starts as signed
        // in.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("token", backend.issueToken("amina"))
                .putString("username", "amina")
                .putStringSet("phoneNumbers", Collections.singleton("+256712345678"))
                .commit();
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        firestore.document("pearlEnergy/pearlEnergyDetails").set(Collections.singletonMap("authKey", "key"));
        Map<String, Object> tab = new HashMap<>();
        tab.put("id", tabId);
        tab.put("name", tabName);
        // The tab document's id must match the path segment used for the item document below.
        firestore.document("wesgas/details/tabs/" + tabId).set(tab);
        Map<String, Object> doc = new HashMap<>();
        doc.put("name", item);
        doc.put("currency", "UGX");
        doc.put("price", price);
        doc.put("discountPrice", discount);
        doc.put("position", 1L);
        doc.put("active", true);
        // The item is active with position 1, so it is the single item Gas lists on that tab.
        firestore.document("wesgas/details/data/" + tabId + "/items/item1").set(doc);
        Gas gas = Robolectric.buildActivity(Gas.class).setup().get();
        // Settling inside the condition keeps the main looper running while the Firestore data
        // arrives. The pay_now button exists only once the item is shown.
        waitFor("the item", () -> {
            settle();
            return gas.findViewById(R.id.pay_now) != null;
        });
        return gas;
    }

    private Dialog openPaymentsOnDelivery(Gas gas) {
        gas.findViewById(R.id.pay_now).performClick();
        settle();
        dialogOf(gas, "selectDeliveryOptionFragment").findViewById(R.id.view_pay_on_delivery).performClick();
        settle();
        return dialogOf(gas, "paymentsFragment");
    }

    /**
     * Same steps as openPaymentsOnDelivery, but it starts from the cart's pay button.
     */
    private Dialog payCartOnDelivery(Gas gas) {
        gas.findViewById(R.id.pay_cart).performClick();
        settle();
        dialogOf(gas, "selectDeliveryOptionFragment").findViewById(R.id.view_pay_on_delivery).performClick();
        settle();
        return dialogOf(gas, "paymentsFragment");
    }

    /** Opens LocationPickActivity from the payment dialog, feeds a GPS fix and hands its result back. */
    private void pickPlaceAtFirstFix(Gas gas, Dialog payments, double lat, double lng) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        payments.findViewById(R.id.location_btn).performClick();
        Intent started = shadowOf(gas).getNextStartedActivity();
        assertEquals(LocationPickActivity.class.getName(), started.getComponent().getClassName());
        LocationPickActivity pick = Robolectric.buildActivity(LocationPickActivity.class, started).setup().get();
        settle();
        simulateFix(lat, lng);
        View select = pick.findViewById(R.id.selectLocationBTN);
        waitFor("the address of the fix", () -> select.getVisibility() == View.VISIBLE);
        select.performClick();
        // After select the picker must be finishing, meaning it has set its result and closed.
        assertTrue(pick.isFinishing());
        // Delivers the picker's result to Gas, which passes the place on to the open payments
        // dialog.
        shadowOf(gas).receiveResult(started, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        settle();
    }

    private void clickPickerOk(Gas gas, String tag) {
        // The date and time pickers are platform fragments, so they are found through
        // getFragmentManager, not the support manager used by dialogOf.
        android.app.DialogFragment picker = (android.app.DialogFragment) gas.getFragmentManager().findFragmentByTag(tag);
        picker.getDialog().findViewById(R.id.mdtp_ok).performClick();
        settle();
    }

    /** Title or message of the last AlertsDialog shown. */
    private static String latestAlert(boolean title) {
        // Returns null while another kind of dialog, such as a wait dialog, is the latest, so
        // callers polling for a title keep waiting.
        if (!(ShadowDialog.getLatestDialog() instanceof MaterialDialog)) {
            return null;
        }
        MaterialDialog alert = (MaterialDialog) ShadowDialog.getLatestDialog();
        return (title ? alert.getTitleView() : alert.getContentView()).getText().toString();
    }

    private Dialog dialogOf(Gas gas, String tag) {
        // Looks up a support DialogFragment by tag and returns its Dialog. It throws if no
        // fragment has that tag.
        return ((DialogFragment) gas.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    private void settle() {
        // Advances the main looper by 50 ms, so short delayed posts from the dialogs also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
