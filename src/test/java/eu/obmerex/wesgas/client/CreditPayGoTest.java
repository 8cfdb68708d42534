/*
 * Drives customer registration for credit pay-go through its real screens: the form reached from
 * the Gas drawer, the map screen SelectLocationRegister, phone verification and Contracts. The
 * full run checks what BackendServer stores as the customer. Shorter tests check field validation,
 * a birth date surviving recreation of the form, and the size of the marker bitmap. The happy path
 * needs its steps in order, because each screen is built from the intent the previous one started.
 */
package eu.obmerex.wesgas.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class CreditPayGoTest extends AppTestBase {

    @Test
    public void registrationStoresTheCustomerAndOpensContracts() {
        // Seeds a signed-in user and opens the form from the drawer rather than building it
        // directly, so the drawer route is covered too.
        CreditPayGoRegisterClient form = openFormFromTheDrawer();
        fill(form, R.id.input_layout_first_name, "Grace");
        fill(form, R.id.input_layout_last_name, "Nakato");
        fill(form, R.id.input_layout_phone_number, "+256772123456");
        fill(form, R.id.input_layout_address, "Plot 4 Jinja Road");
        fill(form, R.id.input_layout_email, "grace@example.com");
        fill(form, R.id.input_layout_city, "Kampala");
        fill(form, R.id.input_layout_district, "Mukono");
        fill(form, R.id.input_layout_county, "Nakifuma");
        // Focusing the birthday field is what opens the DatePickerDialog that the next line reads
        // as the latest dialog.
        form.findViewById(R.id.birthday).requestFocus();
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 with day 5 is 5 March 1990. It is shown as
        // "05/03/1990" and later stored as "1990-03-05".
        birthday.updateDate(1990, 2, 5);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the positive button's callback write the date into the field before it is read.
        settle();
        assertEquals("05/03/1990", ((TextView) form.findViewById(R.id.birthday)).getText().toString());
        form.findViewById(R.id.female).performClick();

        // Tapping location runs the form's validation. Only when every field passes does it start
        // SelectLocationRegister.
        form.findViewById(R.id.location).performClick();
        Intent map = shadowOf(form).getNextStartedActivity();
        assertEquals(SelectLocationRegister.class.getName(), map.getComponent().getClassName());

        // Permission is granted before the map screen is built, so it can ask for updates when it
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SelectLocationRegister place = Robolectric.buildActivity(SelectLocationRegister.class, map).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(0.3533);
        fix.setLongitude(32.7553);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        View select = place.findViewById(R.id.selectLocationBTN);
        // Settling inside the condition keeps the main looper running while the address lookup
        // finishes. The select button appears once that address is shown.
        waitFor("the fix's address", () -> {
            settle();
            return select.getVisibility() == View.VISIBLE;
        });
        assertEquals("Mukono, Uganda", ((TextView) place.findViewById(R.id.locationNameTV)).getText().toString());
        // A tap east of the fix moves the customer's place there.
        View surface = place.findViewById(1);
        // Only an ACTION_UP is dispatched, 100 px right of the centre at the centre's height. So
        // the stored longitude ends above 32.7553 while the latitude stays at 0.3533, as the
        // customer asserts below check.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, surface.getWidth() / 2f + 100, surface.getHeight() / 2f, 0));
        settle();
        // Selecting the place starts VerifyPhoneNumber, tagged with the "credit-pay-go" reason.
        select.performClick();
        Intent verify = shadowOf(place).getNextStartedActivity();
        assertEquals("credit-pay-go", verify.getStringExtra("otp_reason"));

        VerifyPhoneNumber verifier = Robolectric.buildActivity(VerifyPhoneNumber.class, verify).setup().get();
        // Building the verifier sends the code. The test then polls the log until a code appears
        // under the FirebaseAuthStub tag.
        waitFor("the SMS code", () -> smsCode() != null);
        fill(verifier, R.id.input_layout_verify_phone, smsCode());
        verifier.findViewById(R.id.verify_phone_button).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below can
        // still take it.
        waitFor("Contracts to open", () -> shadowOf(verifier).peekNextStartedActivity() != null);

        // The customer is keyed and stored by the number without its leading plus: "+256772123456"
        // becomes "256772123456".
        JsonObject customer = backend.customers.get("256772123456");
        assertEquals("Grace", customer.get("fname").getAsString());
        assertEquals("Nakato", customer.get("lname").getAsString());
        assertEquals("Female", customer.get("gender").getAsString());
        assertEquals("256772123456", customer.get("phoneNumber").getAsString());
        assertEquals("1990-03-05", customer.get("birthday").getAsString());
        assertEquals("grace@example.com", customer.get("email").getAsString());
        assertEquals("Plot 4 Jinja Road", customer.get("address").getAsString());
        assertEquals("Kampala", customer.get("city").getAsString());
        assertEquals("Mukono", customer.get("district").getAsString());
        assertEquals("Nakifuma", customer.get("county").getAsString());
        assertEquals(0.3533, customer.get("latitude").getAsDouble(), 1e-9);
        assertTrue(customer.get("longitude").getAsDouble() > 32.7553);

        Intent next = shadowOf(verifier).getNextStartedActivity();
        assertEquals(Contracts.class.getName(), next.getComponent().getClassName());
        Contracts contracts = Robolectric.buildActivity(Contracts.class, next).setup().get();
        String shown = ((TextView) contracts.findViewById(R.id.contract_customer)).getText().toString();
        // Contracts shows the number as typed, with its plus, unlike the stored record.
        assertEquals("Customer: Grace Nakato\nPhone number: +256772123456", shown);
    }

    @Test
    public void missingFirstNameAndBadNumbersStopWithTheirFieldError() {
        // Built directly with no backend user, because each check here stops at validation before
        // any request.
        CreditPayGoRegisterClient form = Robolectric.buildActivity(CreditPayGoRegisterClient.class).setup().get();
        form.findViewById(R.id.location).performClick();
        // With every field empty, only the first-name error is asserted, since that is the first
        // rule the check reaches.
        assertEquals("First name is required", errorOf(form, R.id.input_layout_first_name));

        fill(form, R.id.input_layout_first_name, "Grace");
        fill(form, R.id.input_layout_last_name, "Nakato");
        // A local number without a leading plus fails the country-code rule.
        fill(form, R.id.input_layout_phone_number, "0772123456");
        form.findViewById(R.id.location).performClick();
        assertEquals("Set the country code", errorOf(form, R.id.input_layout_phone_number));

        // A plus with too few digits passes the country-code rule but fails the format rule.
        fill(form, R.id.input_layout_phone_number, "+2567721");
        form.findViewById(R.id.location).performClick();
        assertEquals("Phone number is not formatted well", errorOf(form, R.id.input_layout_phone_number));
        // None of the three attempts started an activity.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void aBirthDatePickedBeforeTheScreenIsRecreatedIsStored() {
        // The controller is kept so the activity can be recreated below.
        var controller = Robolectric.buildActivity(CreditPayGoRegisterClient.class).setup();
        controller.get().findViewById(R.id.birthday).requestFocus();
        DatePickerDialog birthday = (DatePickerDialog) ShadowDialog.getLatestDialog();
        birthday.updateDate(1990, 2, 5);
        birthday.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // the birthday field keeps its text; the others are typed again
        CreditPayGoRegisterClient form = controller.recreate().get();
        for (int field : new int[] {R.id.input_layout_first_name, R.id.input_layout_last_name, R.id.input_layout_address,
                R.id.input_layout_email, R.id.input_layout_city, R.id.input_layout_district, R.id.input_layout_county}) {
            fill(form, field, "Grace");
        }
        fill(form, R.id.input_layout_phone_number, "+256772123456");
        form.findViewById(R.id.location).performClick();
        assertEquals(SelectLocationRegister.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // The date picked before recreation reaches the default preferences as "1990-03-05" once
        // the form validates and moves on.
        assertEquals("1990-03-05", PreferenceManager.getDefaultSharedPreferences(app).getString("date_of_birth", null));
    }

    @Test
    public void theMarkerIconHoldsThePinDrawnAtTwiceItsSize() {
        SelectLocationRegister place = Robolectric.buildActivity(SelectLocationRegister.class).setup().get();
        // Calls the private bitmapDescriptorFromVector by reflection with scale 2 and reads the
        // "bitmap" field of the descriptor it returns.
        Object icon = ReflectionHelpers.callInstanceMethod(place, "bitmapDescriptorFromVector", ClassParameter.from(Context.class, place),
                ClassParameter.from(int.class, R.drawable.ic_location), ClassParameter.from(int.class, 2));
        Bitmap pin = ReflectionHelpers.getField(icon, "bitmap");
        assertEquals(2 * place.getDrawable(R.drawable.ic_location).getIntrinsicWidth(), pin.getWidth());
        assertEquals(2 * place.getDrawable(R.drawable.ic_location).getIntrinsicHeight(), pin.getHeight());
    }

    private CreditPayGoRegisterClient openFormFromTheDrawer() {
        // Writes the same session keys that a successful sign-in stores (token, username,
        // phoneNumbers), so Gas opens as signed in without the Login screen.
        backend.addUser("grace", "secret1", "+256772123456");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.edit().putString("token", backend.issueToken("grace")).putString("username", "grace")
                .putStringSet("phoneNumbers", Collections.singleton("+256772123456")).commit();
        // The pearlEnergyDetails document with an authKey is written before Gas is built.
        FirebaseFirestore.getInstance().document("pearlEnergy/pearlEnergyDetails").set(Collections.singletonMap("authKey", "key"));
        Gas gas = Robolectric.buildActivity(Gas.class).setup().get();
        settle();
        ((NavigationView) gas.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.credit_pay_go, 0);
        Intent started = shadowOf(gas).getNextStartedActivity();
        assertEquals(CreditPayGoRegisterClient.class.getName(), started.getComponent().getClassName());
        // Builds the form from the started intent, so it receives whatever extras Gas put there.
        return Robolectric.buildActivity(CreditPayGoRegisterClient.class, started).setup().get();
    }

    /** The code the Firebase Auth stand-in logged for the last number it "sent" to. */
    private static String smsCode() {
        // Stays null when nothing was logged under the tag, which keeps the wait above polling.
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAuthStub")) {
            // Takes the last space-separated word of each message and keeps the one from the
            // latest message.
            code = item.msg.substring(item.msg.lastIndexOf(' ') + 1);
        }
        return code;
    }

    private static void fill(android.app.Activity activity, int layoutId, String text) {
        ((TextInputLayout) activity.findViewById(layoutId)).getEditText().setText(text);
    }

    private static String errorOf(android.app.Activity activity, int layoutId) {
        CharSequence error = ((TextInputLayout) activity.findViewById(layoutId)).getError();
        // Converts to String so assertions compare text, and returns null when the layout shows no
        // error.
        return error == null ? null : error.toString();
    }

    private static void settle() {
        // idleFor advances the looper's clock by 50 ms, which also runs callbacks posted with a
        // short delay. A plain idle runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
