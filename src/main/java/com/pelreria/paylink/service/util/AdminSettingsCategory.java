/*
 * Lists the admin settings categories; each constant carries a display label that getSubCategory
 * returns, and the HARDWARE_BEHAVIOUR label equals AdminSettingsUtil's CATEGORY_HARDWARE_BEHAVIOUR
 * string.
 */
package com.pelreria.paylink.service.util;

/**
 * 
 * Reference to the configuration key enum.
 * 
 *
 */
public enum AdminSettingsCategory {
    SWIPE_CARD("Swiped Transactions"), 
    MANUAL_CARD("Manually Entered Transactions"), 
    LEVEL2DATA("Level 2 Data"), 
    GENERAL("General"),
    HARDWARE_BEHAVIOUR("Hardware Behaviour"), 
    TRANSACTION_SUMMARY("Transaction Summary"),
    CARD_BIN_MANAGEMENT("Card Bin Management");

    /**
     * Set only by the constructor, from the label given to each constant.
     */
    String subCategoryName;

    AdminSettingsCategory(String subCategory) {
        this.subCategoryName = subCategory;
    }

    public String getSubCategory() {
        return subCategoryName;
    }
}
