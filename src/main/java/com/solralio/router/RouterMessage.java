package com.solralio.router;

import java.util.HashMap;
import java.util.Map;

/**
 * A message passed between the serial port, the device and the services: named values such as
 * MSGTYPE (103 raw device data, 111 queued JavaPOS data), BINARYDATA, STRINGDATA, MSRRESPCMD (the
 * reply code) and ERRORCODE/ERRORCODEEX/ERRORLOCUS.
 */
public class RouterMessage {

    /**
     * This is a plain HashMap: setting a name again replaces its value, getValue gives null for an
     * unset name, and nothing is synchronized.
     */
    private final Map<String, Object> m_values = new HashMap<String, Object>();

    public void setValue(String name, Object value) {
        m_values.put(name, value);
    }

    public Object getValue(String name) {
        return m_values.get(name);
    }
}
