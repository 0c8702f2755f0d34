/*
 * Wraps the raw magnetic-stripe track bytes, and optionally the per-track encrypted bytes plus
 * security and authentication blocks, as a JavaPOS DataEvent. Both constructors pack the four
 * track lengths into the event status through setStatus, so a listener can read every length from
 * status alone. getDataEvent hands out a plain DataEvent that keeps the source and status but
 * drops all byte payloads.
 */
package com.evlalio.service;

import jpos.events.DataEvent;
import jpos.util.tracing.Tracer;

public class MSRDataEvent extends DataEvent {
    protected byte[] track1;
    protected byte[] track2;
    protected byte[] track3;
    protected byte[] track4;
    
    protected byte[] track1Encryption;
    protected byte[] track2Encryption;
    protected byte[] track3Encryption;
    protected byte[] track4Encryption;
    
    protected byte[] additionalSecurityInfo;
    protected byte[] cardAuthenticationData;

    public MSRDataEvent(Object source,byte []t1,byte []t2,byte []t3,byte []t4) {
        super(source,0);
        // A null track counts as length 0, so status reports it as empty while its getter still
        // returns null.
        int t1len=t1==null?0:t1.length;
        int t2len=t2==null?0:t2.length;
        int t3len=t3==null?0:t3.length;
        int t4len=t4==null?0:t4.length;
        setStatus(t1len,t2len,t3len,t4len);

        Tracer.getInstance().println("t1 len="+t1len+", t2 len"+t2len+", t3 len"+t3len+", t4 len"+t4len);

        // The arrays are stored by reference, so any change the caller makes to them later shows
        // up through the getters.
        track1 = t1;
        track2 = t2;
        track3 = t3;
        track4 = t4;
    }
    
    public MSRDataEvent(Object source,
    		byte[] t1, byte[] t2, byte[] t3, byte[] t4,
    		byte[] t1Enc, byte[] t2Enc, byte[] t3Enc, byte[] t4Enc,
    		byte[] addtlSecurityInfo, byte[] cardAuthData)
    {
        super(source,0);
        int t1len=t1==null?0:t1.length;
        int t2len=t2==null?0:t2.length;
        int t3len=t3==null?0:t3.length;
        int t4len=t4==null?0:t4.length;
        setStatus(t1len,t2len,t3len,t4len);

        track1 = t1;
        track2 = t2;
        track3 = t3;
        track4 = t4;
        track1Encryption = t1Enc;
        track2Encryption = t2Enc;
        track3Encryption = t3Enc;
        track4Encryption = t4Enc;
        additionalSecurityInfo = addtlSecurityInfo;
        cardAuthenticationData = cardAuthData;
    }

    public byte[] getTrack1() { return track1; }

    public byte[] getTrack2() { return track2; }

    public byte[] getTrack3() { return track3; }

    public byte[] getTrack4() { return track4; }
    
    public byte[] getTrack1Encryption() { return track1Encryption; }

    public byte[] getTrack2Encryption() { return track2Encryption; }

    public byte[] getTrack3Encryption() { return track3Encryption; }

    public byte[] getTrack4Encryption() { return track4Encryption; }
    
    public byte[] getAdditionalSecurityInfo() { return additionalSecurityInfo; }

    public byte[] getCardAuthenticationData() { return cardAuthenticationData; }

    /**
     * Each length takes one byte of status, with track1 in the lowest byte. For example, lengths
     * 76, 37, 0 and 0 give 76 + (37 << 8) = 9548. Lengths are added without masking, so a value
     * above 255 carries into the next track's byte.
     */
    public void setStatus(int t1len,int t2len,int t3len,int t4len) {
        status = t1len + ( t2len<<8) + ( t3len<<16) + (t4len<<24);
    }
    /**
     * Builds a base-type event for listeners that take only DataEvent. It keeps source and status,
     * so the packed lengths survive, but the track arrays are lost.
     */
    public DataEvent getDataEvent() {
        return new DataEvent(source,status);
    }
}
