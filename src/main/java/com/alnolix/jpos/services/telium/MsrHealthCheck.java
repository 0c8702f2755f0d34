/*
 * Shows a Swing dialog that drives a manual MSR health check. It registers itself as data and
 * error listener on the MSR control, and each event rebuilds the centre grid to show the three
 * track strings, plus the four error codes when an ErrorEvent arrived. The operator ends the check
 * with Pass, Fail or the close box; each of these removes the listeners, calls checkHealth with
 * -1, disposes the dialog and clears the fields. getResult reports the last button choice, and
 * reset re-registers the listeners so the same dialog can be shown again. At level 3, each event
 * switches DataEventEnabled on; the close box always switches it off, and the buttons switch it
 * off only at level 3.
 */
package com.alnolix.jpos.services.telium;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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
import jpos.MSR;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.JposEvent;

/**
 * MsrHealthCheck.java
 */
public class MsrHealthCheck extends JDialog implements DataListener, ErrorListener
{
  /**
   * Taken from the constructor argument by a cast; all listener, health check and track data calls
   * go through it.
   */
  private MSR m_Msr;     
  /**
   * The four error fields are filled only by displayErrorData. They are placed in the grid only
   * when it is built for an ErrorEvent, and they stay editable, unlike the track fields.
   */
  private JTextField  m_tfErrorCode         = new JTextField("", 36);
  private JTextField  m_tfErrorCodeExtended = new JTextField("", 36);
  private JTextField  m_tfErrorLocus        = new JTextField("", 36);
  private JTextField  m_tfErrorResponse     = new JTextField("", 36);
  private JTextField  m_tfTrack1            = new JTextField("", 36);
  private JTextField  m_tfTrack2            = new JTextField("", 36);
  private JTextField  m_tfTrack3            = new JTextField("", 36);
  /**
   * Shared by every grid cell added through addComponent, giving a 5 pixel gap on each side.
   */
  private static final Insets m_insets        = new Insets(5,5,5,5);
  /**
   * Built once and then reused: later calls to createMessagePanel empty it and add a new label, so
   * the panel already placed in the NORTH region shows the new text.
   */
  private JPanel       m_pnlMessage = null;
  /**
   * Replaced by a new panel on each rebuild after the first, so only the latest one sits in the
   * CENTER region.
   */
  private JPanel       m_pnlData = null;
  private JPanel       m_pnlButton = null;
  /**
   * Only compared with 3: at that level events turn DataEventEnabled on and the buttons turn it
   * off.
   */
  private int         m_level;
  /**
   * Set by the Pass and Fail buttons; getResult returns true only after Pass.
   */
  private boolean m_bPass = false;

  /**
   * Starts false and changes only when Pass or Fail is pressed; reset and resetData leave it as it
   * is.
   */
  public boolean getResult()
  {
    return m_bPass;
  }
  /**
   * Constructor Declaration
   *
   * @param pi_oMSRDevice
   * @param pi_nLevel
   */
  public MsrHealthCheck(BaseControl pi_oMSRDevice, int pi_nLevel)
  {
    setTitle("MSR Health Check");
    // Throws ClassCastException if the control is not an MSR, before any listener is added.
    m_Msr = (MSR)pi_oMSRDevice;
    m_Msr.addDataListener(this);
    m_Msr.addErrorListener(this);
    m_level = pi_nLevel;

    // Track fields are read-only because they are filled from the control's track data.
    m_tfTrack1.setEditable(false);
    m_tfTrack2.setEditable(false);
    m_tfTrack3.setEditable(false);

    //Set up the dialog
    getContentPane().add(createMessagePanel("Please swipe your card on the Terminal"),
      BorderLayout.NORTH);
    // This first call builds the grid with track rows only. It is added here because
    // createDataPanel adds to the content pane only when it replaces an existing panel.
    getContentPane().add(createDataEventPanel(null), BorderLayout.CENTER);
    getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

    // Closing through the window's close box runs only this handler, since the default close
    // operation is set to do nothing below.
    addWindowListener(new WindowAdapter()
    {
      public void windowClosing(WindowEvent e)
      {
        try
        {
          // Removing the listeners first means no later event from the control reaches this
          // dialog.
          removeListeners();
          // Any JposException from checkHealth is ignored so the dialog still closes and resets.
          m_Msr.checkHealth(-1);
        }

        catch (JposException e2)
        { /* Do nothing */
        }

        dispose();
        resetData();
        // Unlike the buttons, the close box turns data events off at every level.
        setDataEventEnable(false);
      }//WindowClosing
    });//addWindowListener

    pack();
    setResizable(true);
    resetData();
    // With DO_NOTHING_ON_CLOSE the window goes away only through the dispose calls in the close
    // handler and the buttons.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
  }

