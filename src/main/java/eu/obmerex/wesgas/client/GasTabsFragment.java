/*
 * A home screen fragment with a navigation drawer and tabs, built from a shared GasViewModel that
 * supplies tab definitions and adverts. onCreateView binds every view through initView before
 * onViewCreated wires the drawer, the tabs and the cart badge, and starts the tab and advert
 * observers. The cart badge mirrors the "count" entry of the "wesgas" preferences, and a listener
 * bounces it whenever that entry changes. Adverts rotate every 8000 ms through the ViewModel's
 * position LiveData. onStart fetches user details, and the drawer's logout item clears the stored
 * credentials and returns to Login; both requests use the queue and token that onViewCreated sets
 * up.
 */
package eu.obmerex.wesgas.client;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;

import eu.obmerex.wesgas.client.models.WesTab;
import eu.obmerex.wesgas.client.models2.Advert;
import eu.obmerex.wesgas.client.utils.ConfigUtil;
import eu.obmerex.wesgas.client.viewmodels.GasViewModel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GasTabsFragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener,View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener{

    /**
     * Kept so the inflated layout stays referenced; the views below are looked up from it once in
     * initView.
     */
    private View rootView;
    protected Toolbar toolbar;
    protected TabLayout tabs;
    protected ViewPager pager;
    protected NavigationView navView;
    protected DrawerLayout drawerLayout;
    protected TextView count;
    protected ImageButton countButton;
    protected FrameLayout fabframe;
    /**
     * Visible from onViewCreated until the first tab emission arrives.
     */
    ProgressBar progressBar;
    /**
     * Tab titles in adapter order, so index i here is also tab i in the TabLayout.
     */
    private ArrayList<String> titleList;
    /**
     * The "wesgas" preferences file that holds the cart "count" shown on the badge.
     */
    private SharedPreferences cart;
    /**
     * Read once in onViewCreated and sent in the Authorization header of both requests; a token
     * written later is not picked up until the view is recreated.
     */
    private String authKey;
    /**
     * Default preferences that hold "token", "username" and "phoneNumbers"; a different file from
     * cart, so writes here never reach the badge listener.
     */
    private SharedPreferences sharedpreferences;
    /**
     * Created per view in onViewCreated and stopped in onDestroyView.
     */
    private RequestQueue queue;
    /**
     * Non-cancelable "Logging out" dialog, shown for the whole logout request.
     */
    private ProgressDialog progressDialog;
    /**
     * Used both as the log tag and as the tag on each queued request.
     */
    private final String TAG = "user_get_info";

    protected View openBottomSheet;
    /**
     * Index of the advert on screen; the observer copies it from the ViewModel, and the rotation
     * loop advances it and wraps it to 0.
     */
    int advertPosition = 0;
    GasViewModel gasViewModel;
    /**
     * Starts empty and is replaced by each non-null list the ViewModel emits.
     */
    ArrayList<Advert> allAdverts;
    protected TextView advertTitle;
    protected TextView advertSummary;
    protected Button openBottomSheetBTN;
    /**
     * Created with the looper of the thread that constructs the fragment, so the rotation runnable
     * and its delayed reposts run on that thread.
     */
    private final Handler advertHandler = new Handler();

    /**
     * Inflation and view binding happen here, so every view field is set before onViewCreated
     * touches it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gas_tabs, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Ties the drawer to the toolbar's navigation icon; syncState then draws the icon to match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                getActivity(), drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        toolbar.setTitle(R.string.app_name);
        progressBar.setVisibility(View.VISIBLE);

        // Tabs now follow the pager's adapter; setupViewPager later swaps in custom text views
        // once an adapter exists.
        tabs.setupWithViewPager(pager);
        // Raised so the badge text draws above the cart button beneath it.
        count.bringToFront();

        //Shared preferences initialization
        cart = getActivity().getSharedPreferences("wesgas", Context.MODE_PRIVATE);
        // Shows the stored count at start (0 if none); later changes come through
        // onSharedPreferenceChanged.
        count.setText(cart.getInt("count",0)+"");
        // Paired with the unregister call in onDestroyView, so a destroyed view is not animated.
        cart.registerOnSharedPreferenceChangeListener(this);

        sharedpreferences =
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        authKey = sharedpreferences.getString("token", "");
        queue = Volley.newRequestQueue(getContext());

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Logging out");
        progressDialog.setCancelable(false);

        final MaterialDialog safetyTipsDialog = new MaterialDialog.Builder(getContext())
                .titleColor(getResources().getColor(R.color.colorPrimary))
                .title("Safety Tips for Handling LPG Cylinders")
                .customView(R.layout.safety_tips, false)
                .build();
        View safetyTipsView = safetyTipsDialog.getCustomView();
        if (safetyTipsView != null) {
            Button ok = safetyTipsView.findViewById(R.id.ok);
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    safetyTipsDialog.dismiss();
                }
            });
        }

        // Scoped to the activity, so this fragment shares the ViewModel, and its LiveData, with
        // other fragments of the same activity, and it outlives this view.
        gasViewModel = new ViewModelProvider(getActivity()).get(GasViewModel.class);
        gasViewModel.getAuthToken();
        gasViewModel.tabs();
        // Bound to the view lifecycle so the observer is dropped with the view and a recreated
        // view attaches a fresh one.
        gasViewModel.listenToTabs().observe(getViewLifecycleOwner(), new Observer<List<WesTab>>() {
            @Override
            public void onChanged(List<WesTab> tabs) {
                // Hidden on every emission, null included, so a failed load does not leave the
                // spinner running.
                progressBar.setVisibility(View.GONE);
                if (tabs != null) {
                    setupViewPager(pager, tabs);
                }
            }
        });

        // Reset before observing, so the size check below sees an empty list and the advert panel
        // starts hidden until a list arrives.
        allAdverts = new ArrayList<>();
        gasViewModel.fetchAdverts();
        gasViewModel.getAdverts().observe(getViewLifecycleOwner(), new Observer<ArrayList<Advert>>() {
            @Override
            public void onChanged(ArrayList<Advert> fetchedAdverts) {
                 if (fetchedAdverts != null) {
                     allAdverts = fetchedAdverts;
                     // Restarts rotation from the first advert whenever a new list arrives,
                     // because the old position may be past the end of the new list; the
                     // ViewModel's position too, which a new observer receives first.
                     advertPosition = 0;
                     gasViewModel.setCurrentAdvertPosition(advertPosition);
                     handleAdverts();
                     // An empty list hides the panel, so no blank title or summary is shown.
                     if (allAdverts.size() < 1) {
                         openBottomSheet.setVisibility(View.GONE);
                     } else {
                         openBottomSheet.setVisibility(View.VISIBLE);
                     }
                 }
            }
        });
        // LiveData delivers to a new observer only once the view lifecycle is started, so at this
        // point allAdverts is still the empty list set above.
        if (allAdverts.size() < 1) {
            openBottomSheet.setVisibility(View.GONE);
        } else {
            openBottomSheet.setVisibility(View.VISIBLE);
        }

        // The panel and its button open the same bottom sheet, each time a new instance under the
        // same tag on the activity's fragment manager.
        openBottomSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdvertBottomSheetFragment advertBottomSheetFragment;

                FragmentTransaction fragmentTransaction =
                        getActivity().getSupportFragmentManager().beginTransaction();
                advertBottomSheetFragment = new AdvertBottomSheetFragment();
                advertBottomSheetFragment.show(fragmentTransaction, "advertBottomSheetFragment");
            }
        });
        openBottomSheetBTN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AdvertBottomSheetFragment advertBottomSheetFragment;

                FragmentTransaction fragmentTransaction =
                        getActivity().getSupportFragmentManager().beginTransaction();
                advertBottomSheetFragment = new AdvertBottomSheetFragment();
                advertBottomSheetFragment.show(fragmentTransaction, "advertBottomSheetFragment");
            }
        });
    }

    /**
     * Runs on every start, so user details are fetched again each time the fragment becomes
     * visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        getUserDetails();
    }

    /**
     * Releases what onViewCreated started for this view: the advert loop, the cart listener and
     * the request queue's threads.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        advertHandler.removeCallbacksAndMessages(null);
        cart.unregisterOnSharedPreferenceChangeListener(this);
        queue.stop();
    }

    /**
     * Observes the shared advert position and starts a loop on the main thread that advances it
     * every 8000 ms, in place of the observer and loop of an earlier advert list.
     */
    private void handleAdverts() {
        // Clearing old observers and callbacks first keeps a single observer and a single loop;
        // otherwise each new list would add one more loop and the rotation would speed up.
        gasViewModel.getCurrentAdvertPositionLiveData().removeObservers(getViewLifecycleOwner());
        advertHandler.removeCallbacksAndMessages(null);
        gasViewModel.getCurrentAdvertPositionLiveData().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer position) {
                advertPosition = position;
                // Guards the empty list, where get(0) would throw.
                if (allAdverts.size() > 0) {
                    advertTitle.setText(allAdverts.get(advertPosition).getTitle());
                    advertSummary.setText(allAdverts.get(advertPosition).getSummary());
                }
            }
        });

        // The first run comes on the next pass of the looper and later runs every 8000 ms, so with
        // three adverts the shown positions go 1, 2, 0, 1, and so on.
        advertHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    advertPosition++;
                    // Wraps past the end; with an empty list the position stays 0 and the observer
                    // shows nothing.
                    if (advertPosition >= allAdverts.size()) {
                        advertPosition = 0;
                    }
                    // Moving the position through the ViewModel lets the observer above update the
                    // texts and lets other observers of the same LiveData follow along.
                    gasViewModel.setCurrentAdvertPosition(advertPosition);
                } catch (Exception e) {

                } finally {
                    //also call the same runnable to call it at regular interval
                    advertHandler.postDelayed(this, 8000);
                }
            }
        });
    }

    /**
     * Sorts the given list in place, which is the list the tab LiveData emitted, then builds one
     * ListFragment page per tab and gives each tab a custom text view.
     */
    private void setupViewPager(ViewPager viewPager, List<WesTab> wesTabs) {
        //This is to sort the wesTabs before setting into viewpager
        Collections.sort(wesTabs, new Comparator<WesTab>() {
            @Override
            public int compare(WesTab earlyTab, WesTab laterTab) {
                // Arguments are reversed, so the order is descending and ignores case: "bulk" and
                // "Cylinder" come out as Cylinder, then bulk.
                return laterTab.getName().toLowerCase().compareTo(earlyTab.getName().toLowerCase());
            }
        });

        // The child fragment manager keeps the page fragments nested in this fragment, so they go
        // away with it.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        for (WesTab tab : wesTabs) {
            adapter.addFrag(new ListFragment(tab), tab.getName());
        }
        viewPager.setAdapter(adapter);

        titleList = adapter.getTitles();

        for (int i = 0; i < titleList.size(); i++) {
            // Inflated without a parent, so the tab layout applies its own layout parameters when
            // the view becomes the custom view.
            TextView tabTextView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.tab_text, null);
            tabTextView.setText(titleList.get(i));
            // Relies on setAdapter having already created one tab per page through
            // setupWithViewPager, so the indices line up with titleList.
            tabs.getTabAt(i).setCustomView(tabTextView);
        }
    }

    /**
     * Looks up every view field and registers this fragment as the drawer's item listener and the
     * cart button's click listener.
     */
    private void initView(View v) {
        toolbar = v.findViewById(R.id.toolbar);
        tabs = v.findViewById(R.id.tabs);
        pager = v.findViewById(R.id.pager);
        navView = v.findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);
        drawerLayout = v.findViewById(R.id.drawer_layout);
        count = v.findViewById(R.id.count);
        countButton = v.findViewById(R.id.count_button);
        countButton.setOnClickListener(this);
        fabframe = v.findViewById(R.id.fabframe);//the parent of the cart button is what gets bounced
        progressBar = v.findViewById(R.id.progressBar);
        openBottomSheet = v.findViewById(R.id.openBottomSheet);
        openBottomSheetBTN = v.findViewById(R.id.openBottomSheetBTN);
        advertTitle = v.findViewById(R.id.advertTitle);
        advertSummary = v.findViewById(R.id.advertSummary);
    }

    /**
     * Every branch closes the drawer and returns true, so the tapped item is treated as handled
     * and shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.safety_tips:
                    // A new dialog is built on each tap; the true argument wraps the safety tips
                    // layout in a scroll view so long content can scroll.
                    MaterialDialog safetyTipsDialog = new MaterialDialog.Builder(getContext())
                            .titleColor(getResources().getColor(R.color.colorPrimary))
                            .title("Safety Tips for Handling LPG Cylinders")
                            .customView(R.layout.safety_tips, true)
                            .build();
                    safetyTipsDialog.getCustomView().findViewById(R.id.ok).setOnClickListener(v -> safetyTipsDialog.dismiss());
                    safetyTipsDialog.show();
                break;
            case R.id.contact_us:
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                ContactUsFragment contactUsFragment = new ContactUsFragment();
                contactUsFragment.show(fragmentManager, "contactUsFragment");
                break;
            case R.id.recommend_friend:
                new RecomendFriendFragment().show(getActivity().getSupportFragmentManager(), "recomendFriendFragment");
                break;
            case R.id.credit_pay_go:
                startActivity(new Intent(getContext(), CreditPayGoRegisterClient.class));
                break;

            case R.id.logout://logout and change activity
                // The request is asynchronous; the drawer closes at once while the progress dialog
                // covers the wait.
                logout();
                break;
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Only the cart button is registered with this listener; it navigates to the cart through the
     * activity's nav host controller.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.count_button) {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
            NavController navController = ((NavHostFragment)fragment).getNavController();
            navController.navigate(R.id.action_gasTabsFragment_to_cartFragment);
        }
    }

    /**
     * Reacts only to "count"; any exception here, for example once the fragment no longer has a
     * context, is swallowed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try{
            if(key.equals("count")){
                Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.anotherbounce);
                // One repeat in REVERSE plays the bounce forward and then back, so the frame ends
                // at rest.
                anim.setRepeatCount(1);
                anim.setRepeatMode(Animation.REVERSE);
                fabframe.startAnimation(anim);
                count.setText(sharedPreferences.getInt("count", 0) + "");
            }
        }catch (Exception e){

        }
    }

    /**
     * Shows the progress dialog and sends a GET to the logout endpoint. On success it removes
     * token, username and phoneNumbers from the default preferences, signs out of FirebaseAuth,
     * opens Login without a transition and finishes the activity; any other outcome only dismisses
     * the dialog and shows a message.
     */
    private void logout() {
        progressDialog.show();

        String serverUrl = "";
        try {
            serverUrl = ConfigUtil.getProperty("ServerURL", getContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        String url = serverUrl + "/api/v1/authenticate/logout-user";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        // A missing "success" or "message" throws JSONException, which is handled
                        // by the generic error branch below.
                        boolean success = response.getBoolean("success");

                        if (success) {
                            String message = response.getString("message");

                            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                            SharedPreferences.Editor editor = sharedpreferences.edit();
                            editor.remove("token");
                            editor.remove("username");
                            editor.remove("phoneNumbers");
                            editor.apply();

                            //logout of FirebaseAuth
                            FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
                            if (firebaseAuth.getCurrentUser() != null) {
                                firebaseAuth.signOut();
                            }

                            // Dismissed before the activity finishes, so the dialog does not
                            // outlive its window.
                            progressDialog.dismiss();
                            startActivity(new Intent(getContext(), Login.class));
                            // Passing 0 for both animations replaces the switch to Login without
                            // any visible transition.
                            getActivity().overridePendingTransition(0, 0);
                            getActivity().finish();

                        } else {
                            Log.e("response", response.toString());
                            Toast.makeText(getContext(), "An error occurred",
                                    Toast.LENGTH_SHORT).show();
                            progressDialog.dismiss();
                        }
                    } catch (JSONException e) {
                        Log.e("JSONException", e.getMessage());
                        Toast.makeText(getContext(), "An error occurred",
                                Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                },
                error -> {
                    // Runs for HTTP errors and transport failures alike; the dialog is dismissed
                    // first so every failure path ends it.
                    progressDialog.dismiss();
                    // -1 marks failures with no HTTP response at all, such as a timeout or no
                    // connection.
                    int errorCode = error.networkResponse != null ? error.networkResponse.statusCode : -1;
                    // When the body parses as JSON with "success", "data" and "message", its
                    // message is toasted before the generic failure toast below.
                    if (error.networkResponse != null) {
                        try {
                            JSONObject errorJson = new JSONObject(
                                    new String(error.networkResponse.data));
                            boolean success = errorJson.getBoolean("success");
                            JSONObject data = errorJson.getJSONObject("data");
                            String message = errorJson.getString("message");
                            Toast.makeText(getContext(), message,
                                    Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    String errorResponse = "";
                    try {
                        // With no network response the data access throws NullPointerException,
                        // which is caught, leaving errorResponse empty for the log.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            errorResponse = new String(
                                    error.networkResponse.data, StandardCharsets.UTF_8);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "Error: " + error + "\nStatus Code " + errorCode +
                            "\nResponse Data " + errorResponse + "\nCause: " +
                            error.getCause() + "\nmessage: " + error.getMessage());

                    Toast.makeText(getContext(), "Failed to sign out",
                            Toast.LENGTH_SHORT).show();

                    if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                    } else if (error instanceof AuthFailureError) {
                    } else if (error instanceof ServerError) {
                    } else if (error instanceof NetworkError) {
                    } else if (error instanceof ParseError) {
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                // The token is prefixed with the scheme word "Obmerex" followed by a space.
                params.put("Authorization", "Obmerex " + authKey);

                return params;
            }
        };
        request.setTag(TAG);

        // Adding request to request queue
        queue.add(request);
    }

    /**
     * Fetches the user's info and, on success, stores the username and a set of phone numbers in
     * the default preferences; failures are only logged.
     */
    private void getUserDetails() {
        String serverUrl = "";
        try {
            serverUrl = ConfigUtil.getProperty("ServerURL", getContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        String url = serverUrl + "/api/v1/authenticate/get-user-info";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    try {
                        JSONObject data;
                        boolean success = response.getBoolean("success");

                        if (success) {
                            data = response.getJSONObject("data");
                            String message = response.getString("message");

                            SharedPreferences.Editor editor = sharedpreferences.edit();

                            String username = data.getJSONObject("user_data").getString("username");
                            editor.putString("username", username);

                            // The response key is "phonNumbers" while the stored key is
                            // "phoneNumbers"; each array element is an object whose "phoneNumber"
                            // string is collected.
                            JSONArray phoneNumbersArray = data.getJSONArray("phonNumbers");
                            //parse the phone numbers from phoneNumbersArray into a set of strings
                            Set<String> phoneNumbers = new HashSet<>();
                            // A HashSet drops duplicates and keeps no order, so two entries with
                            // the same number are stored once.
                            for (int i = 0; i < phoneNumbersArray.length(); i++) {
                                phoneNumbers.add(phoneNumbersArray.getJSONObject(i).getString("phoneNumber"));
                            }

                            // putStringSet replaces any set stored earlier rather than merging
                            // with it.
                            editor.putStringSet("phoneNumbers", phoneNumbers);

                            // apply writes asynchronously; the cart listener is not triggered
                            // because this is a different preferences file.
                            editor.apply();

                        } else {
                            Log.e("response", response.toString());
                        }
                    } catch (JSONException e) {
                        Log.e("JSONException", e.getMessage());
                    }
                },
                error -> {
                    // Unlike logout, no toast is shown here; the status and body are only parsed
                    // and logged.
                    int errorCode = error.networkResponse != null ? error.networkResponse.statusCode : -1;
                    if (error.networkResponse != null) {
                        try {
                            JSONObject errorJson = new JSONObject(
                                    new String(error.networkResponse.data));
                            boolean success = errorJson.getBoolean("success");
                            JSONObject data = errorJson.getJSONObject("data");
                            String message = errorJson.getString("message");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    String errorResponse = "";
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            errorResponse = new String(
                                    error.networkResponse.data, StandardCharsets.UTF_8);
                        }
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                    Log.d(TAG, "Error: " + error + "\nStatus Code " + errorCode +
                            "\nResponse Data " + errorResponse + "\nCause: " +
                            error.getCause() + "\nmessage: " + error.getMessage());

                    if ((error instanceof TimeoutError) || (error instanceof NoConnectionError)) {
                    } else if (error instanceof AuthFailureError) {
                    } else if (error instanceof ServerError) {
                    } else if (error instanceof NetworkError) {
                    } else if (error instanceof ParseError) {
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/json; charset=utf-8");
                params.put("Authorization", "Obmerex " + authKey);

                return params;
            }
        };
        request.setTag(TAG);

        // Adding request to request queue
        queue.add(request);
    }
}
