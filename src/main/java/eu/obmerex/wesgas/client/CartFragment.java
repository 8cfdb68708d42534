/*
 * Cart screen that gathers every stored order from the private "wesgas" preferences, lists them in
 * a RecyclerView and shows their summed cost. On pay it hands the list to the activity-scoped
 * GasViewModel and opens SelectDeliveryOptionFragment. The list is read once in onCreateView and
 * the click handler captures that same list, so orders stored afterwards are not included until
 * the view is created again.
 */
package eu.obmerex.wesgas.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.obmerex.wesgas.client.models2.Order;
import eu.obmerex.wesgas.client.viewmodels.GasViewModel;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.idik.lib.slimadapter.SlimAdapter;
import net.idik.lib.slimadapter.SlimInjector;
import net.idik.lib.slimadapter.viewinjector.IViewInjector;

/**
 * The cart: every order ListFragment stored in the "wesgas" preferences, their total, and a pay
 * button that takes them through the same delivery options as pay-now.
 */
public class CartFragment extends Fragment {

    /**
     * Groups digits in threes and drops fractions, e.g. 45000 becomes 45,000, using the default
     * locale's separator.
     */
    private final DecimalFormat formatter = new DecimalFormat("#,###,###");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cart, container, false);
        ArrayList<Order> orders = storedOrders();

        RecyclerView cartList = rootView.findViewById(R.id.cart_list);
        cartList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Rows reuse the item_location layout and fill only its name view, showing the unit price
        // rather than price times quantity.
        SlimAdapter.create().register(R.layout.item_location, new SlimInjector<Order>() {
            @Override
            public void onInject(Order order, IViewInjector injector) {
                TextView name = injector.findViewById(R.id.name);
                name.setText(order.getName() + " (" + order.getOrderType() + ")  " + formatter.format(order.getPrice()));
            }
        }).attachTo(cartList).updateData(orders);

        // The total is unit price times quantity, summed: orders of 45000 x 2 and 10000 x 1 give
        // 100000. Each order needs a non-null price because the Long is unboxed here.
        long total = 0;
        for (Order order : orders) {
            total += order.getPrice() * order.getQuantity();
        }
        TextView cartTotal = rootView.findViewById(R.id.cart_total);
        cartTotal.setText(getString(R.string.cart_total, formatter.format(total)));

        Button payCart = rootView.findViewById(R.id.pay_cart);
        // An empty cart cannot be paid.
        payCart.setEnabled(!orders.isEmpty());
        payCart.setOnClickListener(v -> {
            GasViewModel gasViewModel = new ViewModelProvider(getActivity()).get(GasViewModel.class);
            gasViewModel.setSelectedItems(orders, null);
            new SelectDeliveryOptionFragment().show(getActivity().getSupportFragmentManager(), "selectDeliveryOptionFragment");
        });
        return rootView;
    }

    /**
     * Each tab's entry is JSON of a map from the tab name to its orders; "count" is skipped.
     */
    private ArrayList<Order> storedOrders() {
        SharedPreferences cart = getActivity().getSharedPreferences("wesgas", Context.MODE_PRIVATE);
        // The TypeToken keeps the generic map type at runtime, so Gson builds ArrayList<Order>
        // values instead of lists of plain maps.
        Type cartType = new TypeToken<HashMap<String, ArrayList<Order>>>() {}.getType();
        ArrayList<Order> orders = new ArrayList<>();
        for (Map.Entry<String, ?> entry : cart.getAll().entrySet()) {
            // Non-string preference values are ignored. Each string value must be JSON of this map
            // shape for Gson to parse it.
            if (entry.getValue() instanceof String) {
                HashMap<String, ArrayList<Order>> itemMap = new Gson().fromJson((String) entry.getValue(), cartType);
                // Tab names are dropped, and orders from all entries and tabs are flattened in
                // HashMap iteration order, so the displayed order is not fixed.
                for (ArrayList<Order> tabOrders : itemMap.values()) {
                    orders.addAll(tabOrders);
                }
            }
        }
        return orders;
    }
}
