package eu.obmerex.wesgas.client.models;

import java.io.Serializable;
import java.util.Map;

/**
 * A tab of the gas list, read from a document of the Firestore collection wesgas/details/tabs.
 */
public class WesTab implements Serializable {
    private String id;
    private String name;

    /**
     * id is read from the data under "id", not from the document's own id. Missing keys give null.
     */
    public static WesTab fromDataMap(Map<String, Object> data) {
        WesTab tab = new WesTab();
        tab.id = (String) data.get("id");
        tab.name = (String) data.get("name");
        return tab;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
