package com.pelreria.paylink.service.dto;

/**
 * This class is used to get and set the customer receipt and merchant receipt
 */
public class ReceiptTemplateDTO {
    /**
     * Package-private fields; the setters assign to them directly.
     */
    String CustReceipt;
    String MerchReceipt;

    public String getCustReceipt() {
        return CustReceipt;
    }

    public void setCustReceipt(String custReceipt) {
        CustReceipt = custReceipt;
    }

    public String getMerchReceipt() {
        return MerchReceipt;
    }

    public void setMerchReceipt(String merchReceipt) {
        MerchReceipt = merchReceipt;
    }
}
