package com.pax.poslink;

/**
 * The outcome of one run of a transport: its code and a message ("SUCC" when every request was answered).
 */
public class ProcessTransResult {

    public enum ProcessTransResultCode { OK, ERROR, TimeOut }

    /**
     * Starts at ERROR, so a result nobody sets reports failure.
     */
    public ProcessTransResultCode Code = ProcessTransResultCode.ERROR;
    public String Msg = "";
}
