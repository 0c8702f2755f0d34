package com.pax.poslink;

import java.util.Arrays;

class ProcessUart extends ProcessBase {
    private serialPort m_uart = null;
    private String portNum = "";
    private String baudRate = "";

    public ProcessUart(String portNum, String baudRate) {
        this.portNum = portNum;
        this.baudRate = baudRate;

        m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(),
                "CommType = UART, SerialPort = " + portNum + ", Baudrate = " + baudRate);
    }

    @Override
    public ProcessTransResult process()throws Exception{
        // obtain the external class
        if(ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) != null &&
                ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) == null) {
            m_uart = new serialPort_VR100();
        } else if(ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) == null &&
                ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) != null) {
            m_uart = new serialPort_VR7000();
        } else if(ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR100) != null &&
                ExternalClass.getExtClass(ExternalClass.CLASSTYPE.UART_CASIO_VR7000) != null){
            transResult.Msg = "Loaded Multiple External UART Jar";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return transResult;
        } else {
            transResult.Msg = "No External UART Jar";
            m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
            return transResult;
        }

        initTran();
        int iRet = m_uart.open(portNum, baudRate);
        if (iRet < 0) {
            transResult.Msg = "OPEN SERIAL PORT FAILED" + iRet;
            m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
            return transResult;
        }

        if(isTimeout()) {
            m_uart.close();
            m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
            return transResult;
        }

        for(int i = 0; i<requestsList.size(); i++) {
            reportedStatus = -1;
            cancelFlag = 0;
            response = "";
            timer.setTick(0);
            m_log.writeLog(1, Log._FILE_(),Log._LINE_(),Log._FUNC_(),"Sending Start "+i);
            iRet = UARTSendLimit(requestsList.get(i));
            m_log.writeLog(1, Log._FILE_(),Log._LINE_(),Log._FUNC_(),"Sending Ret "+i+":"+iRet);
            if(iRet < 0) {
                transResult.Msg = "SEND DATA ERROR";
                m_uart.close();
                m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
                return transResult;
            }

            if(isTimeout()) {
                m_uart.close();
                return transResult;
            }

            String recv = "";
            m_log.writeLog(1, Log._FILE_(),Log._LINE_(),Log._FUNC_(),"Recving Start "+i);
            iRet = UARTRecv(recv, timeOut);
            m_log.writeLog(1, Log._FILE_(),Log._LINE_(),Log._FUNC_(),"Recving Ret"+i+":"+iRet);

            if(iRet == -2) {
                transResult.Msg = "SESSION END";
                m_uart.close();
                response = "";
                return transResult;

            } else if(iRet < 0) {
                transResult.Msg = "RECV DATA ERROR";
                m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
                m_uart.close();
                response = "";
                return transResult;
            }

            if(response.length() < 15 || !response.substring(9, 15).contains("000000")) {
                transResult.Msg = "RECV DATA ERROR";
                m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
                m_uart.close();
                return transResult;
            }
        }

        m_uart.close();
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        transResult.Msg = "SUCC";
        return transResult;
    }

    private int UARTSendLimit(String buf) {
        int iRet = 0;
        if(buf.length() > 255) {//limit operation
            m_uart.reset();

            int count =  buf.length() / 255;
            if(buf.length() % 255 != 0) {
                count = count + 1;
            }

            int ii = 0;
            for(ii = 0;ii < 3;ii++) {
                int offsetcount = 0;
                for(int i = 0;i < count;i++){
                    String temp = "";
                    if(i == count - 1) {
                        temp = buf.substring(offsetcount);
                    } else {
                        temp = buf.substring(offsetcount, offsetcount + 255);
                    }

                    if(isTimeout()) {
                        m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
                        return -1;
                    }

                    iRet = m_uart.writeData(temp);
                    if(iRet < 0) {
                        transResult.Msg = "Send Data Error";
                        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                        m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
                        return -2;
                    }
                    offsetcount = offsetcount + 255;
                }

                byte[] bRecv = new byte[2];
                int iReaded = 0;
                int iStart = timer.getTick();

                do {
                    if(isTimeout()) {
                        m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
                        return -1;
                    }
                    iReaded = m_uart.readData(bRecv, 1);
                    m_log.writeLog(1, Log._FILE_(),Log._LINE_(),Log._FUNC_(),iReaded +bRecv.toString());
                    if(iReaded == 1) {
                        m_log.writeLog(1, Log._FILE_(),Log._LINE_(),Log._FUNC_(),"+++READ CHAR"+bRecv[0]);
                        break;
                    }
                    m_log.writeLog(1, Log._FILE_(),Log._LINE_(),Log._FUNC_(),"+++READ CHAR ERROR");
                    m_log.writeLog(1, Log._FILE_(),Log._LINE_(),Log._FUNC_(),"+++READ CHAR LEN"+String.valueOf(iReaded));
                } while(timer.getTick() - iStart < 30);

                // ACK
                if(bRecv[0] == 6) {
                    m_log.writeLog(1, Log._FILE_(),Log._LINE_(),Log._FUNC_(),"+++ACK RECEIVED" +(timer.getTick() - iStart));
                    return 0;
                }
            }

            if(ii == 3) {
                transResult.Msg = "SEND DATA ERROR";
                transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
                m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
                return -3;
            } else {
                return 0;
            }
        } else {
            iRet = UARTSend(buf);
            if(iRet < 0) {
                return iRet;
            } else {
                return 0;
            }
        }
    }

    private int UARTSend(String buf) {
        int iRet = -1;
        byte[] bRecv = new byte[2];

        int i = 0;
        for(i = 0;i < 3;i++){
            bRecv[0] = 0;

            if(isTimeout()) {
                m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
                return -1;
            }

            iRet = 0;
            m_uart.reset();
            iRet = m_uart.writeData(buf);
            if(iRet < 0) {
                transResult.Msg = "SEND DATA ERROR";
                m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
                return -2;
            }

            int iReaded = 0;
            int iStart = timer.getTick();
            do {
                if(isTimeout()) {
                    m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
                    return -1;
                }

                iReaded = m_uart.readData(bRecv, 1);
            } while(iReaded != 1&&(timer.getTick() - iStart < 30));

            // ACK
            if(bRecv[0] == 6)
                return 0;
        }

        if(i == 3) {
            transResult.Msg = "SEND DATA ERROR";
            m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
            return -3;
        } else {
            transResult.Msg = "SEND DATA ERROR";
            m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
            return -1;
        }
    }

    private int UARTRecv(String recv, int iTimeOut) {
        int iRet = 0;
        int[] iRecvLen = new int[2];
        byte[] sRecvBuf = new byte[5 * 1024];
        byte[] sRecvBufStatus = null;
        Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte) 0);
        int statusLen = 0;
        iRecvLen[0] = 5 * 1024;
        iRet = RecvUartByETX(sRecvBuf, iRecvLen, iTimeOut);

        int reqlen = 0;
        String seq = "\u001c";
        String temp = new String(sRecvBuf, 0, iRecvLen[0]);
        String[] items = temp.split(seq);
        if(items.length >= 7 && items[2].equals("A09")) {
            reqlen = Integer.parseInt(items[6]);
        } else {
            reqlen = 20 * 1024;
        }

        byte[] returnBuf = new byte[reqlen + 100];
        sRecvBufStatus = new byte[reqlen + 100];
        Arrays.fill(returnBuf, 0, returnBuf.length, (byte) 0);
        Arrays.fill(sRecvBufStatus, 0, sRecvBufStatus.length, (byte) 0);

        if (iRet == 0) {
            int iNak = 0;
            byte[] sTmp = new byte[2];
            while (iNak < 5) {
                if(isTimeout()) {
                    m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
                    return -2;
                }

                int iTmp = uart_read(sTmp, 1, 3000);
                if (iTmp <= 0) {
                    iNak++;
                    m_uart.reset();
                    String sSednTmp = "";
                    sSednTmp = sSednTmp + '\u0006';
                    m_uart.writeData(sSednTmp);
                    continue;
                }
                // EOT
                if (sTmp[0] == 4) {
                    if(statusLen == 0) {
                        Arrays.fill(sRecvBufStatus, 0, sRecvBufStatus.length, (byte)0);
                        System.arraycopy(sRecvBuf, 2, sRecvBufStatus, 0, iRecvLen[0] - 3);

                        Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte)0);

                        System.arraycopy(sRecvBufStatus, 0, returnBuf, 0, iRecvLen[0] - 3);
                        returnBuf[iRecvLen[0] - 3] = 3;
                        iRecvLen[0]  = iRecvLen[0] - 2;
                    } else {
                        System.arraycopy(sRecvBuf, 2, sRecvBufStatus, statusLen, iRecvLen[0] - 3);

                        statusLen = statusLen + iRecvLen[0] - 3;
                        sRecvBufStatus[statusLen] = 3;
                        Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte)0);
                        System.arraycopy(sRecvBufStatus, 0, returnBuf, 0, statusLen + 1);

                        iRecvLen[0] = statusLen + 1;
                    }
                    iNak = 0;
                } else if (sTmp[0] == 2) { // STX
                    if (sRecvBuf[0] == 0x31) {
                        System.arraycopy(sRecvBuf, 2, sRecvBufStatus, statusLen, iRecvLen[0] - 3);
                        statusLen = statusLen +  iRecvLen[0] - 3;

                        iNak = 0;
                        iRecvLen[0] = 5 * 1024;
                        Arrays.fill(sRecvBuf, 0, sRecvBuf.length, (byte)0);
                        int ii = RecvUartByETXwithoutSTX(sRecvBuf,iRecvLen, iTimeOut);
                        if (ii != 0 ) {
                            if(ii == -1) {
                                return -1;
                            }
                            return -3;
                        } else {
                            continue;
                        }
                    } else {
                        transResult.Msg = "Recv Error";
                        m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
                        return -1;
                    }
                } else {
                    iNak++;
                    m_uart.reset();
                    String sSednTmp = "";
                    sSednTmp = sSednTmp + '\u0015';
                    m_uart.writeData(sSednTmp);
                    continue;
                }
                break;
            }
            if (iNak == 5)
                return -3;
            response = "";
            String changeTmp = new String(returnBuf);
            recv = "";
            recv = changeTmp;
            int totalLen = changeTmp.indexOf(0);
            response = changeTmp.substring(0, totalLen - 1);
            return 0;
        } else if (iRet == -1) {
            transResult.Msg = "Recv First Error";
            m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
            return -1;
        } else if (iRet == -2) {
            transResult.Msg = "Session End";
            m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
            return -2;
        } else {
            transResult.Msg = "Recv timeout";
            m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
            return -3;
        }
    }

    private int RecvUartByETX(byte[] sRecvBuf, int[] iRecvLen, int iTimeOut){
        int iRetries = 0;
        int iRecved = 0;
        int iGotETX = 0;
        int iGotLRC = 0;
        byte cRecvCh = 0;
        byte[] sRecved = new byte[20*1024];
        byte[] sRecv = new byte[2];
        String sep = "";//separator
        sep = sep + (char)28;

        int iStart = timer.getTick();
        int iMax = iRecvLen[0];

        Arrays.fill(sRecved, 0, sRecved.length, (byte)0);
        while(iRetries++ < 3) {
            while (timer.getTick() - iStart < iTimeOut / 100) {
                if(isTimeout())
                {
                    iRecvLen[0] = 0;
                    m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
                    return -2;
                }

                if(1 == cancelFlag){//Need to send cancel command
                    StringBuffer sb = new StringBuffer();
                    packCancelCommand(sb);
                    m_uart.reset();
                    int ret = m_uart.writeData(sb.toString());
                    if(ret < 0){
                        transResult.Msg = "Send cancel command error";
                        m_log.writeLog(0,Log._FILE_(),Log._LINE_(),Log._FUNC_(),transResult.Msg);
                        return -1;
                    }
                    cancelFlag = 2;//Set the flag,send cancel command already
                }
                Arrays.fill(sRecv,0,sRecv.length,(byte)0);
                int iRet = uart_read(sRecv, 1, 500);
                switch (iRet) {
                    case 0:
                        break;
                    case 1:
                        if (iRecved == 0) {
                            // EOT
                            if (sRecv[0] == 4) {
                                m_log.writeLog(1, Log._FILE_(), Log._LINE_(), Log._FUNC_(), Log.Convert2Hex(String.valueOf(sRecv), 1));
                                return -2;
                            }
                            // wait for STX
                            if (sRecv[0] != 2)
                                continue;
                        } else {
                            if (iGotETX == 1)
                                iGotLRC = 1;
                            // ETX
                            if (sRecv[0] == 3)
                                iGotETX = 1;
                        }
                        sRecved[(iRecved++)] = sRecv[0];
                        break;
                    default:
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Recv data error");
                        return -1;
                }
                if (iMax == iRecved) {
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Recv size beyond Max size " + 4 * 1024 + " bytes");
                    cRecvCh = 21;
                }
                if ((cRecvCh == 0) && (iGotLRC == 0)) {
                    continue;
                }
                if (iGotLRC != 0) {
                    String sLrc = new String(sRecved);
                    sLrc = sLrc.substring(1, iRecved - 1);
                    if (sRecved[iRecved - 1] == common.lrc(sLrc)) {
                        if (sLrc.substring(2, 5).contentEquals("A35")) {
                            String[] items = sLrc.substring(2, sLrc.length() - 1).split(sep);
                            if (!items[4].isEmpty()) {
                                reportedStatus = Integer.parseInt(items[4]);
                                cRecvCh = 0;
                                iRecved = 0;
                                Arrays.fill(sRecved, 0, sRecved.length, (byte) 0x00);
                                iGotLRC = 0;
                                iGotETX = 0;
                                iStart = timer.getTick();
                                continue;
                            }
                        }
                        cRecvCh = 6;
                    } else {
                        transResult.Msg = "LRC Verify Error";
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                        cRecvCh = 21;
                    }
                }

                m_uart.reset();
                byte[] bTmp = new byte[1];
                bTmp[0] = cRecvCh;
                String sSendTmp = "";
                sSendTmp = new String(bTmp);
                iRet = m_uart.writeData(sSendTmp);
                if (iRet < 0) {
                    transResult.Msg = "send data Error";
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -1;
                }

                if (cRecvCh == 6) {
                    iRecvLen[0] = iRecved - 2;
                    Arrays.fill(sRecvBuf, 0, iRecvLen[0] + 1, (byte) 0);
                    System.arraycopy(sRecved, 1, sRecvBuf, 0, iRecvLen[0]);
                    return 0;
                }
                cRecvCh = 0;
                iRecved = 0;//reset
                Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
                iGotLRC = 0;
                iGotETX = 0;
                break;
            }
        }
        iRecvLen[0] = 0;
        transResult.Msg = "TIME OUT";
        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
        return -3;
    }

    private int RecvUartByETXwithoutSTX(byte[] sRecvBuf, int[] iRecvLen, int iTimeOut){
        int iRetries = 0;
        int iRecved = 0;
        int iGotETX = 0;
        int iGotLRC = 0;
        byte cRecvCh = 0;
        byte[] sRecved = new byte[20*1024];
        byte[] sRecv = new byte[2];
        String sep = "";
        sep = sep + (char)28;

        int iStart = timer.getTick();
        int iMax = iRecvLen[0];

        Arrays.fill(sRecved, 0, sRecved.length, (byte)0);
        while(iRetries++ < 3) {
            while (timer.getTick() - iStart < iTimeOut / 100) {
                if (isTimeout()) {
                    iRecvLen[0] = 0;
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -2;
                }
                Arrays.fill(sRecv, 0, sRecv.length, (byte)0);
                int iRet = uart_read(sRecv, 1, 500);
                switch (iRet) {
                    case 0:
                        break;
                    case 1:
                        // skip a leading STX
                        if ((iRecved == 0) && (sRecv[0] == 2))
                            continue;
                        if (iGotETX == 1)
                            iGotLRC = 1;
                        // ETX
                        if (sRecv[0] == 3)
                            iGotETX = 1;
                        sRecved[(iRecved++)] = sRecv[0];
                        break;
                    default:
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Recv error");
                        return -1;
                }
                if (iMax == iRecved) {
                    cRecvCh = 21;
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "Recv size beyond Max size");
                }
                if ((cRecvCh == 0) && (iGotLRC == 0)) {
                    continue;
                }
                if (iGotLRC != 0) {
                    String sLrc = new String(sRecved);
                    sLrc = sLrc.substring(0, iRecved - 1);
                    if (sRecved[iRecved - 1] == common.lrc(sLrc)) {
                        if (sLrc.substring(2, 5).contentEquals("A35")) {
                            String[] items = sLrc.substring(2, sLrc.length() - 1).split(sep);
                            if (!items[4].isEmpty()) {
                                reportedStatus = Integer.parseInt(items[4]);
                                cRecvCh = 0;
                                iRecved = 0;
                                Arrays.fill(sRecved, 0, sRecved.length, (byte) 0x00);
                                iGotLRC = 0;
                                iGotETX = 0;
                                iStart = timer.getTick();
                                continue;
                            }
                        }
                        cRecvCh = 6;
                    } else {
                        transResult.Msg = "LRC Verify Error";
                        cRecvCh = 21;
                        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    }
                }
                m_uart.reset();
                byte[] bTmp = new byte[1];
                bTmp[0] = cRecvCh;
                String sSendTmp = "";
                sSendTmp = new String(bTmp);
                iRet = m_uart.writeData(sSendTmp);
                if (iRet < 0) {
                    transResult.Msg = "send data Error";
                    m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
                    return -1;
                }

                if (cRecvCh == 6) {
                    iRecvLen[0] = iRecved - 1;
                    Arrays.fill(sRecvBuf, 0, iRecvLen[0] + 1, (byte) 0);
                    System.arraycopy(sRecved, 0, sRecvBuf, 0, iRecvLen[0]);
                    return 0;
                }
                cRecvCh = 0;
                iRecved = 0;
                Arrays.fill(sRecved, 0, sRecved.length, (byte) 0);
                iGotLRC = 0;
                iGotETX = 0;
                break;
            }
        }
        iRecvLen[0] = 0;
        transResult.Code = ProcessTransResult.ProcessTransResultCode.TimeOut;
        transResult.Msg = "TIME OUT";
        m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), transResult.Msg);
        return -3;
    }

    private int uart_read(byte[] buf, int expLen, int timems) {

        int recvLen = 0;
        int iStart = timer.getTick();
        byte[] recv = new byte[1024];

        while (timer.getTick() - iStart < timems / 100 && recvLen < expLen) {
            int iRet = m_uart.readData(recv, expLen - recvLen);
            if (iRet > 0) {
                System.arraycopy(recv, 0, buf, recvLen, iRet);
                recvLen += iRet;
            } else if (iRet < 0) {
                m_log.writeLog(0, Log._FILE_(), Log._LINE_(), Log._FUNC_(), "ReadData error");
                return -1;
            }
        }
        return recvLen;
    }
}
