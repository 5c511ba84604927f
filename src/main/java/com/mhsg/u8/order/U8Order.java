/*
 * Immutable holder for the order id, pay code and extension the game server returned. U8OrderUtils
 * builds it, and its fields never change afterwards.
 */
package com.mhsg.u8.order;

/**
 * An order made by the game server for a payment.
 */
public class U8Order {
    private final String order;
    private final String paycode;
    private final String extension;

    public U8Order(String order, String paycode, String extension) {
        this.order = order;
        this.paycode = paycode;
        this.extension = extension;
    }

    public String getOrder() {
        return order;
    }

    public String getPaycode() {
        return paycode;
    }

    public String getExtension() {
        return extension;
    }
}
