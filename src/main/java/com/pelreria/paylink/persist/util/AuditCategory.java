/*
 * Fixed labels, Logger and Database, that AuditLogUtil stores as an audit row's category.
 */
package com.pelreria.paylink.persist.util;

public enum AuditCategory {
    LOGGER("Logger"),
    DATABASE("Database");

    private String category;

    AuditCategory(String category){
        this.category = category;
    }

    public String getCategory(){
        return this.category;
    }
}
