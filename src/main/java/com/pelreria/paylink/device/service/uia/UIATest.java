/*
 * Empty entry point in the uia package; running main does nothing.
 */
package com.pelreria.paylink.device.service.uia;

public class UIATest {

    public static void main(String args[]) {
    }
}
