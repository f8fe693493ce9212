package com.ralnevan.global.android.bank;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.logging.Logger;

import java.util.List;

/** Provides access to the user's virtual goods inventory. */
@PublicAPI
public final class Inventory {      
    
    private static InventoryService backend;

    static {
        try {
            Class.forName("com.ralnevan.global.android.bank.InventoryServiceImpl");
        }
        catch (ClassNotFoundException e) {
            Logger.error("Inventory", "Not implemented", e);
        }
    }

    static void setBackend(InventoryService inventoryService) {
        backend = inventoryService;
    }

    /**
     * Interface required for callbacks for Inventory.getItem().
     */
    @PublicAPI
    public static interface IGetItemCallback { 
        /**
         * Callback function definition for Inventory.getItem().
         * 
         * @param status the result status from the callback.
         * @param error the error that occurred.
         * @param item the {@link ItemData} retrieved.
         */
        public void onComplete(SimpleAPIStatus status, Error error, ItemData item);
    }
    
    /**
     * Get a specified item from the virtual goods inventory.
     * 
     * @param itemId    the item to retrieve.
     * @param callback  the callback to be called upon retrieval of the item.
     */
    public static void getItem(String itemId, final IGetItemCallback callback) {
        getItemForId(itemId, new IGetItemForIdCallback() {

            @Override
            public final void onComplete(SimpleAPIStatus status, Error error, ItemData item) {
                callback.onComplete(status, error, item);
            }
        });
    }
    
    /**
     * Interface required for callbacks for Inventory.getItemForId().
     */
    @PublicAPI
    public static interface IGetItemForIdCallback { 
        
        /**
         * Callback function definition for Inventory.getItemForId().
         * 
         * @param status the result status from the callback.
         * @param error  the error that occurred.
         * @param item   the {@link ItemData} retrieved.
         */
        public void onComplete(SimpleAPIStatus status, Error error, ItemData item);
    }
    
    /**
     * Get a specified item from the virtual goods inventory.
     * 
     * @param itemId    the item to retrieve.
     * @param callback  the callback to be called upon retrieval of the item.
     */
    public static void getItemForId(String itemId, IGetItemForIdCallback callback) {
        backend.getItem(itemId, callback);
    }
    
    /**
     * Interface required for callbacks for Inventory.getItemsForIds().
     */
    @PublicAPI
    public static interface IGetItemsForIdsCallback { 
        
        /**
         * Callback function definition for Inventory.getItemsForIds()
         * 
         * @param status the result status from the callback.
         * @param error  the error that occurred.
         * @param items  the list of {@link ItemData} retrieved.
         */
        public void onComplete(SimpleAPIStatus status, Error error, List<ItemData> items);
    }


    /**
     * Get a set of items from the virtual goods inventory.
     * 
     * @param itemIds   the items to retrieve
     * @param callback  the callback to be called upon retrieval
     */
    public static void getItemsForIds(List<String> itemIds, IGetItemsForIdsCallback callback) {
        backend.getItemsForIds(itemIds, callback);
    }
}
