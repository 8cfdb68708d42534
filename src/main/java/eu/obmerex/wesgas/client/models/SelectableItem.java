/*
 * Model of one item, built from a Firestore document map by fromDataMap. That method copies each
 * key into its field, turns numbers into ints through intOf, treats only a Boolean true as true,
 * and turns the two nested lists into a string array and a list of SelectableListItem options. The
 * map never supplies selectedItem or orderType; they start null and are set later through their
 * setters. Price can likewise be overwritten after loading.
 */
package eu.obmerex.wesgas.client.models;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An item of a tab, read from a document of wesgas/details/data/{tabId}/items; the fields carry
 * the names of the getters.
 */
public class SelectableItem {
    private String name;
    private String currency;
    private String imageUrl;
    private int price;
    private int discountPrice;
    private int position;
    private boolean active;
    private boolean gift;
    private boolean comingSoon;
    private boolean selectable;
    private String[] nonSelectableList;
    private ArrayList<SelectableListItem> selectableList;
    private SelectableListItem selectedItem;
    private String orderType;

    /**
     * The casts are unchecked: a non-list value fails here with ClassCastException, while a list
     * with the wrong element type fails only when its elements are used.
     */
    @SuppressWarnings("unchecked")
    public static SelectableItem fromDataMap(Map<String, Object> data) {
        SelectableItem item = new SelectableItem();
        item.name = (String) data.get("name");
        item.currency = (String) data.get("currency");
        item.imageUrl = (String) data.get("imageUrl");
        item.price = intOf(data.get("price"));
        item.discountPrice = intOf(data.get("discountPrice"));
        item.position = intOf(data.get("position"));
        // A missing key or a non-Boolean value leaves the flag false.
        item.active = Boolean.TRUE.equals(data.get("active"));
        item.gift = Boolean.TRUE.equals(data.get("gift"));
        item.comingSoon = Boolean.TRUE.equals(data.get("comingSoon"));
        item.selectable = Boolean.TRUE.equals(data.get("selectable"));
        // Absent lists stay null rather than empty, so callers of getNonSelectableList and
        // getSelectableList must handle null.
        List<String> nonSelectable = (List<String>) data.get("nonSelectableList");
        if (nonSelectable != null) {
            item.nonSelectableList = nonSelectable.toArray(new String[0]);
        }
        List<Map<String, Object>> options = (List<Map<String, Object>>) data.get("selectableList");
        if (options != null) {
            item.selectableList = new ArrayList<>();
            for (Map<String, Object> option : options) {
                item.selectableList.add(SelectableListItem.fromDataMap(option));
            }
        }
        return item;
    }

    /**
     * Firestore numbers arrive as Long or Double; a missing number counts as 0.
     */
    static int intOf(Object value) {
        // intValue truncates toward zero, e.g. 4999.9 gives 4999, and a long beyond int range
        // wraps. A non-Number value throws ClassCastException.
        return value == null ? 0 : ((Number) value).intValue();
    }

    public String getName() {
        return name;
    }

    public String getCurrency() {
        return currency;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getPrice() {
        return price;
    }

    /**
     * Replaces the price read from the document, for example once an option with its own price is
     * chosen.
     */
    public void setPrice(int price) {
        this.price = price;
    }

    public int getDiscountPrice() {
        return discountPrice;
    }

    public int getPosition() {
        return position;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isGift() {
        return gift;
    }

    public boolean isComingSoon() {
        return comingSoon;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public String[] getNonSelectableList() {
        return nonSelectableList;
    }

    public ArrayList<SelectableListItem> getSelectableList() {
        return selectableList;
    }

    public SelectableListItem getSelectedItem() {
        return selectedItem;
    }

    public void setSelectedItem(SelectableListItem selectedItem) {
        this.selectedItem = selectedItem;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }
}
