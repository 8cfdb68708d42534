/*
 * Mutable request body filled one setter at a time, with customerPhone as its only getter. Any
 * field whose setter is never called keeps its Java default of false or null in the request.
 */
package eu.obmerex.wesgas.client.models2;

import java.util.ArrayList;

/**
 * Body of the pay_gas request; Ion turns it into JSON under these field names.
 */
public class PaymentDetails {
    private String supplier;
    /**
     * The setter names keep the is prefix so that they pair with these field names.
     */
    private boolean isRedeem;
    /**
     * A boxed Long, so an unset fee stays null rather than 0.
     */
    private Long deliveryFee;
    private boolean isCashOnDelivery;
    private String customerPhone;
    private String customerName;
    private String customerEmail;
    private String regulatorSize;
    /**
     * setOrders stores the caller's list itself, so later changes to that list show up in the
     * body.
     */
    private ArrayList<Order> orders;
    private DeliveryLocation deliveryLocation;
    private String app;
    /**
     * Date and time are plain strings in whatever format the caller passes.
     */
    private String deliveryDate;
    private String deliveryTime;

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public void setIsRedeem(boolean isRedeem) {
        this.isRedeem = isRedeem;
    }

    public void setDeliveryFee(Long deliveryFee) {
        this.deliveryFee = deliveryFee;
    }

    public void setIsCashOnDelivery(boolean isCashOnDelivery) {
        this.isCashOnDelivery = isCashOnDelivery;
    }

    public String getCustomerPhone() {
        return customerPhone;
    }

    public void setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    public void setRegulatorSize(String regulatorSize) {
        this.regulatorSize = regulatorSize;
    }

    public void setOrders(ArrayList<Order> orders) {
        this.orders = orders;
    }

    public void setDeliveryLocation(DeliveryLocation deliveryLocation) {
        this.deliveryLocation = deliveryLocation;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public void setDeliveryDate(String deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public void setDeliveryTime(String deliveryTime) {
        this.deliveryTime = deliveryTime;
    }
}