  private void removeListeners()
  {
    m_Msr.removeDataListener(this);
    m_Msr.removeErrorListener(this);
  }

  public JPanel createButtonPanel()
  {
    // The panel and its two buttons are built once; later calls return the same panel.
    if (m_pnlButton == null)
    {
      m_pnlButton = new JPanel();
      JButton btnPass = new JButton("Pass");
      btnPass.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent oEvent)
        {
          // Recorded before the control calls; a JposException from checkHealth is ignored, so the
          // choice stands and the dialog still closes.
          m_bPass = true;
          try
          {
            removeListeners();
            m_Msr.checkHealth(-1);
          }
          catch (JposException eaJ)
          { /* Do nothing */
          }
          dispose();
          resetData();
          // Data events are switched off here only at level 3, matching the level-3 enabling in
          // dataOccurred and errorOccurred.
          if(m_level == 3)
            setDataEventEnable(false);
        }
      }); //addActionListener

      m_pnlButton.add(btnPass);

      JButton btnFail = new JButton("Fail");
      // The Fail button does what Pass does, but records a failed result.
      btnFail.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent oEvent)
        {
          m_bPass = false;
          try
          {
            removeListeners();
            m_Msr.checkHealth(-1);
          }
          catch (JposException eaJ)
          { /* Do nothing */
          }
          dispose();
          resetData();
          if(m_level == 3)
            setDataEventEnable(false);
        }
      }); //addActionListener

      m_pnlButton.add(btnFail);
    }

    return m_pnlButton;
  }//createButtonPanel


  /**
   * Either branch leaves the panel holding a single label with the given text in a FlowLayout.
   */
  public JPanel createMessagePanel(String pi_sMessage)
  {
    if (m_pnlMessage == null)
    {
      m_pnlMessage = new JPanel();
      m_pnlMessage.setLayout(new FlowLayout());
      
      m_pnlMessage.add(new JLabel(pi_sMessage));
    }
    else
    {
      m_pnlMessage.removeAll();
      m_pnlMessage.setLayout(new FlowLayout());
      m_pnlMessage.add(new JLabel(pi_sMessage));
    }

    return m_pnlMessage;
  }

  /**
   * Builds the grid as label and field rows. For an ErrorEvent, rows 0 to 3 hold the error fields
   * and rows 4 to 6 the tracks; otherwise the tracks take rows 0 to 2. The same field objects move
   * into each new panel, so their text carries over.
   */
  private JPanel createDataPanel(JposEvent pi_oJposEvent)
  {
    // Row counter: each label uses the current row, and its field then advances it.
    int             nVSpace  = 0;

    if (m_pnlData == null)
    {
      m_pnlData = new JPanel();
      GridBagLayout  gbLayout = new GridBagLayout();

      //set the gbLayout manager for our dialog
      m_pnlData.setLayout(gbLayout);
    }
    else
    {
      // The old panel is removed before the new one is added, so the CENTER region never holds two
      // data panels.
      getContentPane().remove(m_pnlData);
      
      m_pnlData = new JPanel();
      GridBagLayout  gbLayout = new GridBagLayout();
      
      //set the gbLayout manager for our dialog
      m_pnlData.setLayout(gbLayout);
      
      getContentPane().add(m_pnlData, BorderLayout.CENTER);

    }

    // A DataEvent or a null argument skips this block, so only the track rows are built.
    if(pi_oJposEvent != null && pi_oJposEvent instanceof ErrorEvent)
    {
      addComponent(m_pnlData, new JLabel("ErrorCode"),         0, nVSpace,   1, 1, GridBagConstraints.EAST,  GridBagConstraints.NONE, 0, 0);          
      addComponent(m_pnlData, m_tfErrorCode,                   1, nVSpace++, 1, 1, GridBagConstraints.WEST,  GridBagConstraints.NONE, 0, 0);
                                                               
      addComponent(m_pnlData, new JLabel("ErrorCodeExtended"), 0, nVSpace,   1, 1, GridBagConstraints.EAST,  GridBagConstraints.NONE, 0, 0);
      addComponent(m_pnlData, m_tfErrorCodeExtended,           1, nVSpace++, 1, 1, GridBagConstraints.WEST,  GridBagConstraints.NONE, 0, 0);
                                                               
      addComponent(m_pnlData, new JLabel("ErrorLocus"),        0, nVSpace,   1, 1, GridBagConstraints.EAST,  GridBagConstraints.NONE, 0, 0);
      addComponent(m_pnlData, m_tfErrorLocus,                  1, nVSpace++, 1, 1, GridBagConstraints.WEST,  GridBagConstraints.NONE, 0, 0);
                                                               
      addComponent(m_pnlData, new JLabel("ErrorResponse"),     0, nVSpace,   1, 1, GridBagConstraints.EAST,  GridBagConstraints.NONE, 0, 0);
      addComponent(m_pnlData, m_tfErrorResponse,               1, nVSpace++, 1, 1, GridBagConstraints.WEST,  GridBagConstraints.NONE, 0, 0);
    }
    
    addComponent(m_pnlData, new JLabel("Track1"),            0, nVSpace,   1, 1, GridBagConstraints.EAST,  GridBagConstraints.NONE, 0, 0);
    addComponent(m_pnlData, m_tfTrack1,                      1, nVSpace++, 1, 1, GridBagConstraints.WEST,  GridBagConstraints.NONE, 0, 0);
                                                             
    addComponent(m_pnlData, new JLabel("Track2"),            0, nVSpace,   1, 1, GridBagConstraints.EAST,  GridBagConstraints.NONE, 0, 0);
    addComponent(m_pnlData, m_tfTrack2,                      1, nVSpace++, 1, 1, GridBagConstraints.WEST,  GridBagConstraints.NONE, 0, 0);
                                                             
    addComponent(m_pnlData, new JLabel("Track3"),            0, nVSpace,   1, 1, GridBagConstraints.EAST,  GridBagConstraints.NONE, 0, 0);
    addComponent(m_pnlData, m_tfTrack3,                      1, nVSpace++, 1, 1, GridBagConstraints.WEST,  GridBagConstraints.NONE, 0, 0);
    
    return m_pnlData;
  }

  /**
   * Builds the track-only grid, since a DataEvent is never an ErrorEvent, then fills the track
   * fields from the control.
   */
  private JPanel createDataEventPanel(DataEvent pi_oDataEvent)
  {
    createDataPanel(pi_oDataEvent);
    displayTrackData();
    return m_pnlData;
  }

  /**
   * Rebuilds the grid with error rows above the track rows, then fills the error fields from the
   * event and the track fields from the control.
   */
  private JPanel createErrorEventPanel(ErrorEvent pi_oErrorEvent)
  {
    createDataPanel(pi_oErrorEvent);
    displayErrorData(pi_oErrorEvent);
    displayTrackData();
    return m_pnlData;
  }

  public void resetData()
  {
    // Returns the title, all seven fields and the prompt label to their starting state; it leaves
    // the listeners and the grid layout alone.
    setTitle("MSR Health Check");
    m_tfErrorCode.setText("");
    m_tfErrorCodeExtended.setText("");
    m_tfErrorLocus.setText("");
    m_tfErrorResponse.setText("");
    m_tfTrack1.setText("");
    m_tfTrack2.setText("");
    m_tfTrack3.setText("");
    createMessagePanel("Please swipe your card on the Terminal");
  }

  public void reset()
  {
    // Undoes what closing did: it clears the fields, re-adds the listeners that every close path
    // removed, and rebuilds the grid with track rows only before packing again.
    resetData();
    
    m_Msr.addDataListener(this);
    m_Msr.addErrorListener(this);
    
    createDataEventPanel(null);

    pack();
    setResizable(true);
    getContentPane().invalidate();
  }

  public void displayErrorData(ErrorEvent pi_oErrorEvent)
  {
    // Each int code is boxed so toString can format it as a decimal string for its field.
    Integer nErrorCode         = pi_oErrorEvent.getErrorCode();
    Integer nErrorCodeExtended = pi_oErrorEvent.getErrorCodeExtended();
    Integer nErrorLocus        = pi_oErrorEvent.getErrorLocus();
    Integer nErrorResponse     = pi_oErrorEvent.getErrorResponse();

    m_tfErrorCode.setText(nErrorCode.toString());   
    m_tfErrorCodeExtended.setText(nErrorCodeExtended.toString());   
    m_tfErrorLocus.setText(nErrorLocus.toString());   
    m_tfErrorResponse.setText(nErrorResponse.toString());   

  }

  // utility method to display the CardTrackData , if any.
  public void displayTrackData()
  {
    try
    {
      // All three tracks are read before any field is set, so a JposException on any read leaves
      // every track field unchanged. The bytes are decoded with the platform default charset.
      String sTrack1  = new String(m_Msr.getTrack1Data());
      String sTrack2  = new String(m_Msr.getTrack2Data());
      String sTrack3  = new String(m_Msr.getTrack3Data());
      
      m_tfTrack1.setText(sTrack1);   
      m_tfTrack2.setText(sTrack2);   
      m_tfTrack3.setText(sTrack3);   
    }
    catch(JposException e)
    {
      e.printStackTrace();
    }
  }

  public void dataOccurred(DataEvent e)
  {
    setTitle("MSR Health Check - Data Event occurred");
    // Rebuilding with track rows only drops any error rows left from an earlier error event.
    createDataEventPanel(e);

    pack();
    setResizable(true);
    getContentPane().invalidate();
 
    show();
    toFront();
    repaint();
    
    // At level 3, DataEventEnabled is set true again after each event, so the control can deliver
    // the next swipe.
    if(m_level == 3)
      setDataEventEnable(true);
  }

  public void errorOccurred(ErrorEvent e)
  {
    setTitle("MSR Health Check - Error Event occurred");
    // Rebuilds with the four error rows above the three track rows.
    createErrorEventPanel(e);

    pack();
    setResizable(true);
    getContentPane().invalidate();
 
    show();
    toFront();
    repaint();
    
    if(m_level == 3)
      setDataEventEnable(true);
  }

  /**
   * A JposException from the control is printed and otherwise ignored, so callers never see it.
   */
  public void setDataEventEnable(boolean b)
  {
    try
    {
      m_Msr.setDataEventEnabled(b);
    }
    catch(JposException e)
    {
      e.printStackTrace();
    }    
  }
  
  /**
   * Utility method that uses the gridbag constraints for adding components
   * to the JDialog.
   */
  private static void addComponent(Container pi_oContainer,
                                   Component pi_oComponent,
                                   int       pi_nX,
                                   int       pi_nY,
                                   int       pi_nW,
                                   int       pi_nH,
                                   int       pi_nAlign,
                                   int       pi_nFill,
                                   int       pi_nPadX,
                                   int       pi_nPadY)
  {
    // The container must already use a GridBagLayout, or this cast throws ClassCastException.
    // Weights of 0 mean no cell is given extra space when the dialog grows.
    GridBagLayout     pi_oLayout      = (GridBagLayout)pi_oContainer.getLayout();
    GridBagConstraints pi_oConstraints = new GridBagConstraints(pi_nX, pi_nY, pi_nW, pi_nH, 0, 0,
                                                            pi_nAlign, pi_nFill, m_insets, pi_nPadX, pi_nPadY);

    pi_oLayout.setConstraints(pi_oComponent, pi_oConstraints);
    pi_oContainer.add(pi_oComponent);
  }

}
