/*
 * A JavaPOS DataEvent that carries the field map built by UICParser.parseMSR213E. Its status is
 * worked out from that map's track lengths.
 */
package com.pelreria.paylink.device.jpos.uic;

import java.util.Map;

import jpos.events.DataEvent;

public class MSRDataEvent extends DataEvent {

    private final Map<String, Object> parsedData;

    @SuppressWarnings("OverridableMethodCallInConstructor")
    public MSRDataEvent(Object source, Map<String, Object> parsedData) {
        // The status of 0 passed here is not used, because getStatus is overridden below.
        super(source, 0);
        this.parsedData = parsedData;
    }

    public DataEvent getDataEvent() {
        return this;
    }

    public Map<String, Object> getParsedData() {
        return parsedData;
    }

    @Override
    public int getStatus() {
        if (parsedData != null) {
            // Each length must be a boxed Byte, as parseMSR213E stores it. For example, lengths
            // 76, 37 and 0 pack to 76 + 9472 + 0 = 9548.
            int t1len = (byte) parsedData.get("TK1_LEN") & 0xFF;
            int t2len = (byte) parsedData.get("TK2_LEN") & 0xFF;
            int t3len = (byte) parsedData.get("TK3_LEN") & 0xFF;
            // pack the three track lengths into one status value, one byte each
            return t1len + (t2len << 8) + (t3len << 16);
        }
        return 0;
    }
}
