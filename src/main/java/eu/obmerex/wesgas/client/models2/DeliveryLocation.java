/*
 * Holder with setters only. Unset coordinates stay 0.0 and an unset name stays null, and those
 * defaults are what gets sent.
 */
package eu.obmerex.wesgas.client.models2;

/**
 * Where an order is delivered, sent inside PaymentDetails.
 */
public class DeliveryLocation {
    private double latitude;
    private double longitude;
    private String locationName;

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }
}
