/*
 * Holds one USB vendor ID and product ID pair as static fields.
 */
package com.pelreria.paylink.device.jpos.uic;

public class MSRConnector {
    private static int vendorId = 0x6352;
    private static int productId = 0x21eb;
}
