/*
 * Shows a dialog for an interactive signature capture health check and registers it as data and
 * error listener on the device control. On each data event it ends capture, appends the device's
 * point array to an accumulated list, flattens every array captured so far into one array, and has
 * the panel draw it. Error events replace the top label with their codes. Closing the window, Pass
 * and Fail all end the check the same way: they call checkHealth(-1), remove both listeners and
 * dispose the dialog.
 */
package com.alnolix.jpos.services.telium;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import jpos.BaseControl;
import jpos.JposException;
import jpos.SignatureCapture;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;

public class SigCapHealthCheck extends JDialog implements DataListener, ErrorListener
{
	protected SignatureCapturePanel		m_SignatureCapturePanel;
	
	protected SignatureCapture			m_SignatureCapture;
	
	/**
	 * Running total of points across every array in m_VectorOfSigData; drawSignature sizes the
	 * flat array from it.
	 */
	private int							m_nLengthOfPointArray;			//size of captured points
	
	private Point[]						m_SignaturePoints;				//plot all points
	
	/**
	 * Each element is the Point[] fetched on one data event, kept in arrival order.
	 */
	private Vector						m_VectorOfSigData;				//array of signature data

	private JLabel						m_lblMessage;					//test result
		
	public SigCapHealthCheck(BaseControl signatureCapture, int index)
	{
		setTitle("SignatureCapture Health Check");

		// Throws ClassCastException if the control passed in is not a SignatureCapture.
		m_SignatureCapture = (SignatureCapture) signatureCapture;
		        
		m_SignatureCapture.addDataListener(this);
		m_SignatureCapture.addErrorListener(this);

		//one signature panel
		m_SignatureCapturePanel = new SignatureCapturePanel();
		m_SignatureCapturePanel.setBackground(Color.LIGHT_GRAY);

		//initialize sig data
		m_VectorOfSigData = new Vector();
		m_nLengthOfPointArray = 0;
		
		//add listener
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
				{
				try
				{
					//end health check
					m_SignatureCapture.checkHealth(-1);
				}
				catch (JposException ex)
				{
				}

				// Listeners are removed before disposal so later device events no longer reach the
				// closed dialog.
				m_SignatureCapture.removeDataListener(SigCapHealthCheck.this);
				m_SignatureCapture.removeErrorListener(SigCapHealthCheck.this);
				dispose();
			}
		});
		
		m_lblMessage = new JLabel("Please sign on device and press Enter!");		
        this.getContentPane().add(m_lblMessage, BorderLayout.NORTH);
		this.getContentPane().add(createSignaturePanel(), BorderLayout.CENTER);
		this.getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
		
		this.pack();
		this.setResizable(true);
		
		// A window close is left to the handler above, so it ends the check and detaches the
		// listeners before the dialog goes away.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}
	
	//signature panel
	public JPanel createSignaturePanel()
	{
		JPanel cp = new JPanel();
		cp.add( m_SignatureCapturePanel );
		return cp;
	}
	
	//button panel
	public JPanel createButtonPanel()
	{
		JPanel			cp	= new JPanel();
		
		//pass
		JButton			cb	= new JButton("Pass");
		
		cb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					//end health check
					m_SignatureCapture.checkHealth(-1);
				}
				catch	(JposException ex)
				{
				}

				m_SignatureCapture.removeDataListener(SigCapHealthCheck.this);
				m_SignatureCapture.removeErrorListener(SigCapHealthCheck.this);
				dispose();
			}
		});
		
		cp.add	(cb);

		//fail
		cb = new JButton("Fail");
		// Fail runs the same teardown as Pass and the window close.
		cb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ev)
			{
				try
				{
					//end health check
					m_SignatureCapture.checkHealth(-1);
				}
				catch	(JposException ex)
				{
				}

				m_SignatureCapture.removeDataListener(SigCapHealthCheck.this);
				m_SignatureCapture.removeErrorListener(SigCapHealthCheck.this);
				dispose();
			}
		});
		
		cp.add	(cb);

		return cp;
	}
      
	//get data and draw signature
	void createSignature() 
	{
		byte[]				rawdata;

		try
		{
			//just call it to stop.
			m_SignatureCapture.endCapture();
			
			//retrieve the rawdata
			rawdata = m_SignatureCapture.getRawData();
			
			m_SignatureCapture.getPointArray();
			
			// An array is added only when raw data came back, and each getPointArray call here
			// fetches it from the device again.
			if (rawdata != null)		//there is something to see
			{
				m_VectorOfSigData.addElement( m_SignatureCapture.getPointArray() );
				// The total keeps growing with each event, so the drawing covers every stroke
				// captured since the dialog opened.
				m_nLengthOfPointArray += m_SignatureCapture.getPointArray().length;
				drawSignature();
			}
		}
		catch( Exception ex ) 
		{
		}
	}
	
	//draw all captured data with one method
	void drawSignature()
	{	
		//change the data format
		m_SignaturePoints = new Point[m_nLengthOfPointArray];
		
		// j is the write offset into the flat array; for example, arrays of 3 and 5 points fill
		// slots 0-2 and 3-7, and j ends at 8.
		int 	i = 0, j = 0, k = 0;
		Point[]	pointarray;
		for (i = 0; i < m_VectorOfSigData.size(); i++)
		{
			pointarray = (Point[])m_VectorOfSigData.elementAt(i);
			
			// A null element or an overflow stops copying that array without advancing j; slots
			// left unfilled stay null.
			try
			{
				for (k = 0; k < pointarray.length; k++)
					m_SignaturePoints[j+k] = pointarray[k];
				
				j += pointarray.length;
			}
			catch(ArrayIndexOutOfBoundsException ex)
			{
				
			}
			catch(java.lang.NullPointerException np)
			{
				
			}	
		}	
		
		// An empty total draws nothing and leaves the previous drawing on the panel.
		if ((m_SignaturePoints != null) && (m_SignaturePoints.length > 0))
			m_SignatureCapturePanel.drawPoints(m_SignaturePoints);
	}
	
	//data listener
	public void dataOccurred(DataEvent e) 
	{
		// Each data event adds to the drawing rather than replacing it.
		createSignature();
	}

	//error listener
	public void errorOccurred(ErrorEvent e) 
	{
		StringBuffer msg = new StringBuffer();
		msg.append("   ErrorEvent:")
		.append("   ErrorCode: ").append(e.getErrorCode())
		.append("   ErrorCodeExtended: ").append(e.getErrorCodeExtended())
		.append("   ErrorLocus: ").append(e.getErrorLocus())
		.append("   ErrorResponse: ").append(e.getErrorResponse());
		
		// trim drops the leading spaces from the first field.
		m_lblMessage.setText(msg.toString().trim());
		
	}
}
