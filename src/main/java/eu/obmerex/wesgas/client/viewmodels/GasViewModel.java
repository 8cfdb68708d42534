/*
 * Holds state shared by the gas ordering screens: Firestore-loaded tabs, their items keyed by tab
 * id, adverts, an auth key, the chosen location, the selected orders and the payment choice. Most
 * LiveData fields are created lazily by whichever getter or setter runs first. listenToTabs and
 * listenToAllData return null until tabs() has run, so tabs() must come before observing them.
 * tabs() loads the tab list once, and fetchAllData then issues one items query per tab,
 * republishing the growing map after each answer. getDatabase returns null until setCompanyName
 * has built the reference.
 */
package eu.obmerex.wesgas.client.viewmodels;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import eu.obmerex.wesgas.client.models.SelectableItem;
import eu.obmerex.wesgas.client.models.WesTab;
import eu.obmerex.wesgas.client.models2.Advert;
import eu.obmerex.wesgas.client.models2.Order;
import eu.obmerex.wesgas.client.utils.PlaceApiHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GasViewModel extends ViewModel {

    private MediatorLiveData<List<WesTab>> wesTabsListMediatorLiveData;
    private MediatorLiveData<PlaceApiHelper.PlaceDetails> placeDetailsMediatorLiveData;
    private MediatorLiveData<Map<String, ArrayList<SelectableItem>>> allDataMediatorLiveData;
    private MediatorLiveData<ArrayList<Advert>> advertsMediatorLiveData;
    private MediatorLiveData<Integer> currentAdvertPositionMediatorLiveData;

    private Map<String, ArrayList<SelectableItem>> allData;
    private DatabaseReference database;
    /**
     * Holds a fixed default string until setCompanyName replaces it; that default is never used to
     * build a database reference.
     */
    private String companyName = "companyName";
    private ArrayList<Order> selectedItems;

    private WesTab selectedItemTab;
    private boolean isCashOnDelivery = false;
    private MediatorLiveData<String> authKeyMediatorLiveData;

    public String getCompanyName() {
        return companyName;
    }

    /**
     * Stores the list reference as given, so later changes the caller makes to that list show
     * through getSelectedItems.
     */
    public void setSelectedItems(ArrayList<Order> selectedItems, WesTab selectedItemTab) {
        this.selectedItemTab = selectedItemTab;
        this.selectedItems = selectedItems;
    }

    public void setIsCashOnDelivery(boolean isCashOnDelivery) {
        this.isCashOnDelivery = isCashOnDelivery;
    }

    /**
     * Uses setValue, which LiveData only accepts on the main thread, so this and the other setters
     * must be called from it.
     */
    public void setCurrentAdvertPosition(Integer position) {
        if (currentAdvertPositionMediatorLiveData == null)
            currentAdvertPositionMediatorLiveData = new MediatorLiveData<>();
        currentAdvertPositionMediatorLiveData.setValue(position);
    }

    public MediatorLiveData<Integer> getCurrentAdvertPositionLiveData() {
        if (currentAdvertPositionMediatorLiveData == null)
            currentAdvertPositionMediatorLiveData = new MediatorLiveData<>();
        return currentAdvertPositionMediatorLiveData;
    }

    public void setAdverts(ArrayList<Advert> adverts) {
        if (advertsMediatorLiveData == null)
            advertsMediatorLiveData = new MediatorLiveData<>();
        advertsMediatorLiveData.setValue(adverts);
    }

    public LiveData<ArrayList<Advert>> getAdverts() {
        if (advertsMediatorLiveData == null)
            advertsMediatorLiveData = new MediatorLiveData<>();
        return advertsMediatorLiveData;
    }

    public boolean getIsCashOnDelivery() {
        return isCashOnDelivery;
    }

    public ArrayList<Order> getSelectedItems() {
        return selectedItems;
    }

    public WesTab getSelectedItemTab() {
        return selectedItemTab;
    }

    public void setCompanyName(String companyName) {
        // The reference path is a fixed prefix followed by companyName, rebuilt on every call.
        database = FirebaseDatabase.getInstance().getReference("wesEnergy/" + companyName);
        this.companyName = companyName;
    }

    public DatabaseReference getDatabase() {
        return database;
    }

    public LiveData<List<WesTab>> listenToTabs() {
        return wesTabsListMediatorLiveData;
    }

    public LiveData<Map<String, ArrayList<SelectableItem>>> listenToAllData() {
        return allDataMediatorLiveData;
    }

    public void setLocationDetails(PlaceApiHelper.PlaceDetails placeDetails) {
        if (placeDetailsMediatorLiveData == null)
            placeDetailsMediatorLiveData = new MediatorLiveData<>();
        placeDetailsMediatorLiveData.setValue(placeDetails);
    }

    /**
     * Each advert document that fails to convert is skipped without notice; the LiveData is only
     * updated on success, so a failed query leaves the previous adverts in place.
     */
    public void fetchAdverts() {
        FirebaseFirestore.getInstance().collection("wesgas")
                .document("details")
                .collection("adverts")
                .get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                if (queryDocumentSnapshots != null) {
                    ArrayList<Advert> advertList = new ArrayList<>();
                    for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                        try {
                            // getData gives the document's fields as a map, which
                            // Advert.fromDataMap turns into an Advert.
                            advertList.add(Advert.fromDataMap(documentSnapshot.getData()));
                        } catch (Exception e) {
                        }
                    }
                    setAdverts(advertList);
                }
            }
        });
    }

    public LiveData<PlaceApiHelper.PlaceDetails> getLocationDetails() {
        if (placeDetailsMediatorLiveData == null)
            placeDetailsMediatorLiveData = new MediatorLiveData<>();
        return placeDetailsMediatorLiveData;
    }

    /**
     * Only the first call starts the tabs query, because the fetch sits behind the null check on
     * wesTabsListMediatorLiveData; later calls only ensure the other fields exist.
     */
    public void tabs() {

        if (allDataMediatorLiveData == null)
            allDataMediatorLiveData = new MediatorLiveData<>();

        if (allData == null) allData = new HashMap<>();
        if (selectedItems == null) selectedItems = new ArrayList<>();
        if (wesTabsListMediatorLiveData == null) {
            wesTabsListMediatorLiveData = new MediatorLiveData<>();
            FirebaseFirestore.getInstance().collection("wesgas")
                    .document("details")
                    .collection("tabs")
                    .get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                    if (queryDocumentSnapshots != null) {
                        ArrayList<WesTab> wesTabList = new ArrayList<>();
                        for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                            try {
                                wesTabList.add(WesTab.fromDataMap(documentSnapshot.getData()));
                            } catch (Exception e) {
                            }
                        }
                        // Reverses the order in which the query returned the documents before
                        // publishing.
                        Collections.reverse(wesTabList);
                        wesTabsListMediatorLiveData.setValue(wesTabList);
                        // Items are fetched only after the tab list is published, using the same
                        // list of tabs.
                        fetchAllData(wesTabList);
                    }
                }
            });
        }
    }

    /**
     * Fetches only when first called; getAuthToken refetches on every call and overwrites the
     * value.
     */
    public LiveData<String> getAuthKey() {
        if (authKeyMediatorLiveData == null) {
            authKeyMediatorLiveData = new MediatorLiveData<>();
            getAuthToken();
        }
        return authKeyMediatorLiveData;
    }

    public void getAuthToken() {
        if (authKeyMediatorLiveData == null)
            authKeyMediatorLiveData = new MediatorLiveData<>();
        FirebaseFirestore.getInstance().collection("pearlEnergy")
                .document("pearlEnergyDetails")
                .get().addOnSuccessListener(new OnSuccessListener<DocumentSnapshot>() {
            @Override
            public void onSuccess(DocumentSnapshot documentSnapshot) {
                // The field is converted with toString, so a non-string value is published in its
                // string form.
                authKeyMediatorLiveData.setValue(documentSnapshot.get("authKey").toString());
            }
        });
    }

    /**
     * Starts a fresh map, then each tab's callback puts that tab's items and republishes the same
     * map object, in whatever order the queries finish. For example, with three tabs observers get
     * up to three updates, and the last holds all three lists.
     */
    public void fetchAllData(ArrayList<WesTab> wesTabList) {
        allData = new HashMap<>();
        for (WesTab wesTab : wesTabList) {
            FirebaseFirestore.getInstance().collection("wesgas")
                    .document("details")
                    .collection("data")
                    .document(wesTab.getId())
                    .collection("items")
                    .get().addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                @Override
                public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                    if (queryDocumentSnapshots != null) {
                        ArrayList<SelectableItem> itemList = new ArrayList<>();
                        for (DocumentSnapshot documentSnapshot : queryDocumentSnapshots.getDocuments()) {
                            try {
                                SelectableItem item = SelectableItem.fromDataMap(documentSnapshot.getData());
                                // Tags each item with its tab's name so that orders built from it
                                // know their type.
                                item.setOrderType(wesTab.getName());
                                itemList.add(item);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            allData.put(wesTab.getId(), itemList);
                            // The same map instance is set each time, so observers holding an
                            // earlier value see later additions too.
                            allDataMediatorLiveData.setValue(allData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
    }

}
