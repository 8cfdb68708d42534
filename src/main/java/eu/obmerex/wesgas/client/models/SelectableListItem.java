package eu.obmerex.wesgas.client.models;

import java.util.Map;

/**
 * One option of a selectable item, such as a cylinder size with its own price.
 */
public class SelectableListItem {
    private String name;
    private int price;

    /**
     * The price follows SelectableItem.intOf: missing counts as 0 and decimals are cut off. A
     * missing name makes toString return null.
     */
    static SelectableListItem fromDataMap(Map<String, Object> data) {
        SelectableListItem option = new SelectableListItem();
        option.name = (String) data.get("name");
        option.price = SelectableItem.intOf(data.get("price"));
        return option;
    }

    public String getName() {
        return name;
    }

    public int getPrice() {
        return price;
    }

    /**
     * The spinner shows an option by its name.
     */
    @Override
    public String toString() {
        return name;
    }
}
