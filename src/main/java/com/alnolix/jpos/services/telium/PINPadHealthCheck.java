/*
 * Runs a PINPad health check dialog. On construction it registers itself as data and error
 * listener. Each data event either fills the encrypted PIN and KSN fields or reports cancellation,
 * while an error event puts its four codes into the top label. Every exit path calls checkHealth
 * with -1, ignoring any JposException, then removes both listeners and disposes the dialog.
 */
package com.alnolix.jpos.services.telium;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jpos.BaseControl;
import jpos.JposException;
import jpos.PINPad;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;

/**
 * This dialog shows PIN entry results and errors during a PINPad health check. Its listeners are
 * removed on close, and Pass and Fail both only end the check and close.
 */
public class PINPadHealthCheck extends JDialog implements DataListener, ErrorListener
{
  private PINPad m_PINPad; 
  private JTextField m_tfEncryptedPIN;
  private JTextField m_tfKSN;
  private JLabel     m_lblMessage;
  
  /**
   * The control must be a PINPad, or the cast throws ClassCastException before any listener is
   * added.
   */
  public PINPadHealthCheck(BaseControl pi_oPINPadDevice, int pi_nLevel)
  {
  	setTitle("PINPad Health Check");
    m_PINPad = (PINPad)pi_oPINPadDevice;
    m_PINPad.addDataListener(this);
    m_PINPad.addErrorListener(this);
  	
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        // Here checkHealth runs before the listeners are removed, so the dialog is still
        // registered during that call.
        try 
		    {
          m_PINPad.checkHealth(-1);
        }
      	
        catch(JposException e2)
        {/* Do nothing */
        }
      	
      	// PINPadHealthCheck.this is needed because a plain this would be the anonymous adapter,
      	// which was never registered.
      	m_PINPad.removeDataListener(PINPadHealthCheck.this);
      	m_PINPad.removeErrorListener(PINPadHealthCheck.this);
      	dispose();
      }//WindowClosing
    } );//addWindowListener

    m_lblMessage = new JLabel("Please use PINPad to enter your PIN");
    getContentPane().add(m_lblMessage, BorderLayout.NORTH);

    getContentPane().add(createLabelPanel(), BorderLayout.WEST);

    getContentPane().add(createPinDataPanel(), BorderLayout.CENTER);

    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

    pack();
    setResizable(true);
    // With DO_NOTHING_ON_CLOSE the dialog closes only through the handler above or the two
    // buttons.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
  }//PINPadHealthCheck

  private JPanel createLabelPanel()
  {
    JPanel pnlData = new JPanel();
    // Three rows with two labels leave the third row empty. It matches the three-row data panel,
    // so the PIN and KSN labels line up with their fields.
    pnlData.setLayout(new GridLayout(3,1));

    pnlData.add(new JLabel("PIN"));
    pnlData.add(new JLabel("KSN"));

    return(pnlData);
  }

  private JPanel createPinDataPanel()
  {
    JPanel pnlData = new JPanel();
    pnlData.setLayout(new GridLayout(3,1));

    // Kept in fields so dataOccurred can fill them later; both stay editable.
    m_tfEncryptedPIN = new JTextField("", 32);
    pnlData.add(m_tfEncryptedPIN);

    m_tfKSN = new JTextField("", 32);
    pnlData.add(m_tfKSN);

    return(pnlData);
  }
  
  public JPanel createButtonPanel()
  {
    JPanel        pnlActions = new JPanel();
   
    JButton btnPass = new JButton("Pass");
    btnPass.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent oEvent)
      {
        try
        {
          m_PINPad.checkHealth(-1);
        }
        catch(JposException e)
        {/* Do nothing */
        }
      	
        m_PINPad.removeDataListener(PINPadHealthCheck.this);
        m_PINPad.removeErrorListener(PINPadHealthCheck.this);
        dispose();
      }
    }); //addActionListener

    pnlActions.add(btnPass);

    JButton btnFail = new JButton("Fail");
    btnFail.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent oEvent)
      {
        try
        {
          m_PINPad.checkHealth(-1);
        }
        catch(JposException e)
        {/* Do nothing */
        }
      	
        m_PINPad.removeDataListener(PINPadHealthCheck.this);
        m_PINPad.removeErrorListener(PINPadHealthCheck.this);
        dispose();
      }
    }); //addActionListener

    pnlActions.add(btnFail);

    return pnlActions;
  }//createButtonPanel
  
  //implement DataListener methods
  public void dataOccurred(DataEvent event)
  {
    try
    {
      // Status 1 or 5 shows the PIN results, 2 reports cancellation, and any other status leaves
      // the dialog unchanged.
      int nStatus = event.getStatus();
      switch(nStatus)
      {
        case 1:
        case 5:
		       m_lblMessage.setText("Review results of PIN entry below.");
           // Either getter can throw JposException; it is printed, and any text already set stays.
           m_tfEncryptedPIN.setText(new String(m_PINPad.getEncryptedPIN()));
           m_tfKSN.setText(new String(m_PINPad.getAdditionalSecurityInformation()));
           break;
        case 2:
           m_lblMessage.setText("PIN entry cancelled by user!");
           break;
      }
    }
    catch(JposException e)
    {
      e.printStackTrace();
    }
  }
  
  public void errorOccurred(ErrorEvent event)
  {
    StringBuffer sb = new StringBuffer();
    // Each segment starts with spaces as a separator; trim removes the leading ones from the first
    // before the text goes into the label.
    sb.append("   ErrorEvent:   ErrorCode: ").append(event.getErrorCode());
    sb.append("   ErrorCodeExtended: ").append(event.getErrorCodeExtended());
    sb.append("   ErrorLocus: ").append(event.getErrorLocus());
    sb.append("   ErrorResponse: ").append(event.getErrorResponse());
    m_lblMessage.setText(sb.toString().trim());
  }
}//close class
