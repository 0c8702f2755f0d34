// Stand-in for the terminal SDK's Java front (com.alnolix.rba_sdk, not to be had): a callback the application hands in.
// Only the declarations the device layer's RBA driver names; the terminal behind it is simulated (see RBA_API).
package com.alnolix.rba_sdk;

public interface LogTraceInterface {

    void Log(String line);
}
