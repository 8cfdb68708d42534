/*
 * Robolectric tests of the Gas shop screen. Each test seeds tab, item and advert documents into
 * Firestore through the doc helpers, then calls openGas, which signs in a stub user and starts the
 * activity. They read the bound rows from the ViewPager's list fragments and check ordering,
 * prices, option spinners, the cart kept in the "wesgas" preferences, advert rotation and drawer
 * actions. The fields gas and controller are set by openGas, so every test seeds its documents
 * first and opens the activity after.
 */
package eu.obmerex.wesgas.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;

import eu.obmerex.wesgas.client.models2.Advert;
import eu.obmerex.wesgas.client.models2.Order;
import eu.obmerex.wesgas.client.viewmodels.GasViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ShopTest extends AppTestBase {

    /**
     * The activity under test; openGas sets it and the recreate test replaces it.
     */
    private Gas gas;
    /**
     * Kept so a test can recreate the activity with its state.
     */
    private ActivityController<Gas> controller;

    @Test
    public void tabsAreSortedByNameDescendingAndATabShowsItsActiveItemsByPosition() {
        tab("t1", "apple");
        tab("t2", "Banana");
        // Expected order is case-insensitive descending: cherry, Banana, apple. A case-sensitive
        // comparison would put Banana last, because 'B' sorts before 'a'.
        tab("t3", "cherry");
        // Items are seeded out of position order, with one inactive, so the rows must come out
        // sorted by position with the inactive one dropped.
        item("t3", "c", "Third", 3, 7000, 0, true);
        item("t3", "a", "First", 1, 5000, 500, true);
        item("t3", "x", "Hidden", 0, 1000, 0, false);
        item("t3", "b", "Second", 2, 3000, 0, true);
        openGas();

        TabLayout tabs = gas.findViewById(R.id.tabs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            names.add(((TextView) tabs.getTabAt(i).getCustomView()).getText().toString());
        }
        assertEquals(Arrays.asList("cherry", "Banana", "apple"), names);

        // Page 0 is the cherry tab (t3), since it sorts first.
        List<View> rows = rows(0);
        assertEquals(3, rows.size());
        assertEquals("First", text(rows.get(0), R.id.name));
        assertEquals("Second", text(rows.get(1), R.id.name));
        assertEquals("Third", text(rows.get(2), R.id.name));
        // The price shown is price minus discountPrice, 5000 - 500 = 4500, with thousands
        // grouping; old_price keeps the undiscounted 5000.
        assertEquals("4,500", text(rows.get(0), R.id.price));
        assertEquals("5,000", text(rows.get(0), R.id.old_price));
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.discount_view).getVisibility());
        assertEquals("3,000", text(rows.get(1), R.id.price));
        // A zero discount hides the discount view.
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.discount_view).getVisibility());
    }

    @Test
    public void itemRowsDrawOptionsGiftsListsAndComingSoonAsListFragmentRules() {
        tab("cyl", "New Cylinders");
        item("cyl", "c", "Cylinder", 1, 180000, 10000, true, "selectable", true, "gift", true,
                "selectableList", Arrays.asList(option("6kg", 180000), option("12kg", 300000)));
        item("cyl", "b", "Burner", 2, 35000, 0, true, "nonSelectableList", Arrays.asList("Single", "Fits 6kg"));
        item("cyl", "s", "Smart", 3, 400000, 0, true, "comingSoon", true);
        openGas();
        List<View> rows = rows(0);

        View cylinder = rows.get(0);
        assertEquals(View.VISIBLE, cylinder.findViewById(R.id.gift).getVisibility());
        assertEquals("180,000", text(cylinder, R.id.old_price));
        // 180000 - 10000 = 170000 for the default option.
        assertEquals("170,000", text(cylinder, R.id.price));
        Spinner spinner = cylinder.findViewById(R.id.selection_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        spinner.setSelection(1);
        idle();
        // Selecting the 12kg option at 300000 applies the same discount: 300000 - 10000 = 290000.
        assertEquals("290,000", text(cylinder, R.id.price));
        cylinder.findViewById(R.id.add_to_cart).performClick();
        idle();
        // The cart is stored under the tab's name and holds the price of the chosen option.
        assertTrue(app.getSharedPreferences("wesgas", 0).getString("New Cylinders", "").contains("290000"));

        View burner = rows.get(1);
        assertEquals(View.GONE, burner.findViewById(R.id.selection_spinner).getVisibility());
        assertEquals(View.GONE, burner.findViewById(R.id.gift).getVisibility());
        // A nonSelectableList is shown as its entries joined by newlines.
        assertEquals("Single\nFits 6kg", text(burner, R.id.non_selectable_items));
        assertEquals("35,000", text(burner, R.id.price));

        View smart = rows.get(2);
        assertEquals(View.VISIBLE, smart.findViewById(R.id.view_coming_soon).getVisibility());
        // A coming-soon row is drawn at 0.7 alpha.
        assertEquals(0.7f, smart.getAlpha(), 0.001);
        smart.findViewById(R.id.add_to_cart).performClick();
        idle();
        assertEquals("Coming Soon...", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText());
        // The count stays 1 (the cylinder only), so adding a coming-soon item only shows the
        // dialog.
        assertEquals(1, app.getSharedPreferences("wesgas", 0).getInt("count", 0));
    }

    @Test
    public void aRowReusedWhileScrollingShowsTheSpinnerOfASelectableItem() {
        tab("cyl", "New Cylinders");
        for (int i = 0; i < 6; i++) {
            // Six burners take positions 0 to 5, so the cylinder at position 9 is the seventh row,
            // adapter position 6.
            item("cyl", "b" + i, "Burner " + i, i, 35000, 0, true);
        }
        item("cyl", "c", "Cylinder", 9, 180000, 0, true, "selectable", true,
                "selectableList", Arrays.asList(option("6kg", 180000), option("12kg", 300000)));
        openGas();
        RecyclerView recycler = recycler(0);
        for (int i = 0; i <= 6; i++) {
            recycler.scrollToPosition(i);
            // A 200-pixel height keeps few rows on screen, so scrolling rebinds reused view
            // holders.
            layout(recycler, 200);
        }

        View cylinder = recycler.findViewHolderForAdapterPosition(6).itemView;
        assertEquals("Cylinder", text(cylinder, R.id.name));
        // The cylinder may be bound into a holder last used by a burner with its spinner gone; it
        // must show the spinner again.
        assertEquals(View.VISIBLE, cylinder.findViewById(R.id.selection_spinner).getVisibility());
    }

    @Test
    public void aTabRecreatedWithItsScreenStillShowsItsItems() {
        tab("gas", "Gas Refill");
        item("gas", "r6", "6kg Refill", 1, 50000, 0, true);
        openGas();

        // Recreation goes through the saved controller, and the tabs are loaded again before rows
        // are read.
        gas = controller.recreate().get();
        waitFor("the tabs", () -> ((TabLayout) gas.findViewById(R.id.tabs)).getTabCount() > 0);

        assertEquals("6kg Refill", text(rows(0).get(0), R.id.name));
    }

    @Test
    public void payNowOnASelectableItemWithoutOptionsOrdersTheItemAlone() {
        tab("cyl", "New Cylinders");
        // selectable is true but the option list is empty.
        item("cyl", "c", "Cylinder", 1, 180000, 10000, true, "selectable", true, "selectableList", new ArrayList<>());
        openGas();

        rows(0).get(0).findViewById(R.id.pay_now).performClick();
        idle();

        // Selected items live in the activity-scoped GasViewModel.
        Order order = new ViewModelProvider(gas).get(GasViewModel.class).getSelectedItems().get(0);
        assertEquals("Cylinder", order.getName());
        // The order takes the item's own discounted price: 180000 - 10000 = 170000.
        assertEquals(170000L, (long) order.getPrice());
    }

    @Test
    public void addingToCartTwiceCountsBothOrdersAndUpdatesTheBadge() {
        tab("gas", "Gas Refill");
        // The discounted price is 50000 - 5000 = 45000.
        item("gas", "r6", "6kg Refill", 1, 50000, 5000, true);
        openGas();

        View row = rows(0).get(0);
        row.findViewById(R.id.add_to_cart).performClick();
        row.findViewById(R.id.add_to_cart).performClick();
        idle();

        SharedPreferences cart = app.getSharedPreferences("wesgas", 0);
        assertEquals(2, cart.getInt("count", 0));
        // The count badge is looked up from the activity's content root.
        assertEquals("2", text(gas.findViewById(android.R.id.content), R.id.count));
        // The stored value is JSON: a map from the tab name to its list of orders. Gson reads its
        // numbers back as Double, hence 45000.0.
        Map<?, ?> stored = new Gson().fromJson(cart.getString("Gas Refill", null), Map.class);
        List<?> orders = (List<?>) stored.get("Gas Refill");
        assertEquals(2, orders.size());
        assertEquals("6kg Refill", ((Map<?, ?>) orders.get(0)).get("name"));
        assertEquals(45000.0, ((Map<?, ?>) orders.get(1)).get("price"));
    }

    @Test
    public void cartListsTheStoredOrdersWithTheirTotalAndPaysForThem() {
        tab("gas", "Gas Refill");
        item("gas", "r6", "6kg Refill", 1, 50000, 5000, true);
        item("gas", "r12", "12kg Refill", 2, 98000, 0, true);
        openGas();
        rows(0).get(0).findViewById(R.id.add_to_cart).performClick();
        rows(0).get(1).findViewById(R.id.add_to_cart).performClick();
        idle();

        // The count button moves the nav host to CartFragment.
        gas.findViewById(R.id.count_button).performClick();
        idle();

        CartFragment cartFragment = (CartFragment) navHost().getPrimaryNavigationFragment();
        assertNotNull(cartFragment);
        View cartView = cartFragment.requireView();
        RecyclerView list = cartView.findViewById(R.id.cart_list);
        assertEquals(2, list.getAdapter().getItemCount());
        // The total is 45000 + 98000 = 143000.
        assertEquals("Total: 143,000", text(cartView, R.id.cart_total));

        // Paying from the cart puts both orders into the selected items and shows the
        // delivery-option dialog.
        cartView.findViewById(R.id.pay_cart).performClick();
        idle();

        ArrayList<Order> selected = new ViewModelProvider(gas).get(GasViewModel.class).getSelectedItems();
        assertEquals(2, selected.size());
        DialogFragment options = (DialogFragment) gas.getSupportFragmentManager()
                .findFragmentByTag("selectDeliveryOptionFragment");
        assertTrue(options instanceof SelectDeliveryOptionFragment);

        // back on the tabs, pay-now with a filled cart offers the cart too
        options.dismiss();
        gas.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // The stored cart count is still 2 after paying from the cart and coming back.
        assertEquals("2", text(gas.findViewById(android.R.id.content), R.id.count));
        rows(0).get(0).findViewById(R.id.pay_now).performClick();
        idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.go_to_cart).performClick();
        idle();
        assertTrue(navHost().getPrimaryNavigationFragment() instanceof CartFragment);
    }

    @Test
    public void emptyTabShowsTheProgressRow() {
        tab("gas", "Gas Refill");
        // The only item is inactive, so the tab has nothing to list.
        item("gas", "off", "Old Refill", 1, 1000, 0, false);
        openGas();

        List<View> rows = rows(0);
        assertEquals(1, rows.size());
        // An empty tab shows a single row holding progressBar3.
        assertNotNull(rows.get(0).findViewById(R.id.progressBar3));
    }

    @Test
    public void advertBannerHidesWithoutAdvertsAndOpensTheCurrentAdvert() {
        tab("gas", "Gas Refill");
        openGas();
        View banner = gas.findViewById(R.id.openBottomSheet);
        // With no advert documents the banner is gone.
        assertEquals(View.GONE, banner.getVisibility());

        gas.finish();
        // The Firestore instance is reset, so the tab is seeded again alongside the adverts before
        // the second activity opens.
        FirebaseFirestore.resetInstanceForTests();
        tab("gas", "Gas Refill");
        advert("a", "Weekend offer");
        advert("b", "Free delivery");
        openGas();
        banner = gas.findViewById(R.id.openBottomSheet);
        assertEquals(View.VISIBLE, banner.getVisibility());
        GasViewModel model = new ViewModelProvider(gas).get(GasViewModel.class);
        String title = text(banner, R.id.advertTitle);
        // The banner shows the advert at the view model's current position.
        assertEquals(model.getAdverts().getValue().get(model.getCurrentAdvertPositionLiveData().getValue()).getTitle(),
                title);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(8));
        // After 8 seconds of looper time the banner shows another advert; after another 8 it shows
        // the first again, which with two adverts means the rotation wraps around.
        assertFalse(title.equals(text(banner, R.id.advertTitle)));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(8));
        assertEquals(title, text(banner, R.id.advertTitle));

        banner.performClick();
        idle();

        AdvertBottomSheetFragment sheet = (AdvertBottomSheetFragment)
                gas.getSupportFragmentManager().findFragmentByTag("advertBottomSheetFragment");
        assertNotNull(sheet);
        assertEquals(title, text(sheet.requireView(), R.id.advert_title));
    }

    @Test
    public void advertsDeliveredAgainRestartASingleRotationFromTheFirst() {
        tab("gas", "Gas Refill");
        advert("a", "Weekend offer");
        advert("b", "Free delivery");
        advert("c", "New burner");
        openGas();
        GasViewModel model = new ViewModelProvider(gas).get(GasViewModel.class);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(8));
        // With three adverts, 8 seconds of looper time moves the position from the start to 2.
        assertEquals(2, (int) model.getCurrentAdvertPositionLiveData().getValue());
        ArrayList<Advert> adverts = model.getAdverts().getValue();

        // Delivering a one-advert list shows that single advert on the banner.
        model.setAdverts(new ArrayList<>(adverts.subList(0, 1)));
        idle();
        assertEquals(adverts.get(0).getTitle(), text(gas.findViewById(R.id.openBottomSheet), R.id.advertTitle));

        model.setAdverts(adverts);
        idle();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(8));
        // After the full list is delivered again, the same 8 seconds lands on position 2 once
        // more. The rotation therefore restarted from the first advert instead of running on from
        // the earlier one or alongside a second timer.
        assertEquals(2, (int) model.getCurrentAdvertPositionLiveData().getValue());
    }

    @Test
    public void drawerOpensSafetyTipsContactUsRecommendFriendAndCreditPayGo() {
        tab("gas", "Gas Refill");
        openGas();
        NavigationView navView = gas.findViewById(R.id.nav_view);

        // performIdentifierAction runs the drawer's menu handler without opening the drawer.
        navView.getMenu().performIdentifierAction(R.id.safety_tips, 0);
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        assertEquals("Safety Tips for Handling LPG Cylinders",
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        MaterialDialog tips = (MaterialDialog) ShadowDialog.getLatestDialog();
        tips.getCustomView().findViewById(R.id.ok).performClick();
        idle();
        // The tips dialog's ok button dismisses it.
        assertFalse(tips.isShowing());

        navView.getMenu().performIdentifierAction(R.id.contact_us, 0);
        idle();
        assertNotNull(gas.getSupportFragmentManager().findFragmentByTag("contactUsFragment"));

        navView.getMenu().performIdentifierAction(R.id.recommend_friend, 0);
        idle();
        assertTrue(gas.getSupportFragmentManager().findFragmentByTag("recomendFriendFragment")
                instanceof RecomendFriendFragment);

        navView.getMenu().performIdentifierAction(R.id.credit_pay_go, 0);
        idle();
        // Credit Pay Go starts CreditPayGoRegisterClient; the shadow records the intent instead of
        // launching it.
        assertEquals(CreditPayGoRegisterClient.class.getName(),
                shadowOf(gas).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- helpers ----

    private void openGas() {
        // The activity finds a token the stub backend issued for this user in the default
        // preferences before it starts.
        backend.addUser("amina", "secret1", "+256712345678");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("token", backend.issueToken("amina")).commit();
        doc("pearlEnergy/pearlEnergyDetails", "authKey", "key");
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(Gas.class).setup();
        gas = controller.get();
        // Tabs arrive from Firestore asynchronously, so this waits for at least one before the
        // test reads them.
        waitFor("the tabs", () -> ((TabLayout) gas.findViewById(R.id.tabs)).getTabCount() > 0);
        idle();
    }

    private androidx.fragment.app.FragmentManager navHost() {
        // Screens reached by navigation are children of the nav host fragment, so lookups go
        // through its child manager.
        return gas.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager();
    }

    private RecyclerView recycler(int page) {
        ViewPager pager = gas.findViewById(R.id.pager);
        // The page is selected and the looper drained first, so the pager adapter has the page's
        // fragment to return.
        pager.setCurrentItem(page);
        idle();
        Fragment listFragment = (Fragment) pager.getAdapter().instantiateItem(pager, page);
        return listFragment.requireView().findViewById(R.id.item_recycler_view);
    }

    /**
     * Exact measure specs of 1080 by height make the RecyclerView lay out and bind only the rows
     * that fit in that height.
     */
    private void layout(RecyclerView recycler, int height) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, height);
        idle();
    }

    /** The bound rows of the page at this index, all laid out at once. */
    private List<View> rows(int page) {
        RecyclerView recycler = recycler(page);
        // 20000 pixels is tall enough that every row of these tests is bound as a child.
        layout(recycler, 20000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(recycler.getChildAt(i));
        }
        return rows;
    }

    /**
     * Runs the main-looper tasks already due without moving the clock; the advert tests use
     * idleFor to let time pass.
     */
    private void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The view with this id must be a TextView, or the cast throws.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void tab(String id, String name) {
        doc("wesgas/details/tabs/" + id, "id", id, "name", name);
    }

    /**
     * more takes extra alternating name/value pairs, appended after the base fields in the same
     * flat form doc expects.
     */
    private void item(String tab, String id, String name, int position, int price, int discount, boolean active,
                      Object... more) {
        List<Object> fields = new ArrayList<>(Arrays.asList("name", name, "currency", "UGX", "position", position,
                "price", price, "discountPrice", discount, "active", active));
        fields.addAll(Arrays.asList(more));
        doc("wesgas/details/data/" + tab + "/items/" + id, fields.toArray());
    }

    private static Map<String, Object> option(String name, int price) {
        Map<String, Object> option = new HashMap<>();
        option.put("name", name);
        option.put("price", price);
        return option;
    }

    private void advert(String id, String title) {
        doc("wesgas/details/adverts/" + id, "title", title, "summary", title + "!", "description", "d");
    }

    /**
     * fields alternate key and value; an odd count throws ArrayIndexOutOfBoundsException at
     * fields[i + 1], and a non-String key throws ClassCastException.
     */
    private static void doc(String path, Object... fields) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            map.put((String) fields[i], fields[i + 1]);
        }
        // The write is started without waiting on the returned Task.
        FirebaseFirestore.getInstance().document(path).set(map);
    }
}
