/*
 * Runs a list of request strings over a Bluetooth link and reads each reply into the inherited
 * response field. process checks that the external Bluetooth class is present, connects once, and
 * then handles each request in turn. It sends the request with BLUETOOTHSend, which splits it into
 * chunks of up to 255 characters and waits for an ACK byte after the last one. It then reads the
 * reply with BLUETOOTHRecv, which collects STX…ETX+LRC packets through the two RecvBlueTooth
 * methods, answers each with ACK or NAK, and joins continuation packets until EOT. transResult,
 * response, reportedStatus, cancelFlag, timer and timeOut are not declared here, so they come from
 * ProcessBase; every failure sets transResult.Msg and returns early.
 */
package com.pax.poslink;

import java.util.Arrays;

class ProcessBt extends ProcessBase {

    /**
     * Link object, created anew in each process call; the send and receive helpers all use it and
     * assume process has already connected it.
     */
    private bluetooth icomm = null;
    private Object context = null;
    private Class<?> contextType = null;
    String macAddr = "";

    /**
     * @param macAddr the MAC address of the Bluetooth device
     */
    public ProcessBt(Object context, Class<?> contextType, String macAddr) {
        this.context = context;
        this.contextType = contextType;
        this.macAddr = macAddr;
    }

    @Override
    public ProcessTransResult process () throws Exception {

        // Without the external Bluetooth class the link cannot be built, so process returns before
        // connecting, with transResult unchanged apart from Msg.
        if (null == ExternalClass.getExtClass(ExternalClass.CLASSTYPE.BT)) {
            transResult.Msg = "No External BLUETOOTH Jar";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return transResult;
        }

        // Called before the link object is created, so anything it sets up is in place before the
        // first send.
        initTran();

        icomm = new bluetooth(context,contextType,macAddr);

        // 2>connect to the POS terminal
        try {
            // The whole-transaction timeout is also used as the connect timeout.
            icomm.setConnectTimeout(timeOut);
            icomm.connect();
        }
        catch (BluetoothException e) {
            Log.exceptionLog(e.getMessage());
            transResult.Msg = "CONNECT ERROR";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return transResult;
        }

        // 3>receive/send data
        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "CONNECTED");
        try {
        for(int i = 0; i < requestsList.size(); i++) {

            // Per-request state is cleared here: a cancel request, the last status reported in an
            // A35 frame, the previous reply, and the tick counter that the receive windows measure
            // from.
            cancelFlag = 0;
            reportedStatus = -1;
            response = "";
            timer.setTick(0);

            // 4> send data
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Sending Start " + i);
            int iRet = 0;
            iRet = BLUETOOTHSend(requestsList.get(i));
            if (iRet < 0)
            {
                transResult.Msg = "SEND DATA ERROR";
                icomm.disconnect();
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + " " + iRet);
                return transResult;
            }
            // 5> recv data
            if (isTimeout()) {
                icomm.disconnect();
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(),   transResult.Msg);
                return transResult;
            }
            String recv = "";
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Recving Start " + i);
            // The reply comes back through the response field, not through recv.
            iRet = BLUETOOTHRecv(recv,timeOut);
            if (iRet < 0)
            {
                transResult.Msg = "RECV DATA ERROR";
                icomm.disconnect();
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg + " " + iRet);
                return transResult;
            }

            // 6> check the last response code
            if( response.length() < 15 || !response.substring(9,15).contains("000000")) {
                transResult.Msg = "RECV DATA ERROR";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                icomm.disconnect();
                return transResult;
            }
        }
        } catch (RuntimeException e) {
            icomm.disconnect();
            throw e;
        }
        icomm.disconnect();

        // Reached only after every request got a reply that passed the code check.
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    /**
     * Returns 0 once the whole buffer is sent, or the first negative code from BLUETOOTHSendLimit.
     * Example: 600 chars gives count 600/255 = 2, plus 1 for the remainder, so 3. Chunks 0–254 and
     * 255–509 go out with isMulti true and no ACK wait; chars 510–599 go out last and wait for the
     * ACK. A buffer of exactly 255 chars takes the single-send path.
     */
    private int BLUETOOTHSend(String buf)
    {
        int iRet = 0;
        if (buf.length() > 255)
        {
            icomm.reset();
            boolean isMulti = false;
            // Ceiling division: one extra chunk when the length is not a multiple of 255.
            int count = buf.length() / 255;
            if (buf.length() % 255 != 0)
            {
                count++;
            }
            String temp = "";
            int offsetcount = 0;
            for (int i = 0; i < count; i++)
            {
                if (i == (count - 1))
                {
                    isMulti = false;
                    // The last chunk takes everything that is left, which can be shorter than 255.
                    temp = buf.substring(offsetcount);
                }
                else
                {
                    isMulti = true;
                    temp = buf.substring(offsetcount, offsetcount + 255);
                }

                // 发送数据
                m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "count " + count + " send str:" + temp);
                iRet = BLUETOOTHSendLimit(isMulti, temp);
                if (iRet < 0)
                {
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "SendLimit error " + iRet);
                    return iRet;
                }
                offsetcount += 255;
            }
        }
        else
        {
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "buf =" + buf);
            iRet = BLUETOOTHSendLimit(false, buf);
            if (iRet < 0)
            {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "SendLimit error " + iRet);
                return iRet;
            }
        }

        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "send all data success");
        return 0;
    }

    /**
     * Makes at most three attempts. Each one resets the link, sends buf and, for a final chunk,
     * waits up to 3000 for one byte. 0x06 (ACK) returns 0. Any other byte, an empty read or a
     * receive exception uses up the attempt. The codes are: -1 the overall timeout was hit, -2 the
     * send itself failed (no retry), -3 three attempts passed without an ACK.
     */
    private int BLUETOOTHSendLimit(boolean isMulti, String buf)
    {
        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "start bluetooth send");
        int i = 0;
        byte bRecv[] = new byte[2];
        for (i = 0; i < 3; i++)
        {
            // 发送数据
            if (isTimeout())
            {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -1;
            }
            try {
                icomm.reset();
                icomm.send(buf.getBytes());
            }
            catch (BluetoothException e) {
                Log.exceptionLog(e.getMessage());
                transResult.Msg = "SEND DATA ERROR";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -2;
            }

            // 如果是多包中的非末包，则不需要等待ACK
            if (isMulti)
            {
                return 0;
            }

            // 等待对端回复ACK
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "wait for ACK...");

            icomm.setTransTimeout(3000);
            try {
                bRecv = icomm.recv(1);
                // An empty read counts as a used attempt, because continue moves the for loop on.
                if (bRecv.length == 0) continue;
                if (bRecv[0] != 0x06)
                {
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "READ Not ACK" + bRecv[0] + " TRY RESEND");
                }
                else
                {
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "RECV ACK, return");
                    return 0;
                }
            }
            catch (BluetoothException e) {
                Log.exceptionLog(e.getMessage());
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "RECV ERROR, TRY RESEND");
            }
        }

        // i is 3 whenever the loop ran out, so the -3 code marks the missing ACK.
        if (i == 3)
        {
            transResult.Msg = "SEND DATA ERROR";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "SEND DATA ADD RECV ACK ERROR");
            return -3;
        }
        else
        {
            transResult.Msg = "SEND DATA ERROR";
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return -4;
        }
    }
    /**
     * The first packet is read with its STX, and its payload plus ETX is left in sRecvBuf. Each
     * packet drops two leading payload bytes and its ETX, and the rest is appended to
     * sRecvBufStatus. After an EOT (0x04) the joined data, ending in ETX, goes to returnBuf, and
     * response is cut from it. The codes are 0 success, -1 protocol or link error, -2 overall
     * timeout, -3 receive timeout or too many bad control bytes.
     */
    private int BLUETOOTHRecv(String recv,int iTimeOut)
    {

        int iRet = 0;
        int iRecvLen[] = new int[2];

        byte sRecvBuf[] = new byte[5120];
        Arrays.fill(sRecvBuf,0,sRecvBuf.length,(byte)0);
        // 0、 接收
        iRecvLen[0] = 5120;


        // 接收
        iRet = RecvBlueToothByETX(sRecvBuf, iRecvLen, iTimeOut);
        if (iRet == 0)
        {

            int recv_len = 0;
            int status_len = 0;
            String temp = new String(sRecvBuf, 0, iRecvLen[0]);
            String seq = "" + (char) 0x1C;
            String[] items = temp.split(seq);
            // Fields are split on 0x1C. When field 2 is "A09", field 6 is parsed as the expected
            // reply length and sizes the buffers; otherwise 20*1024 is used. A non-numeric field 6
            // throws from parseInt.
            if (items.length >= 7 && items[2].equals("A09"))
            {
                recv_len = Integer.parseInt(items[6]);
            }
            else
            {
                recv_len = 20*1024;
            }

            byte returnBuf[] = new byte[recv_len + 100];
            byte sRecvBufStatus[] = new byte[recv_len + 100];

            Arrays.fill(returnBuf,0,returnBuf.length,(byte)0);
            Arrays.fill(sRecvBufStatus,0,sRecvBufStatus.length,(byte)0);

            //除去包头包尾
            int iNak = 0;
            byte sTmp[] = new byte[2];

            // After each acknowledged packet, one control byte decides what happens next. EOT
            // finishes the reply. STX starts a continuation packet. Any other byte sends a NAK
            // (0x15). A receive exception sends an ACK. Each NAK or ACK sent here adds one to
            // iNak, and five of them give -3.
            while (iNak < 5)
            {
                if (isTimeout())
                {
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    iRet = -2;
                    return iRet;
                }
                try {
                    icomm.setTransTimeout(30000);
                    sTmp = icomm.recv(1);
                    // An empty read does not add to iNak, so only isTimeout can end a wait that
                    // gets nothing.
                    if (sTmp.length == 0) continue;

                    if (sTmp[0] == 4)
                    {
                        // The last packet's data plus the trailing ETX must fit in sRecvBufStatus
                        // before any copy; otherwise -1.
                        if (!packetFits(iRecvLen[0], status_len, sRecvBufStatus))
                        {
                            transResult.Msg = "Recv Error";
                            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                            return -1;
                        }
                        if (status_len == 0)
                        {

                            Arrays.fill(sRecvBufStatus, 0, sRecvBufStatus.length, (byte)0);
                            // Single-packet reply. Example: payload "0XABCDEF"+ETX gives iRecvLen
                            // 9. The 6 bytes "ABCDEF" are copied, ETX goes into returnBuf[6], and
                            // iRecvLen becomes 7.
                            System.arraycopy(sRecvBuf, 2, sRecvBufStatus, 0, iRecvLen[0] - 3);

                            Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte)0);
                            System.arraycopy(sRecvBufStatus, 0, returnBuf, 0, iRecvLen[0] - 3);
                            returnBuf[iRecvLen[0] - 3] = 0x03;
                            iRecvLen[0] = iRecvLen[0] - 2;
                            break;
                        }
                        else
                        {
                            // Multi-packet reply: the last packet's data is appended after what
                            // earlier packets added, and ETX is written right after it.
                            System.arraycopy(sRecvBuf, 2, sRecvBufStatus, status_len, iRecvLen[0] - 3);
                            status_len += iRecvLen[0] - 3;
                            sRecvBufStatus[status_len] = 0x03;

                            Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte)0);
                            System.arraycopy(sRecvBufStatus, 0, returnBuf, 0, status_len + 1);
                            iRecvLen[0] = status_len + 1;
                            break;
                        }

                    }
                    // 如果是STX(1)，接收下一包
                    else if (sTmp[0] == 0x02)
                    {
                        // A continuation is accepted only when the previous packet's first payload
                        // byte is '1' and its data fits; otherwise the reply is rejected with -1.
                        if (sRecvBuf[0] == '1' && packetFits(iRecvLen[0], status_len, sRecvBufStatus))
                        {

                            // 去包头包尾
                            System.arraycopy(sRecvBuf, 2, sRecvBufStatus, status_len, iRecvLen[0] - 3);
                            status_len += iRecvLen[0] - 3;
                            iNak = 0;
                            // The byte cap is reset for the next packet. That packet arrives
                            // without STX, because the STX was already read above, so the STX-less
                            // reader is used.
                            iRecvLen[0] = 5120;
                            Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte)0);
                            int iNextRet = RecvBlueToothtByETXwithoutSTX(sRecvBuf, iRecvLen, iTimeOut);
                            if (iNextRet != 0)
                            {
                                // A -1 from the next read stays -1; its -2 or -3 is reported as a
                                // time out, -3.
                                if (iNextRet == -1)
                                {
                                    transResult.Msg = "Recv Error";
                                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                                    return -1;
                                }
                                transResult.Msg = "TIME OUT";
                                transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
                                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                                return -3;
                            }

                        }
                        else
                        {
                            transResult.Msg = "Recv Error";
                            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                            return -1;
                        }
                    }
                    // 如果不是STX或EOT，发NAK
                    else
                    {
                        // 发NAK
                        iNak++;

                        icomm.reset();
                        String sSednTmp = "";
                        char cTmp = (char)0x15;
                        sSednTmp += cTmp;
                        try {
                            icomm.send(sSednTmp.getBytes());
                            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "recv not STX or EOT, continue");

                            continue;
                        }
                        catch (BluetoothException e) {
                            Log.exceptionLog(e.getMessage());
                            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "send NAK error");

                            return -1;
                        }
                    }
                }
                catch (BluetoothException e) {
                    Log.exceptionLog(e.getMessage());
                    // 发ACK
                    iNak++;

                    icomm.reset();
                    String sSednTmp = "";
                    char cTmp = (char)0x06;
                    sSednTmp += cTmp;
                    try {
                        icomm.send(sSednTmp.getBytes());
                    }
                    catch (BluetoothException e1) {
                        Log.exceptionLog(e1.getMessage());
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "send ACK error");

                        return -1;
                    }
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "recv error, continue to recv");

                    continue;
                }
            }

            // 失败
            if (iNak == 5)
            {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "recv error");

                iRet = -3;
                return iRet;
            }

            // 拷贝
            response = "";

            String changeTmp = "";
            changeTmp = new String(returnBuf);
            recv = "";
            recv = changeTmp;
            // The buffers were zero-filled, so the first NUL marks the end of the data. A result
            // below 1 means there was no data before it.
            int totalLen = changeTmp.indexOf(0);
            if (totalLen < 1)
            {
                transResult.Msg = "Recv Error";
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                return -1;
            }

            // Drops the last char, which is the ETX, so the example above gives response "ABCDEF".
            response = changeTmp.substring(0, totalLen - 1);
            m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "recv success, m_sResponse = " + response);

        }
        // 错误
        else if (iRet == -1)
        {
            transResult.Msg = "Recv First Error";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return -1;
        }
        // 超时
        else
        {
            transResult.Msg = "Recv timeout";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return -3;
        }

        return 0;

    }

    /**
     * True when packetLen-3 data bytes, plus one ETX byte, fit at offset with room to spare in
     * dest. Example: packetLen 9, offset 0, dest length 120 gives 0+6+1 = 7 < 120, so true.
     * packetLen 2 gives dataLen -1, so false. The long cast keeps a large offset from overflowing
     * int.
     */
    private static boolean packetFits(int packetLen, int offset, byte[] dest)
    {
        int dataLen = packetLen - 3;
        return dataLen >= 0 && offset >= 0 && (long) offset + dataLen + 1 < dest.length;
    }

    /**
     * Reads one STX-framed packet a byte at a time, each read with a 500 timeout. The first byte
     * must be STX (0x02) or the frame is NAKed at once. The byte after ETX (0x03) is taken as the
     * LRC. Reaching iMax bytes also forces a NAK. On success the reply is ACKed and sRecvBuf holds
     * the payload plus ETX. The codes are 0 success, -1 a send failed, -2 overall timeout, -3 the
     * tick window ran out.
     */
    private int RecvBlueToothByETX(byte sRecvBuf[], int[] iRecvLen, int iTimeOut)
    {
        int iRetries = 0;
        int iRecved = 0;
        int iGotETX = 0;
        int iGotLRC = 0;
        byte cRecvCh = 0;
        byte sRecved[] = new byte[20480];
        byte sRecv[] = new byte[2];
        int iStart;
        int iMax;


        String sep = "";
        char cTmp = (char)0x1c;
        sep += cTmp;
        iStart = timer.getTick();
        iMax = iRecvLen[0];
        Arrays.fill(sRecved,0,sRecved.length,(byte)0);



        while (iRetries++ < 3)
        {
            // The window is measured in timer ticks against iTimeOut/100; for example, iTimeOut
            // 60000 allows 600 ticks from iStart.
            while (timer.getTick() - iStart < iTimeOut / 100)
            {
                if (isTimeout())
                {
                    iRecvLen[0] = 0;
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -2;
                }


                // A cancel request sends the cancel command once, and cancelFlag 2 keeps it from
                // being sent again while reading goes on for the reply.
                if (1 == cancelFlag)   //user cancel
                {
                    StringBuffer sb = new StringBuffer();
                    packCancelCommand(sb);
                    try
                    {
                        icomm.reset();
                        icomm.send(sb.toString().getBytes());
                    }
                    catch (BluetoothException e)
                    {
                        Log.exceptionLog(e.getMessage());
                        transResult.Msg = "Send cancel command error";
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        return -1;
                    }
                    // Send cancel command only once, and then getting response mandatorily
                    cancelFlag = 2;

                }
                // recv returns no bytes when nothing arrives in time

                Arrays.fill(sRecv, 0, sRecv.length, (byte)0);

                // 接收
                try {
                    icomm.setTransTimeout(500);
                    sRecv = icomm.recv(1);
                    if (sRecv.length == 0) continue;

                    if (iRecved == 0)
                    {
                        if (sRecv[0] != 0x02) cRecvCh = 0x15;
                    }
                    else
                    {
                        if (iGotETX == 1) iGotLRC = 1;
                        if (sRecv[0] == 0x03) iGotETX = 1;
                    }
                    sRecved[iRecved++] = sRecv[0];
                }
                catch (BluetoothException e) {
                    Log.exceptionLog(e.getMessage());


                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "recv error, continue to recv...");

                    continue;
                }

                if (iMax == iRecved) cRecvCh = 0x15;
                // Bytes keep being collected until a NAK is due or the LRC byte has arrived.
                if (cRecvCh == 0 && iGotLRC == 0) continue;

                if (iGotLRC != 0)
                {
                    String sLrc = new String(sRecved);
                    // The LRC is checked over everything between STX and the LRC byte, so the ETX
                    // is included.
                    sLrc = sLrc.substring(1, iRecved - 1);
                    if (sRecved[iRecved - 1] != common.lrc(sLrc))
                    {
                        transResult.Msg = "LRC Verify Error";
                        cRecvCh = 0x15;
                    }
                    else
                    {
                        // A valid frame with "A35" at chars 2–4 carries a status in field 4. That
                        // status is stored in reportedStatus, the frame is dropped without an ACK
                        // or NAK, and the tick window restarts, so status frames can extend the
                        // wait.
                        if(sLrc.length() >= 5 && sLrc.substring(2,5).contentEquals("A35")) {


                            String[] items = sLrc.substring(2,sLrc.length() - 1).split(sep);
                            if (items.length > 4 && !items[4].isEmpty()) {
                                reportedStatus = Integer.parseInt(items[4]);
                                cRecvCh = 0;
                                iRecved = 0;
                                Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
                                iGotLRC = 0;
                                iGotETX = 0;
                                iStart = timer.getTick();
                                continue;
                            }
                        }

                        cRecvCh = 0x06;
                    }
                }

                //send ack or nack
                icomm.reset();
                byte bTmp[] = new byte[1];
                bTmp[0] = cRecvCh;

                String sSendTmp = "";
                sSendTmp = new String(bTmp);
                try {
                    icomm.send(sSendTmp.getBytes());
                } catch (BluetoothException e) {
                    Log.exceptionLog(e.getMessage());
                    transResult.Msg = "send data Error";
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -1;
                }

                // ACK
                if (cRecvCh == 0x06)
                {
                    // STX and LRC are removed and the ETX is kept. Example: STX + 8 data bytes +
                    // ETX + LRC = 11 bytes received gives length 9.
                    iRecvLen[0] = iRecved - 2;
                    Arrays.fill(sRecvBuf, 0, iRecvLen[0] + 1, (byte)0);


                    System.arraycopy(sRecved, 1, sRecvBuf, 0, iRecvLen[0]);
                    return 0;
                }
                else
                {
                    // After a NAK, all frame state is cleared so the sender's retransmission is
                    // read from its first byte.
                    cRecvCh = 0;
                    iRecved = 0;
                    Arrays.fill(sRecved, 0, sRecved.length, (byte)0);
                    iGotLRC = 0;
                    iGotETX = 0;
                }
            }
        }

        iRecvLen[0] = 0;
        transResult.Msg = "TIME OUT";
        transResult.Code  = ProcessTransResult.ProcessTransResultCode.TimeOut;
        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);

        return -3;
    }

    /**
     * Works like RecvBlueToothByETX, except that the caller has already read the STX. Byte 0 here
     * is payload, so there is no STX check and no cancel handling, and an LRC mismatch NAKs
     * without setting Msg. It uses the same return codes and leaves sRecvBuf holding the payload
     * plus ETX.
     */
    private int RecvBlueToothtByETXwithoutSTX(byte sRecvBuf[], int[] iRecvLen, int iTimeOut)
    {
        int iRetries = 0;
        int iRecved = 0;
        int iGotETX = 0;
        int iGotLRC = 0;
        byte cRecvCh = 0;
        byte sRecved[] = new byte[20480];
        byte sRecv[] = new byte[2];
        int iStart;
        int iMax;


        String sep = "";
        char cTmp = (char)0x1c;
        sep += cTmp;

        iStart = timer.getTick();
        iMax = iRecvLen[0];

        Arrays.fill(sRecved,0,sRecved.length,(byte)0);



        while (iRetries++ < 3)
        {
            while (timer.getTick() - iStart < iTimeOut / 100)
            {
                if (isTimeout())
                {
                    iRecvLen[0] = 0;
                    return -2;
                }


                // recv returns no bytes when nothing arrives in time

                Arrays.fill(sRecv, 0, sRecv.length, (byte)0);

                // 接收
                try {
                    icomm.setTransTimeout(500);
                    sRecv = icomm.recv(1);
                    if (sRecv.length == 0) continue;


                    if (iGotETX == 1) iGotLRC = 1;
                    if (sRecv[0] == 0x03) iGotETX = 1;
                    sRecved[iRecved++] = sRecv[0];
                }
                catch (BluetoothException e) {
                    Log.exceptionLog(e.getMessage());


                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "recv error, continue to recv...");

                    continue;
                }

                if (iMax == iRecved) cRecvCh = 0x15;
                if (cRecvCh == 0 && iGotLRC == 0) continue;

                if (iGotLRC != 0)
                {
                    String sLrc = new String(sRecved);
                    // Here the LRC covers bytes 0 up to, but not including, the LRC byte: the
                    // payload plus ETX.
                    sLrc = sLrc.substring(0, iRecved - 1);
                    if (sRecved[iRecved - 1] != common.lrc(sLrc))
                    {

                        cRecvCh = 0x15;
                    }
                    else
                    {
                        if(sLrc.length() >= 5 && sLrc.substring(2,5).contentEquals("A35")) {


                            String[] items = sLrc.substring(2,sLrc.length() - 1).split(sep);
                            if (items.length > 4 && !items[4].isEmpty()) {

                                reportedStatus = Integer.parseInt(items[4]);
                                cRecvCh = 0;
                                iRecved = 0;
                                Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
                                iGotLRC = 0;
                                iGotETX = 0;
                                iStart = timer.getTick();
                                continue;
                            }
                        }

                        cRecvCh = 0x06;
                    }
                }
                //send ack or nack
                icomm.reset();
                byte bTmp[] = new byte[1];
                bTmp[0] = cRecvCh;

                String sSendTmp = "";
                sSendTmp = new String(bTmp);
                try {
                    icomm.send(sSendTmp.getBytes());
                } catch (BluetoothException e) {
                    Log.exceptionLog(e.getMessage());
                    transResult.Msg = "send data Error";
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -1;
                }

                // ACK
                if (cRecvCh == 0x06)
                {
                    // Only the LRC is removed, because no STX was stored. Example: 8 data bytes +
                    // ETX + LRC = 10 bytes gives length 9.
                    iRecvLen[0] = iRecved - 1;
                    Arrays.fill(sRecvBuf, 0, iRecvLen[0] + 1, (byte)0);


                    System.arraycopy(sRecved, 0, sRecvBuf, 0, iRecvLen[0]);
                    return 0;
                }
                else
                {
                    cRecvCh = 0;
                    iRecved = 0;
                    Arrays.fill(sRecved, 0, sRecved.length, (byte)0);
                    iGotLRC = 0;
                    iGotETX = 0;
                }

            }
        }

        iRecvLen[0] = 0;
        transResult.Msg = "TIME OUT";
        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), ">recv timeout");

        return -3;
    }

}
