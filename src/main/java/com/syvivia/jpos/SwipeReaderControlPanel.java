/*
 * Swing window that drives a magnetic stripe reader through the JavaPOS MSR control. Buttons call
 * open, claim, release and close on the logical device "MSR", and check boxes set device enabled,
 * data events, auto disable, freeze events and the tracks to read. Every user action starts a
 * short one-shot timer, and its tick calls enableControls, which re-reads the control's state and
 * enables or checks each control to match. Data events replace the text area with the parsed card
 * fields, while error events and JposExceptions are appended below a separator line.
 */
package com.syvivia.jpos;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.Timer;

import jpos.JposConst;
import jpos.JposException;
import jpos.MSR;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;

/**
 * Acts as its own listener for UI actions, for the update timer's tick and for the reader's data
 * and error events, so actionPerformed must tell these sources apart.
 */
public class SwipeReaderControlPanel extends JFrame
										implements ActionListener, DataListener, 
										 ErrorListener, Runnable
{
// Data Members

	// The magnetic Stripe Reader object
	MSR magStripeReader;
	
	// A multi line text area to display data to
	JTextArea textArea;
	
	// UI components
	JButton openButton,closeButton,claimButton,releaseButton,clearButton;
	JCheckBox deviceEnabledCheckBox,dataEventEnabledCheckBox,
			autoDisableCheckBox,freezeEventsCheckBox;
	JCheckBox readTrack1Box, readTrack2Box, readTrack3Box;
	
	// Timer to stall UI updates so that we don't touch the UI while processing
	// events
	Timer updateTimer;

	/**
	 * Number of cards printed since start or since the Clear button; printData increments it
	 * before printing, so the first swipe shows 1.
	 */
	long lTotalReadCount;

	// Main
	public static void main(String[] args)
	{
		// Two independent windows are opened one above the other, each with its own MSR control;
		// since each exits on close, closing either window ends the whole process.
		SwipeReaderControlPanel appPanel = new SwipeReaderControlPanel();
		appPanel.setBounds(20, 60 , 700, 500);
		appPanel.setVisible(true);

		SwipeReaderControlPanel appPanel2 = new SwipeReaderControlPanel();
		appPanel2.setBounds(20, 600 , 700, 500);
		appPanel2.setVisible(true);
	}

	// Constructor
	public SwipeReaderControlPanel()
	{
		super("Swipe Reader Control Panel");

		// Closing the window ends the JVM, not just this frame.
		this.setDefaultCloseOperation(EXIT_ON_CLOSE);
		
		lTotalReadCount = 0;
		
		// Setup UI
		setupUI();

		// Setup jpos service objects
		try
		{
			// A failure here is written into the text area instead of aborting construction, so
			// the window still appears.
			setupService();
		}
		catch (Exception je)
		{
			appendMessage("Exception: " + je);
		}

		// Setup timer
		updateTimer = new Timer(50, this);
		// Non-repeating, so each start gives a single tick 50 ms later, which reaches
		// actionPerformed with the timer as its source.
		updateTimer.setRepeats(false);
	}

	// Setup the service objects
	void setupService() throws JposException
	{
		// Listeners are attached before the device is opened, and enableControls then sets the
		// first button states from the still-closed control.
		magStripeReader = new MSR();
		magStripeReader.addDataListener(this);
		magStripeReader.addErrorListener(this);
		enableControls();
	}

	void setupUI()
	{
		textArea = new JTextArea(10, 50);
		textArea.setEditable(false);
		textArea.setFont(new Font("MonoSpaced", Font.PLAIN, 12));
		

		openButton = new JButton("Open");
		claimButton = new JButton("Claim");
		releaseButton = new JButton("Release");
		closeButton = new JButton("Close");
		clearButton = new JButton("Clear");

		readTrack1Box = new JCheckBox("Read Track1 Data");
		readTrack2Box = new JCheckBox("Read Track2 Data");
		readTrack3Box = new JCheckBox("Read Track3 Data");

		deviceEnabledCheckBox = new JCheckBox("Device Enabled");
		dataEventEnabledCheckBox = new JCheckBox("Data Events Enabled");
		autoDisableCheckBox = new JCheckBox("Auto Disable");
		freezeEventsCheckBox = new JCheckBox("Freeze Events");

		openButton.addActionListener(this);
		closeButton.addActionListener(this);
		clearButton.addActionListener(this);
		claimButton.addActionListener(this);
		releaseButton.addActionListener(this);
		autoDisableCheckBox.addActionListener(this);
		freezeEventsCheckBox.addActionListener(this);
		deviceEnabledCheckBox.addActionListener(this);
		dataEventEnabledCheckBox.addActionListener(this);
		readTrack1Box.addActionListener(this);
		readTrack2Box.addActionListener(this);
		readTrack3Box.addActionListener(this);

		// Buttons and things
		JPanel buttonPanel = new JPanel(new FlowLayout());

		// Panesl for Checkboxes
		JPanel ckPanel = new JPanel(new BorderLayout());
		JPanel ckPanelLine1 = new JPanel(new FlowLayout());
		JPanel ckPanelLine2 = new JPanel(new FlowLayout());
		ckPanel.add(ckPanelLine1, BorderLayout.NORTH);
		ckPanel.add(ckPanelLine2, BorderLayout.SOUTH);
		
		// Add buttons
		buttonPanel.add(openButton);
		buttonPanel.add(claimButton);
		buttonPanel.add(releaseButton);
		buttonPanel.add(closeButton);
		buttonPanel.add(clearButton);

		// Add checkboxes
		ckPanelLine1.add(deviceEnabledCheckBox);
		ckPanelLine1.add(dataEventEnabledCheckBox);
		ckPanelLine1.add(autoDisableCheckBox);
		ckPanelLine1.add(freezeEventsCheckBox);

		ckPanelLine2.add(readTrack1Box);
		ckPanelLine2.add(readTrack2Box);
		ckPanelLine2.add(readTrack3Box);

		JPanel controlsPanel = new JPanel(new BorderLayout(4,4));
		controlsPanel.add(buttonPanel, BorderLayout.NORTH);
		controlsPanel.add(ckPanel, BorderLayout.SOUTH);

		// Display panel
		JPanel displayPanel = new JPanel(new BorderLayout(4,4));
		displayPanel.add(new JScrollPane(textArea), BorderLayout.CENTER);
		displayPanel.add(controlsPanel, BorderLayout.SOUTH);

		// Lay it all out
		getContentPane().add(displayPanel, BorderLayout.CENTER);
		
		// All three tracks start checked; the mask is only sent to the control when one of these
		// boxes is toggled.
		readTrack1Box.setSelected(true);
		readTrack2Box.setSelected(true);
		readTrack3Box.setSelected(true);
	}

	// Event Handler for buttons
	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		// Local copy of the field, used by every branch below.
		MSR magStripeReader = this.magStripeReader;
	
		try
		{
			// Each branch performs one user action. Afterwards any source other than the timer
			// starts the timer, and the timer's own tick calls enableControls, so a refresh
			// follows every action.
			if (source == clearButton)
			{
				textArea.setText("");
				lTotalReadCount = 0;
			}
			else if (source == openButton)
				magStripeReader.open("MSR");
			else if (source == claimButton)
				magStripeReader.claim(1000);
			else if (source == releaseButton)
				magStripeReader.release();
			else if (source == closeButton)
				magStripeReader.close();
			else if (source == deviceEnabledCheckBox)
				magStripeReader.setDeviceEnabled(deviceEnabledCheckBox.isSelected());
			else if (source == dataEventEnabledCheckBox)
				magStripeReader.setDataEventEnabled(dataEventEnabledCheckBox.isSelected());
			else if (source == autoDisableCheckBox)
				magStripeReader.setAutoDisable(autoDisableCheckBox.isSelected());
			else if (source == freezeEventsCheckBox)
				magStripeReader.setFreezeEvents(freezeEventsCheckBox.isSelected());
			else if ((source == readTrack1Box) || (source == readTrack2Box) || (source == readTrack3Box))
			{
				// Track bit mask: 1 = track 1, 2 = track 2, 4 = track 3
				int iReadTracks = 0;
				// Example: with tracks 1 and 3 checked and track 2 cleared, the mask is 1 | 4 = 5.
				if (readTrack1Box.isSelected())
					iReadTracks |= 1;
				if (readTrack2Box.isSelected())
					iReadTracks |= 2;
				if (readTrack3Box.isSelected())
					iReadTracks |= 4;

				// Sent whenever any of the three track boxes changes, always as the full mask of
				// all three boxes.
				magStripeReader.setTracksToRead(iReadTracks);
			}
			
			// Control from the timer? If so, we might need to do an update
			if (source == updateTimer)
				enableControls();
			else
				updateTimer.start();
			
		}
		catch (JposException je)
		{
			// Covers failures of the device call and of enableControls on a timer tick, shown as a
			// stack trace in the text area.
			reportException(je);
		}
	}
	
