/*
 * Console program that opens the logical device "MSR" through the JavaPOS MSR control and claims
 * it. It enables the device and its data events, with sentinels transmitted and decoded data
 * parsed, and then registers itself for data and error events. On each data event it prints the
 * track data and parsed card fields when debug output is on, then turns data events back on for
 * the next swipe. Errors are printed only under debug.
 */
package com.syvivia.jpos;

import jpos.JposException;
import jpos.MSR;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.util.DefaultProperties;
import jpos.util.JposProperties;

/**
 *  A test program for MagStripeReader JavaPOS class.
 */
public class SwipeReaderTest implements DataListener, ErrorListener
{
    /**
     * True only when the system property syvivia.msr.debug is exactly the string "true". It gates
     * every line this class prints.
     */
    public static boolean DEBUG = 
        "true".equals(System.getProperty("syvivia.msr.debug"));

    /**
     * Set by main after the device is configured, and read by the data handler.
     */
    private MSR magStripeReader;

    /**
     *  The main program for SwipeReaderTest class
     *
     *@param  args The command line arguments
     */
    public static void main(String args[]) throws Exception
    {

        JposProperties props = new DefaultProperties();
        // The loaded JavaPOS properties are printed only when debug is on.
        props.loadJposProperties();
        if (DEBUG)
        {
            System.out.println("JPOS properties = " + props);
        }

        // Called before open("MSR"). Service debug output is then forced on, whatever this class's
        // own flag says.
        SwipeReaderService.createAndRegisterJposEntry();
        SwipeReaderService.DEBUG = true;

        MSR magStripeReader = new MSR();
        magStripeReader.open("MSR");
        // Waits up to 1000 ms for exclusive access and throws, ending main, if it cannot be had.
        magStripeReader.claim(1000);
        magStripeReader.setDeviceEnabled(true);
        magStripeReader.setDataEventEnabled(true);
        // Both settings come after enabling and before any listener is attached.
        magStripeReader.setTransmitSentinels(true);
        magStripeReader.setParseDecodeData(true);

        if (DEBUG)
        {
            System.out.println("Device open and configured");
        }

        SwipeReaderTest me = new SwipeReaderTest();
        me.magStripeReader = magStripeReader;

        // Listeners are attached last, after data events have already been enabled.
        magStripeReader.addDataListener(me);
        magStripeReader.addErrorListener(me);
    }

    public void dataOccurred(DataEvent de)
    {
        try
        {
            // Print swipe data
            this.printData(magStripeReader);
            // Data events are disabled on delivery; re-enable them for the next swipe.
            magStripeReader.setDataEventEnabled(true);
        }
        catch (JposException je)
        {
            // Read or re-enable failures are reported only under debug.
            if (DEBUG)
            {
                System.out.println("Error: " + je);
            }
        }
    }

    public void errorOccurred(ErrorEvent ee)
    {
        if (DEBUG)
        {
            // Error events are otherwise ignored, and data events are not re-enabled here.
            System.out.println("##### Error occured: " + ee);
        }
    }

    // Get the information from the card and print them
    void printData(MSR msr) throws JposException
    {
        // With debug off, none of the control's getters are called at all.
        if (DEBUG)
        {
            System.out.println("#####  Data parsed from card  #####");
            System.out.println("  track1 data    = [" + 
                               new String(msr.getTrack1Data()) + "]");
            System.out.println("  track2 data    = [" + 
                               new String(msr.getTrack2Data()) + "]");
            System.out.println("  track3 data    = [" + 
                               new String(msr.getTrack3Data()) + "]");
            System.out.println("  accountNumber  = [" + msr.getAccountNumber() +
                               "]");
            System.out.println("  expirationDate = [" + msr.getExpirationDate() +
                               "]");
            System.out.println("  firstName      = [" + msr.getFirstName() + 
                               "]");
            System.out.println("  middleInitial  = [" + msr.getMiddleInitial() +
                               "]");
            System.out.println("  serviceCode    = [" + msr.getServiceCode() + 
                               "]");
            System.out.println("  suffix         = [" + msr.getSuffix() + "]");
            System.out.println("  surname        = [" + msr.getSurname() + "]");
            System.out.println("  title          = [" + msr.getTitle() + "]");
            System.out.println("  discretionary1 = [" + 
                               new String(msr.getTrack1DiscretionaryData()) + 
                               "]");
            System.out.println("  discretionary2 = [" + 
                               new String(msr.getTrack2DiscretionaryData()) + 
                               "]");
        }
    }

}
