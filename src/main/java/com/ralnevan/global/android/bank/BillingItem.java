package com.ralnevan.global.android.bank;

import java.io.Serializable;

/**
 * One checkout line of a debit transaction: an item and how many of it.
 */
public class BillingItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private ItemData item;
    private int quantity;

    public BillingItem() {
    }

    /**
     * @return the item bought
     */
    public ItemData getItem() {
        return item;
    }

    /**
     * @param item the item to buy
     */
    public void setItem(ItemData item) {
        this.item = item;
    }

    /**
     * @return how many of the item are bought
     */
    public int getQuantity() {
        return quantity;
    }

    /**
     * @param quantity how many of the item to buy
     */
    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