// DataListener method
	public void dataOccurred(DataEvent de)
	{
		try
		{
			// Each data event wipes the display first, so only the latest card and the running
			// count stay visible.
			clearMessage();
			printData();
		}
		catch (JposException je)
		{
			reportException(je);
		}
		// The timer is started even when reading failed, so the controls still refresh, for
		// example after auto disable has switched the device off.
		updateTimer.start();
	}

// ErrorListener method
	public void errorOccurred(ErrorEvent ee)
	{
		// Errors are appended rather than replacing earlier output.
		appendMessage("Error occured: ErrorEvent = " + ee);
		updateTimer.start();
	}

// Other support methods

	void printData() throws JposException
	{
		MSR msr = this.magStripeReader;
		
		StringWriter strWriter = new StringWriter();
		PrintWriter pw = new PrintWriter(strWriter);
		
		pw.println("#####  Data parsed from card  #####");							
		// Track bytes are turned into text with the platform default charset.
		pw.println("  track1 data    = [" + new String(msr.getTrack1Data()) + "]");
		pw.println("  track2 data    = [" + new String(msr.getTrack2Data()) + "]");
		pw.println("  track3 data    = [" + new String(msr.getTrack3Data()) + "]");
		pw.println("  accountNumber  = [" + msr.getAccountNumber() + "]");
		pw.println("  expirationDate = [" + msr.getExpirationDate() + "]");
		pw.println("  firstName      = [" + msr.getFirstName() + "]");
		pw.println("  middleInitial  = [" + msr.getMiddleInitial() + "]");
		pw.println("  serviceCode    = [" + msr.getServiceCode() + "]");
		pw.println("  suffix         = [" + msr.getSuffix() + "]");
		pw.println("  surname        = [" + msr.getSurname() + "]");
		pw.println("  title          = [" + msr.getTitle() + "]");
		pw.println("  discretionary1 = [" + new String(msr.getTrack1DiscretionaryData()) + "]");
		pw.println("  discretionary2 = [" + new String(msr.getTrack2DiscretionaryData()) + "]");

		// Pre-increment, so the value shown already counts this card.
		pw.println("  total read          = [" + (++lTotalReadCount) + "]");

		appendMessage(strWriter.toString());
	}

	void enableControls() throws JposException 
	{
		MSR msr = this.magStripeReader;
		
		// Only the idle state counts as open, so a closed control, or one in any other state,
		// leaves only Open usable.
		boolean isOpen = (msr.getState() == JposConst.JPOS_S_IDLE);
		boolean isClaimed = isOpen && msr.getClaimed();
		// Both flags are forced false while not open, so the getters below run only on an idle
		// control.
		boolean isEnabled = isOpen && msr.getDeviceEnabled();

		{			
			openButton.setEnabled(!isOpen);
			claimButton.setEnabled(isOpen && !isClaimed);
			releaseButton.setEnabled(isOpen && isClaimed);
			// Close is offered only after the device has been released.
			closeButton.setEnabled(isOpen && (!isClaimed));
			// Device Enabled can be toggled only while claimed; the other toggles need the device
			// to be enabled.
			deviceEnabledCheckBox.setEnabled(isOpen && isClaimed);
			dataEventEnabledCheckBox.setEnabled(isEnabled);
			autoDisableCheckBox.setEnabled(isEnabled);
			freezeEventsCheckBox.setEnabled(isEnabled);

			readTrack1Box.setEnabled(isEnabled);
			readTrack2Box.setEnabled(isEnabled);
			readTrack3Box.setEnabled(isEnabled);
					
			// Show state
			deviceEnabledCheckBox.setSelected(isEnabled);
			// The check marks mirror the control's properties and are all cleared while not open.
			dataEventEnabledCheckBox.setSelected(isOpen && msr.getDataEventEnabled());
			autoDisableCheckBox.setSelected(isOpen && msr.getAutoDisable());
			freezeEventsCheckBox.setSelected(isOpen && msr.getFreezeEvents());

		}
	}

	void reportException(Exception e)
	{
		StringWriter strWriter = new StringWriter();
		PrintWriter pw = new PrintWriter(strWriter);
		// The full stack trace goes into the text area, not to the console.
		e.printStackTrace(pw);
		appendMessage(strWriter.toString());
	}

	void appendMessage(String message)
	{
		// Rebuilds the whole text with the message and a separator line, then moves the caret to
		// the end so the scroll pane shows the newest output.
		textArea.setText(textArea.getText() + message + "\n" + 
				"-----------------------------------------------------------------\n");
		textArea.setCaretPosition(textArea.getDocument().getLength());
	}
	
	void clearMessage()
	{
		textArea.setText("");
	}

	/**
	 * Refreshes the controls, sending any failure to standard error instead of the text area.
	 */
	public void run()
	{
		try
		{
			enableControls();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
