/*
 * Describes a purchasable product by title, description, SKU, display price, price in micros and
 * currency.
 */
package com.dortazo.app.models;

public class ProductDetails {
    public String title;
    public String description;
    public double priceAmountMicros;
    public String price;
    public String currency;
    public String SKU;
    public String subscriptionPeriod;

    /**
     * Sets every field except subscriptionPeriod, which stays null until assigned separately.
     */
    public ProductDetails(String title, String description, String SKU, String price, double priceAmountMicros, String currency) {

        this.title = title;
        this.description = description;
        this.priceAmountMicros = priceAmountMicros;
        this.SKU = SKU;
        this.price = price;
        this.currency = currency;
    }
}
