/*
 * Shows one tab's gas products as a single-column list fed from a view model shared across the
 * activity, and lets the user add an item to a locally stored cart or pay for it at once. The
 * WesTab given to the constructor picks which entry of the view model's map is shown. onCreateView
 * builds the adapter with a placeholder row, and onViewCreated replaces it with the tab's active
 * items, sorted by position, whenever the data changes. handleItemView binds each row: it works
 * out the shown price and wires the option spinner and the two buttons. The cart lives in the
 * private "wesgas" preferences file as one JSON entry per tab name plus a shared "count" of added
 * items, which both AddItemToCart and the pay-now flow read.
 */
package eu.obmerex.wesgas.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.obmerex.wesgas.client.adapters.SelectableItemAdapter;
import eu.obmerex.wesgas.client.models.SelectableItem;
import eu.obmerex.wesgas.client.models.SelectableListItem;
import eu.obmerex.wesgas.client.models.WesTab;
import eu.obmerex.wesgas.client.models2.Order;
import eu.obmerex.wesgas.client.utils.MyDialogs;
import eu.obmerex.wesgas.client.viewmodels.GasViewModel;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.idik.lib.slimadapter.SlimAdapter;
import net.idik.lib.slimadapter.SlimInjector;
import net.idik.lib.slimadapter.viewinjector.IViewInjector;

public class ListFragment extends Fragment {
    /**
     * Argument keys: TYPE holds a string array and WES_TAB holds the serialized tab this fragment
     * shows.
     */
    private static final String TYPE = "type";
    private static final String WES_TAB = "wesTab";

    private String[] type;

    protected RecyclerView itemRecyclerView;

    protected View rootView;

    private String itemType;

    private GasViewModel gasViewModel;

    private int arraySize;

    SlimAdapter slimAdapter;

    /**
     * Groups digits in threes with no fraction part, so 1500 formats as "1,500" and 1234567 as
     * "1,234,567".
     */
    DecimalFormat formatter = new DecimalFormat("#,###,###");

    WesTab wesTab;

    /**
     * Preferences that hold the cart; opened in onCreate, so they are only usable from then on.
     */
    private SharedPreferences cart;

    private Gson gson;

    private DatabaseReference database;

    /**
     * Kept so onDestroy can detach the same listener that onCreate registered.
     */
    private ValueEventListener databaseListener;


    public ListFragment() {
        // Required empty public constructor
    }

