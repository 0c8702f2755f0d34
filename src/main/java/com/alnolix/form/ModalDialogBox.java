/*
 * Modal AWT dialog that shows one or more text lines above a centred OK button and blocks its
 * caller until closed; both constructors build the same layout and differ only in how the message
 * is supplied.
 */
package com.alnolix.form;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

public class ModalDialogBox extends Dialog implements ActionListener {
   private Button bOKButton;
   Panel pTmp;

   public ModalDialogBox(Frame parent, String title, Vector message){

        super(parent,title,true);

        setResizable(false);

        setLayout( new BorderLayout(0,10) );

        // The grid gets one row per Vector element, so each message line gets its own Label; each
        // element is cast to String, so a non-String element throws ClassCastException.
        pTmp = new Panel( new GridLayout ( message.size(), 1 ) );

        for(int i=0;i<message.size();i++)
             pTmp.add( new Label((String)message.elementAt(i)) );

        add ( pTmp,BorderLayout.CENTER );

        bOKButton = new Button("OK");

        bOKButton.addActionListener(this);

        pTmp = new Panel( new FlowLayout(FlowLayout.CENTER) );

        pTmp.add(bOKButton);

        add ( pTmp,BorderLayout.SOUTH );

        pack();

        // Because the dialog is modal, show() does not return until OK hides and disposes it, so
        // the constructor itself blocks until then.
        show();
    }

    public ModalDialogBox(Frame parent, String title, String message){

        super(parent,title,true);

        setResizable(false);

        setLayout( new BorderLayout(0,10) );

        pTmp = new Panel( new GridLayout ( 1, 1 ) );

        pTmp.add(new Label(message));

        add ( pTmp,BorderLayout.CENTER );

        bOKButton = new Button("OK");

        bOKButton.addActionListener(this);

        pTmp = new Panel( new FlowLayout(FlowLayout.CENTER) );

        pTmp.add(bOKButton);

        add ( pTmp,BorderLayout.SOUTH );

        pack();

        show();
    }
    public void actionPerformed(ActionEvent e){
        setVisible(false);
        dispose();
    }

}
