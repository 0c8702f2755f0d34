package com.pax.poslink;

import java.util.ArrayList;
import java.util.List;

/**
 * What the transports share: the requests to send (each a whole frame, STX data ETX LRC), the last reply without
 * its framing, the status a terminal reported, the result, and the transaction timer. The timeout (ms) runs from
 * initTran() and again from each request, when a transport sets the timer back to 0.
 */
abstract class ProcessBase {

    /**
     * Sent only through packCancelCommand.
     */
    static final String CANCEL_COMMAND = "A14";
    static final String PROTOCOL_VERSION = "1.28";

    ProcessTransResult transResult = new ProcessTransResult();
    Log m_log = new Log();
    TickTimer timer = new TickTimer();
    List<String> requestsList = new ArrayList<>();
    String response = "";
    int cancelFlag = 0;
    /**
     * Stays -1 until a terminal reports a status.
     */
    int reportedStatus = -1;
    /**
     * In milliseconds; the default 60000 is 600 ticks of TickTimer.
     */
    int timeOut = 60000;

    public abstract ProcessTransResult process() throws Exception;

    void initTran() {
        // Starts at ERROR, so a run that never sets OK reports failure.
        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
        transResult.Msg = "";
        response = "";
        // Restarts the timeout count for the whole transaction.
        timer.setTick(0);
    }

    boolean isTimeout() {
        // Integer division turns ms into 100 ms ticks: 150 gives 1 tick, and anything under 100
        // gives 0, so it times out at once.
        if (timer.getTick() < timeOut / 100) {
            return false;
        }
        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        transResult.Msg = "TIME OUT";
        return true;
    }

    /** Appends the cancel request frame: STX command FS version ETX LRC. */
    void packCancelCommand(StringBuffer sb) {
        // FS separates the command from the version. The LRC covers command through ETX but not
        // STX.
        String data = CANCEL_COMMAND + (char) 0x1c + PROTOCOL_VERSION + (char) 0x03;
        sb.append((char) 0x02).append(data).append((char) common.lrc(data));
    }
}
