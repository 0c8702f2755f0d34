/*
 * Manual console check that prints the JVM data model, adds a native library directory at run
 * time, then slices a sample card data string at fixed offsets and prints the card type, expiry
 * and cardholder name.
 */
package com.pelreria.paylink.device.service.rba;

import com.pelreria.paylink.device.service.base.TerminalCommConfig;
import com.pelreria.paylink.device.utils.DeviceUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RBATest {
    
    public static void main(String[] args) {
        // Prints 32 or 64 on JVMs that set this property, showing which native library width can
        // be loaded.
        System.out.println(System.getProperty("sun.arch.data.model"));
        System.out.println("RBA Test");
         System.setProperty("java.library.path", System.getProperty("java.library.path")+File.pathSeparator+"C:\\PGDev.PC\\lib");
        
        try {
            // The class loader caches java.library.path at startup; clearing its private sys_paths
            // field makes the next native load reread the updated path, and a failure here is only
            // logged.
            Field fieldSysPath = ClassLoader.class.
            getDeclaredField( "sys_paths" );
            fieldSysPath.setAccessible( true );
            fieldSysPath.set( null, null );
        } catch (Exception ex) {
            Logger.getLogger(RBATest.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        try {
            TerminalCommConfig commConfig = new TerminalCommConfig();
            commConfig.setCommType(TerminalCommConfig.CommType.CDC);
            commConfig.setPort("COM16");
            
            String s1 = "42049892511612503226509CARD/GIFT1B000228000001006000B60114366763380610862336=7686494202112994026325768B29CBBF4AD44A9AA4221B96C8FB5964AEB39A98A4EAA967D04E5B1EB86963E2B047E732BB6E7B45E26D2645D83054FF9FB302148B5F63F801F74DC4F67A19D9";
            
            // The first six characters are parsed as a number and passed to
            // DeviceUtils.getCardType.
            String first6 = s1.substring(0, 6);
            int thesix = Integer.parseInt(first6);
            System.out.println(DeviceUtils.getCardType(thesix));
            System.out.println(s1.substring(6, 10));
            // The two-character fields at 13–15 and 15–17 are swapped, so "AB" followed by "CD"
            // prints "CDAB".
            String expDate = s1.substring(15, 17) + s1.substring(13, 15);
            System.out.println(expDate);
            
            // A two-digit length at 21–23 gives how many name characters follow from index 23.
            String cardHolderNameLen = s1.substring(21, 23);
            System.out.println(cardHolderNameLen);
            
            //card holder name extraction
            int len = Integer.parseInt(cardHolderNameLen);
            String firstName = "";
            String lastName = "";
            String mi = "";
            if (len > 0) {
                final String cardHolderName = s1.substring(23, 23 + len);
                // "LAST/FIRST M" yields last "LAST", first "FIRST", initial "M"; if the part after
                // the slash does not end in a space and a letter, the first name stays empty, and
                // a name without a slash becomes the first name whole.
                if (cardHolderName.contains("/")) {
                    String[] p = cardHolderName.split("/");
                    lastName = p[0];
                    if (p[1].matches(".*\\s[A-Za-z]$")) {
                        firstName = p[1].substring(0, p[1].length() - 2);
                        mi = p[1].substring(p[1].length() - 1);
                    }
                } else {
                    firstName = cardHolderName;
                }
            }
            System.out.println(firstName + " " + mi + " " + lastName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    
}