    /**
     * The observer and the cart both read wesTab, so it must be set before the view is created.
     * It is kept in the arguments too, so a fragment the system recreates with the empty
     * constructor gets it back in onCreate.
     */
    public ListFragment(WesTab wesTab) {
        this.wesTab = wesTab;
        Bundle arguments = new Bundle();
        arguments.putSerializable(WES_TAB, wesTab);
        setArguments(arguments);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Scoping the provider to the activity gives every tab fragment the same GasViewModel
        // instance, and so the same data and selected items.
        gasViewModel = new ViewModelProvider(getActivity()).get(GasViewModel.class);

        // Observing with the view lifecycle owner drops the observer when the view is destroyed.
        // slimAdapter is created in onCreateView, which runs before onViewCreated, so it is
        // already set when updates arrive.
        gasViewModel.listenToAllData().observe(getViewLifecycleOwner(), new Observer<Map<String, ArrayList<SelectableItem>>>() {
            @Override
            public void onChanged(Map<String, ArrayList<SelectableItem>> stringArrayListMap) {
                // The map is keyed by tab id. A tab with no entry yields null and falls through to
                // the placeholder branch below.
                ArrayList<SelectableItem> items = stringArrayListMap.get(wesTab.getId());
                if (items != null) {
                    // Only active items are listed. The list holds the same item objects as the
                    // view model's data, not copies.
                    ArrayList<SelectableItem> tempItems = new ArrayList<>();
                    for (SelectableItem item : items) {
                        if (item.isActive()) {
                            tempItems.add(item);
                        }
                    }
                    // Sorts in ascending position order, so positions 3, 1, 2 become 1, 2, 3.
                    // Collections.sort is stable, so items with equal positions keep their
                    // incoming order.
                    Collections.sort(tempItems, new Comparator<SelectableItem>() {
                        @Override
                        public int compare(SelectableItem lhs, SelectableItem rhs) {
                            if (lhs.getPosition() < rhs.getPosition()) {
                                return -1;
                            } else if (lhs.getPosition() > rhs.getPosition()) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    });

                    // A single String row binds to the progress layout, because the adapter picks
                    // a layout by the data's type. A tab whose items are all inactive therefore
                    // shows the same row as a missing tab.
                    if (tempItems.size() < 1) {
                        ArrayList<String> dummyItem = new ArrayList<>();
                        dummyItem.add("one");
                        slimAdapter.updateData(dummyItem);
                    } else {
                        slimAdapter.updateData(tempItems);
                    }
                } else {
                    ArrayList<String> dummyItem = new ArrayList<>();
                    dummyItem.add("one");
                    slimAdapter.updateData(dummyItem);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores wesTab from the arguments, which covers a fragment the system recreated with
        // the empty constructor.
        if (getArguments() != null) {
            type = getArguments().getStringArray(TYPE);
            wesTab = (WesTab) getArguments().getSerializable(WES_TAB);
        }

        // The "wesgas" preferences file holds both the per-tab cart JSON and the shared "count".
        cart = getActivity().getSharedPreferences("wesgas", Context.MODE_PRIVATE);
        gson = new Gson();

        // keepSynced keeps the "wesgas" node cached locally. The listener is stored so it can be
        // removed in onDestroy.
        database = FirebaseDatabase.getInstance().getReference("wesgas");
        database.keepSynced(true);
        databaseListener = database.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        database.removeEventListener(databaseListener);
    }

    /**
     * Adds 0.5 before truncating, so the result rounds to the nearest pixel: 10 dp at density
     * 2.625 gives 26.25 + 0.5 = 26.75, which becomes 26.
     */
    public int toPx(int dp) {
        return (int) (dp*getResources().getDisplayMetrics().density + 0.5f);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_list, container, false);
        initView(rootView) ;

        // A span count of 1 lays the grid out as a single column.
        itemRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));

        // Two row types: SelectableItem data uses item_view and is bound by handleItemView, while
        // String data uses the progress layout and needs no binding.
        slimAdapter = SlimAdapter.create()
                .register(R.layout.item_view, new SlimInjector<SelectableItem>() {
                    @Override
                    public void onInject(SelectableItem data, IViewInjector injector) {
                        handleItemView(data, injector);
                    }
                }).register(R.layout.progress, new SlimInjector<String>() {
                    @Override
                    public void onInject(String data, IViewInjector injector) {
                    }
                }).attachTo(itemRecyclerView);

        // update data to adapter
        ArrayList<String> itemDummy = new ArrayList<>();
        itemDummy.add("one");
        slimAdapter.updateData(itemDummy);


        if (getArguments() != null) {
            type = getArguments().getStringArray(TYPE);
        }
        return rootView;
    }

    /**
     * Runs on every bind. It looks the row's views up again through the injector and resets every
     * visibility, because recycled rows keep whatever state the last item left.
     */
    private void handleItemView(SelectableItem item, IViewInjector injector) {
        ItemViewHolder itemViewHolder = new ItemViewHolder(injector);

        // The discount block appears only when the discount is at least 1.
        if (item.getDiscountPrice() < 1) {
            itemViewHolder.discountView.setVisibility(View.GONE);
        } else {
            itemViewHolder.discountView.setVisibility(View.VISIBLE);
        }
        int itemToDisplay;
        // With a discount or a selectable item, the shown price is price minus discount and the
        // old price shows the full price. For example, price 12000 and discount 2000 show 10,000
        // next to 12,000. A selectable item with no discount shows its price unchanged.
        if (item.getDiscountPrice() > 0 || item.isSelectable()) {
            itemToDisplay = item.getPrice() - item.getDiscountPrice();
            itemViewHolder.oldPrice.setText(formatter.format(item.getPrice()));

        } else {
            itemToDisplay = item.getPrice();
        }

        if (item.isGift()) {
            itemViewHolder.gift.setVisibility(View.VISIBLE);
        } else {
            itemViewHolder.gift.setVisibility(View.GONE);
        }

        // Concatenating with "" turns the currency into text whatever its type.
        itemViewHolder.units.setText(""+item.getCurrency());
        itemViewHolder.oldUnits.setText(""+item.getCurrency());
        itemViewHolder.price.setText(formatter.format(itemToDisplay));
        itemViewHolder.name.setText(item.getName());

        // Joins the fixed entries with newlines and no trailing newline, so ["Regulator", "Hose"]
        // shows "Regulator\nHose".
        if (item.getNonSelectableList() != null && item.getNonSelectableList().length > 0) {
            String[] temp = item.getNonSelectableList();
            itemViewHolder.nonSelectableItems.setVisibility(View.VISIBLE);
            String nonSelectableListString = "";
            for (int j = 0; j < temp.length; j++) {
                String current = item.getNonSelectableList()[j];
                if (j == temp.length - 1) {
                    nonSelectableListString += current;
                } else {
                    nonSelectableListString += current + "\n";
                }
            }
            itemViewHolder.nonSelectableItems.setText(nonSelectableListString);
        } else {
            itemViewHolder.nonSelectableItems.setVisibility(View.GONE);
        }

        // The spinner appears only for selectable items that have at least one option, and it
        // starts on the first option.
        if (item.isSelectable() && item.getSelectableList() != null && item.getSelectableList().size() > 0) {
            itemViewHolder.selectionSpinner.setVisibility(View.VISIBLE);
            SelectableItemAdapter spinnerAdapter = new SelectableItemAdapter(getContext(), item.getSelectableList());
            itemViewHolder.selectionSpinner.setAdapter(spinnerAdapter);
            itemViewHolder.selectionSpinner.setSelection(0);
            itemViewHolder.selectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Shows the option's price minus the item's discount, then stores the option
                    // and its price on the item itself. Later cart and pay-now totals therefore
                    // use the chosen option's price. The item is the same object held in the view
                    // model's list.
                    itemViewHolder.price.setText(formatter.format(item.getSelectableList().get(position).getPrice() - item.getDiscountPrice()));
                    item.setSelectedItem(item.getSelectableList().get(position));
                    item.setPrice(item.getSelectableList().get(position).getPrice());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } else {
            itemViewHolder.selectionSpinner.setVisibility(View.GONE);
        }

        // Coming-soon items are dimmed to 70% opacity with the overlay shown. Both buttons then
        // show a message instead of ordering.
        if (item.isComingSoon()) {
            itemViewHolder.viewComingSoon.setVisibility(View.VISIBLE);
            itemViewHolder.itemView.setAlpha(0.7f);
        } else {
            itemViewHolder.viewComingSoon.setVisibility(View.GONE);
            itemViewHolder.itemView.setAlpha(1);
        }

        // Tying the load to this fragment stops it with the fragment's lifecycle. The wes drawable
        // is shown when the URL fails to load.
        Glide.with(this)
                .load(item.getImageUrl())
                .fitCenter()
                .error(R.drawable.wes)
                .into(itemViewHolder.image);

        itemViewHolder.addToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!item.isComingSoon()) {
                    AddItemToCart(item);
                } else {
                    new MyDialogs((AppCompatActivity)getActivity(), "Coming Soon...", "Coming soon..");
                }
            }
        });

        itemViewHolder.payNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pay now skips the cart. It hands a one-order list to the view model, then goes
                // to delivery options, asking first when the cart already has items.
                if (!item.isComingSoon()) {
                    // build the order name locally so repeated taps don't keep appending to the item's name
                    String orderName = item.getName();
                    // For selectable items the chosen option's name is appended, for example
                    // "Cylinder and 12kg", once the spinner has set one.
                    if (item.isSelectable() && item.getSelectedItem() != null) {
                        orderName = item.getName() + " and " + item.getSelectedItem().getName();
                    }
                    // Uses the same price rule as the row display, so the charged amount matches
                    // what the row shows.
                    int itemToCart = 0;
                    if (item.getDiscountPrice() > 0 || item.isSelectable()) {
                        itemToCart = item.getPrice() - item.getDiscountPrice();
                    } else {
                        itemToCart = item.getPrice();
                    }

                    ArrayList<Order> selectedOrders = new ArrayList<>();
                    // The order carries the tab name, the computed price as a Long and the order
                    // name built above.
                    Order order = new Order(1, wesTab.getName(), Long.valueOf(itemToCart), orderName);
                    selectedOrders.add(order);

                    // Stored together with the tab in the shared view model, where the screens
                    // opened below can read them.
                    gasViewModel.setSelectedItems(selectedOrders, wesTab);
                    // Built before the cart check, but shown only when the stored count is above
                    // zero.
                    MaterialDialog dialog = new MaterialDialog.Builder(getContext())
                        .titleColor(getActivity().getResources().getColor(R.color.colorPrimary))
                                .customView(R.layout.simple_message_dialog, true)
                                .build();

                    View mDialogView = dialog.getCustomView();


                    Button goToCart = mDialogView.findViewById(R.id.go_to_cart);
                    Button proceed = mDialogView.findViewById(R.id.proceed);
                    TextView title = mDialogView.findViewById(R.id.title);
                    title.setText("You have some items in cart");
                    TextView message = mDialogView.findViewById(R.id.message);
                    message.setText("Do you want to continue and pay for only this item?");

                    goToCart.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Navigates through the activity's nav host to the cart screen, then
                            // closes the dialog.
                            final NavHostFragment navHostFragment = (NavHostFragment) getActivity().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
                            navHostFragment.getNavController().navigate(R.id.action_gasTabsFragment_to_cartFragment);

                            dialog.dismiss();
                        }
                    });

                    proceed.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Keeps this single item as the selection and opens the
                            // delivery-option dialog fragment.
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            SelectDeliveryOptionFragment selectDeliveryOptionFragment = new SelectDeliveryOptionFragment();
                            selectDeliveryOptionFragment.show(fragmentManager, "selectDeliveryOptionFragment");

                            dialog.dismiss();
                        }
                    });
                    // The count is the total number of items AddItemToCart has added across all
                    // tabs.
                    counter = cart.getInt("count", 0);

                    // With an empty cart there is nothing to choose between, so delivery options
                    // open directly.
                    if (counter > 0) {
                        // show dialog
                        dialog.show();
                    } else {
                        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                        SelectDeliveryOptionFragment selectDeliveryOptionFragment = new SelectDeliveryOptionFragment();
                        selectDeliveryOptionFragment.show(fragmentManager, "selectDeliveryOptionFragment");
                    }

                } else {
                    new MyDialogs((AppCompatActivity)getActivity(), "Coming Soon...", "Coming soon..");
                }
            }
        });
    }

    /**
     * Holds the last cart count read from preferences; both AddItemToCart and the pay-now click
     * write it.
     */
    int counter;
    /**
     * Reads the JSON stored under the tab's name, which is a map whose own key is also the tab
     * name. It appends one order to that list, writes the map back under the same key and raises
     * the shared count by one. For example, a count of 2 becomes 3 after one add.
     */
    public void AddItemToCart(SelectableItem item) {
        // add this type to cart array
        // check if this category has ordered
        HashMap<String, ArrayList<Order>> itemMap = new HashMap<>();
        ArrayList<Order> catOrders = new ArrayList<>();

        // Generic types are erased at runtime, so Gson needs this TypeToken to rebuild the map of
        // Order lists rather than plain maps.
        Type cartType = new TypeToken<HashMap<String, ArrayList<Order>>>(){}.getType();
        String jsonOrders = cart.getString(wesTab.getName(), null);
        counter = cart.getInt("count", 0);

        // Without stored JSON the empty map and list created above are used, so the first add for
        // a tab starts a new list.
        if (jsonOrders != null) {
            itemMap = gson.fromJson(jsonOrders, cartType);
            catOrders = itemMap.get(wesTab.getName());

        }

        counter++;

        int itemToCart = 0;
        // Same price rule as the row display: price minus discount when discounted or selectable,
        // otherwise the plain price.
        if (item.getDiscountPrice() > 0 || item.isSelectable()) {
            itemToCart = item.getPrice() - item.getDiscountPrice();
        } else {
            itemToCart = item.getPrice();
        }

        Order order = new Order(1, wesTab.getName(),Long.valueOf(itemToCart), item.getName());

        catOrders.add(order);
        itemMap.put(wesTab.getName(), catOrders);

        // apply commits the JSON and the count in one edit and writes them to disk in the
        // background.
        SharedPreferences.Editor editor = cart.edit();
        editor.putString(wesTab.getName(), gson.toJson(itemMap, cartType));
        editor.putInt("count", counter);
        editor.apply();
    }


    private void initView(View rootView) {
        // The RecyclerView must be found here before onCreateView sets its layout manager and
        // attaches the adapter.
        itemRecyclerView = rootView.findViewById(R.id.item_recycler_view);
    }

    /**
     * Holds one item_view row's views, looked up by id through the SlimAdapter injector. The ids
     * must match the item_view layout.
     */
    protected class ItemViewHolder {
        public ImageView gift;
        public ImageView image;
        public TextView name;
        public TextView nonSelectableItems;
        public AppCompatSpinner selectionSpinner;
        public TextView oldUnits;
        public TextView oldPrice;
        public LinearLayout discountView;
        public TextView units;
        public TextView price;
        public Button addToCart;
        public Button payNow;
        public LinearLayout itemView;
        public RelativeLayout viewComingSoon;

        public ItemViewHolder(IViewInjector injector) {
            gift = injector.findViewById(R.id.gift);
            image = injector.findViewById(R.id.image);
            name = injector.findViewById(R.id.name);
            nonSelectableItems = injector.findViewById(R.id.non_selectable_items);
            selectionSpinner = injector.findViewById(R.id.selection_spinner);
            oldUnits = injector.findViewById(R.id.old_units);
            oldPrice = injector.findViewById(R.id.old_price);
            discountView = injector.findViewById(R.id.discount_view);
            units = injector.findViewById(R.id.units);
            price = injector.findViewById(R.id.price);
            addToCart = injector.findViewById(R.id.add_to_cart);
            payNow = injector.findViewById(R.id.pay_now);
            itemView = injector.findViewById(R.id.item_view);
            viewComingSoon = injector.findViewById(R.id.view_coming_soon);

        }
    }

}
