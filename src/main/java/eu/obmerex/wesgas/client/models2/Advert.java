/*
 * Model of a banner advert whose fromDataMap copies title, summary and description from a
 * Firestore document map. Absent keys give null fields, and a non-string value throws
 * ClassCastException.
 */
package eu.obmerex.wesgas.client.models2;

import java.util.Map;

/**
 * An advert of the banner, read from a document of wesgas/details/adverts.
 */
public class Advert {
    private String title;
    private String summary;
    private String description;

    public static Advert fromDataMap(Map<String, Object> data) {
        Advert advert = new Advert();
        advert.title = (String) data.get("title");
        advert.summary = (String) data.get("summary");
        advert.description = (String) data.get("description");
        return advert;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }
}
