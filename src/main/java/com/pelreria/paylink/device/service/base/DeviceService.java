/*
 * Common contract for each terminal driver: card reads (swipe, manual and EMV), PIN, cash-back,
 * tip and tender prompts, signature capture, on-screen text and screens, and terminal control such
 * as reset, restart and file download. Apart from canConnet and isOSFile, every operation declares
 * the exceptions of all four driver families, so a caller holding this type must handle RBA, UIA,
 * UIC and IDTech errors together. isOSFile is the only method with a body, and every
 * implementation shares it unless it overrides it. DeviceServiceFactory chooses which
 * implementation a caller receives.
 */
package com.pelreria.paylink.device.service.base;

import com.pelreria.paylink.device.domain.EmvCardData;
import com.pelreria.paylink.device.domain.PinPadData;
import com.pelreria.paylink.device.service.idtech.IDTechException;
import com.pelreria.paylink.device.service.rba.RBAException;
import com.pelreria.paylink.device.service.uia.UIAException;
import com.pelreria.paylink.device.service.uic.UICException;
import com.pelreria.paylink.device.utils.DeviceServiceConstants;

import java.io.File;
import java.util.Map;

public interface DeviceService {

        void destroy() throws RBAException, UIAException, UICException, IDTechException;

        /**
         * The boolean result reports whether the download succeeded. The IDTech driver does not
         * return it and throws NOT_SUPPORTED instead.
         */
        boolean downloadFile(File file) throws RBAException, UIAException, UICException, IDTechException;

        Object[] captureSignature(long timeout) throws RBAException, UIAException, UICException, IDTechException;
        Object[] captureRXSignature(String displayText) throws RBAException, UIAException, UICException, IDTechException;

        String promptCashBack() throws RBAException, UIAException, UICException, IDTechException;

        String promptCashBackOther() throws RBAException, UIAException, UICException, IDTechException;

        PinPadData promptPin(String accountNumber) throws RBAException, UIAException, UICException, IDTechException;

        String getRxRelation(String endScreen) throws RBAException, UIAException, UICException, IDTechException;

        String getRxYesNo(String displayText, String endScreen) throws RBAException, UIAException, UICException, IDTechException;

        String getRxCounsel(String displayText, String endScreen) throws RBAException, UIAException, UICException, IDTechException;

        String getTip(String displayText, String endScreen) throws RBAException, UIAException, UICException, IDTechException;

        String getTender(String displayText, String endScreen) throws RBAException, UIAException, UICException, IDTechException;

        Object setCustomScreen(String Screen) throws RBAException, UIAException, UICException, IDTechException;

        EmvCardData emvAuthorization(String tlv) throws RBAException, UIAException, UICException, IDTechException;

        Map<String, String> getDeviceInfo() throws RBAException, UIAException, UICException, IDTechException;

        /**
         * Returns Object so that each driver can choose its own card-data type. The IDTech driver,
         * for example, returns MSRData and ignores the amount, tender, transaction type and AID
         * arguments.
         */
        Object readCardData(String amount, String cashBackAmount, String tenderType,
                               String transType, Map<String, Boolean> aids, long timeout) throws RBAException, UIAException, UICException, IDTechException;
        
        Object readManualCardData() throws RBAException, UIAException, UICException, IDTechException;

        void setOffline() throws RBAException, UIAException, UICException, IDTechException;

        void softReset() throws RBAException, UIAException, UICException, IDTechException;

        void restartTerminal() throws RBAException, UIAException, UICException, IDTechException;

        void displayText(String toShow) throws RBAException, UIAException, UICException, IDTechException;

        void clearText() throws RBAException, UIAException, UICException, IDTechException;

        void disPlayAtText(int x, int y, String text) throws RBAException, UIAException, UICException, IDTechException;

        /**
         * columCount goes with columnText. Drivers that have no display, such as the IDTech
         * reader, throw instead of drawing.
         */
        void setScreen(DeviceServiceConstants.OnScreenGraphic toShow, String displayText, String headerText, String columnText, int columCount) throws RBAException, UIAException, UICException, IDTechException;
        
        void setBackLight() throws RBAException, UIAException, UICException, IDTechException;
        
        String promptForZip() throws RBAException, UIAException, UICException, IDTechException;

		/**
		 * Terminal would check Communication Port availability.
		 */
		boolean canConnet();

        /**
         * Treats only an existing regular file whose name ends in .PGZ or .OGZ, in any letter
         * case, as an OS file. For example, update.pgz gives true, while null, a directory named
         * x.OGZ, or a file that does not exist gives false.
         */
        default boolean isOSFile(File file) {
                if (null == file) {
                        return false;
                }
                // isFile() is checked first, so the name test runs only for files that are really
                // on disk.
                if (file.isFile() && (file.getName().toUpperCase().endsWith(".PGZ")
                        || file.getName().toUpperCase().endsWith(".OGZ"))) {
                        return true;
                }

                return false;
        }
}
