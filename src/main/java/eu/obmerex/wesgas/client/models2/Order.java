package eu.obmerex.wesgas.client.models2;

/**
 * One line of an order; Gson stores it in the cart and sends it in the payment body under these
 * field names.
 */
public class Order {
    private int quantity;
    private String orderType;
    /**
     * Boxed, so Gson leaves it null when a stored cart entry has no price, rather than 0.
     */
    private Long price;
    private String name;

    public Order(int quantity, String orderType, Long price, String name) {
        this.quantity = quantity;
        this.orderType = orderType;
        this.price = price;
        this.name = name;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getOrderType() {
        return orderType;
    }

    public Long getPrice() {
        return price;
    }

    public String getName() {
        return name;
    }
}
