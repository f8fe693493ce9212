/*
 * Declares lookups of inventory item data by one id or by a list of ids.
 */
package com.ralnevan.global.android.bank;

import java.util.List;

public interface InventoryService {

	public void getItem(String itemId, Inventory.IGetItemForIdCallback getItemsForIdsCallback);

	public void getItemsForIds(List<String> itemIdsToRetrieve, Inventory.IGetItemsForIdsCallback getItemsForIdsCallback);
}
