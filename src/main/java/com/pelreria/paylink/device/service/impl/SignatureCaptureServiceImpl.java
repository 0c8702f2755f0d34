/*
 * Runs one signature capture on a JavaPOS SignatureCapture device and turns its result into the
 * caller's response objects. The constructor creates the control and keeps the caller's status
 * holder, response DTO and file name. addListeners registers this instance for data and error
 * events, and loadAdditionalSettings sets the static point scale for the device path. loadForm
 * then starts the capture. dataOccurred or errorOccurred records the outcome in sigCapData and
 * hardwareResponse and sets the static readedData flag.
 */
package com.pelreria.paylink.device.service.impl;

import com.pelreria.paylink.device.domain.SignatureCaptureData;
import com.pelreria.paylink.device.utils.DeviceServiceConstants;
import com.pelreria.paylink.device.utils.DeviceUtils;
import com.pelreria.paylink.service.AdminSettingsService;
import com.pelreria.paylink.service.dto.HardwareOutDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.jaxb.AdminSettingsDTO;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import jpos.JposException;
import jpos.SignatureCapture;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureCaptureServiceImpl extends AbstractDeviceService
    implements DataListener, ErrorListener {

    private static Logger LOG = LoggerFactory.getLogger(SignatureCaptureServiceImpl.class);

    private static final String EMPTY = "";

    /**
     * Caller-owned holder whose status string reports how the capture ended: success, cancelled,
     * ignored or an error kind.
     */
    SignatureCaptureData sigCapData = null;

    /**
     * Caller-owned response that receives the scaled points, the output entry, the Base64 PNG text
     * and the result code, "0" or "-1".
     */
    HardwareOutDTO hardwareResponse = null;

    /**
     * Static, so every instance shares it. Each path that settles a result sets it to true, and
     * this class never sets it back to false.
     */
    public static boolean readedData = false;

    /**
     * Static scale passed to DeviceUtils with every point array. loadAdditionalSettings overwrites
     * it, so the last device path loaded applies to all instances.
     */
    public static Integer scale = 1;

    private String fileName = null;

    private AdminSettingsService adminSettingsService;

    public SignatureCaptureServiceImpl(SignatureCaptureData sigCapData,
            HardwareOutDTO hardwareResponse, String fileName, AdminSettingsService adminSettingsService) {
        // The service field is inherited. It is created here as a SignatureCapture, and every
        // other method casts it back to that type.
        service = new SignatureCapture();
        this.sigCapData = sigCapData;
        this.hardwareResponse = hardwareResponse;
        this.fileName = fileName;
        this.adminSettingsService = adminSettingsService;
    }

    /**
     * Both listeners must be registered before capture begins, or dataOccurred and errorOccurred
     * never run.
     */
    @Override
    public void addListeners() {
        ((SignatureCapture) service).addDataListener(this);
        ((SignatureCapture) service).addErrorListener(this);
    }

    @Override
    public void removeListeners() {
        ((SignatureCapture) service).removeDataListener(this);
    }

    @Override
    public void dataOccurred(DataEvent event) {
        LOG.debug("signature capture device data event triggered.");
        // status 59 means the user cancelled, 58 means a signature is available
        if (59 == event.getStatus()) {
            // A cancel sets only the status. The result code and points stay untouched.
            readedData = true;
            sigCapData.setStatus(DeviceServiceConstants.STATUS.DEVICE_SIG_CAP_USER_CANCELLED.name());
        } else if (event.getStatus() == 58) {
            try {
                // getPointArray can throw JposException, which lands in the DATA_PARSE_ERROR
                // branch at the end.
                Point[] UserPoints = ((SignatureCapture) service).getPointArray();
                HardwareOutDTO.OutPut output = new HardwareOutDTO.OutPut();
                if ((UserPoints != null) && (UserPoints.length > 0)) {
                    hardwareResponse.setPointArray(DeviceUtils.pointsArrayList(UserPoints, scale));
                    output.setSource("Signature");
                    // BMP saving defaults to on. Only a "Save Signature BMP" entry whose value is
                    // "false", ignoring case, turns it off, so a missing entry still writes the
                    // file.
                    boolean saveSignBMP = true;
                    List<AdminSettingsDTO> adminSettingsDTOList = adminSettingsService.getAdminSettingsByCategory("Settings_General");
                    for(AdminSettingsDTO dto : adminSettingsDTOList) {
                        if(!"Save Signature BMP".equalsIgnoreCase(dto.getKey())) {
                            continue;
                        }
                        if("false".equalsIgnoreCase(dto.getValue())) {
                            saveSignBMP = false;
                        }
                        // Stops at the first matching key, so any later duplicate entry is never
                        // read.
                        break;
                    }
                    if(true == saveSignBMP) {
                        output.setFilename(DeviceUtils.buildSignature(UserPoints,scale, fileName));
                    } else {
                        // "NOFILE" marks the output when no BMP is written.
                        output.setFilename("NOFILE");
                    }
                    hardwareResponse.getOutPut().add(output);
                    
                    // The PNG copy is built whatever the BMP setting says.
                    BufferedImage tmpImage = DeviceUtils.buildSignatureAsBufferedImage(UserPoints,scale);                    
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();  
                    String type = "png";
                    try {
                        ImageIO.write(tmpImage, type, bos);
                        byte[] imageBytes = bos.toByteArray();
                        // rawData holds the Base64 text of the PNG encoded as UTF-8 bytes, not the
                        // PNG bytes themselves.
                        String encodedString = Base64.encodeBase64String(imageBytes);
                        byte[] encodedBytes = encodedString.getBytes("UTF-8");
                        hardwareResponse.setRawData(encodedBytes);
                    } catch (IOException ex) {
                        // A write failure is only logged. Execution continues and still reports
                        // success below, with rawData left unset.
                        LOG.info("Failed writing image to byte array", ex);
                    }
                    
                    hardwareResponse.setResultCode("0");
                    sigCapData.setStatus(DeviceServiceConstants.STATUS.SUCCESS.name());
                    readedData = true;
                } else {
                    // A null or empty point array counts as the user not signing. The result code
                    // is not set in this case.
                    sigCapData.setStatus(
                        DeviceServiceConstants.STATUS.DEVICE_SIG_CAP_USER_IGNORED.name());
                    readedData = true;
                }
            } catch (JposException e) {
                LOG.error("Could not get data from signature capture device, event status - {}",
                    event.getStatus(), e);
                readedData = true;
                hardwareResponse.setResultCode("-1");
                sigCapData.setStatus(
                    DeviceServiceConstants.STATUS.DATA_PARSE_ERROR.name());
            }
        }
    }

    /**
     * On failure it sets readedData, adds DEVICE_NOT_ENABLED to the inherited errorMessage and
     * throws BadRequestException.
     */
    public void enableDataEvent(boolean enable) {
        try {
            ((SignatureCapture) service).setDataEventEnabled(enable);
        } catch (JposException e) {
            LOG.error("Not able to enable data event for signature capture device.", e);

            readedData = true;
            super.errorMessage.addError(
                new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_NOT_ENABLED, EMPTY));
            throw new BadRequestException(errorMessage);
        }
    }

    @Override
    public void errorOccurred(ErrorEvent event) {
        // An error locus of 2 or 3 is reported as BAD_READ, and any other locus as ERROR. Both
        // cases set result code "-1".
        if (event.getErrorLocus() == 2 || event.getErrorLocus() == 3) {
            LOG.debug("Bad read from signature capture device.");
            sigCapData.setStatus(DeviceServiceConstants.STATUS.BAD_READ.name());
        } else {
            sigCapData.setStatus(DeviceServiceConstants.STATUS.ERROR.name());
        }
        hardwareResponse.setResultCode("-1");
        try {
            // The flag is set before the device calls, so it is already true even if clearInput or
            // setDeviceEnabled throws.
            readedData = true;
            ((SignatureCapture) service).clearInput();
            ((SignatureCapture) service).setDeviceEnabled(false);
            closeDevice();
        } catch (JposException e) {
            LOG.error("Error in signature capture device, error event code - {}",
                event.getErrorCode(), e);
        }

    }

    /**
     * When isUpdated is true, it sends a fixed sequence of directIO commands carrying displayText
     * before beginCapture. Otherwise it starts capture of the named form directly. Any failure
     * adds DEVICE_FORM_PROMPT_ERROR and throws.
     */
    public void loadForm(String form, String displayText, boolean isUpdated) {
        try {
            if (isUpdated) {
                ((SignatureCapture) service).directIO(161, new int[]{0}, "CURRENTWINDOW=1");
                ((SignatureCapture) service).directIO(48, new int[]{1}, "");
                ((SignatureCapture) service).directIO(50, DeviceServiceConstants.Display, displayText);
                ((SignatureCapture) service).directIO(161, DeviceServiceConstants.write, displayText);
            }
            ((SignatureCapture) service).beginCapture(form);
        } catch (JposException e) {
            LOG.error("Could not load form for signature capture device. Form: {} ", form, e);
            super.errorMessage.addError(
                new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_FORM_PROMPT_ERROR, EMPTY));
            throw new BadRequestException(errorMessage);
        }
    }

    @Override
    public void loadAdditionalSettings(String pathName) {
        // The scale is updated before the device-specific check, so it changes even when the
        // configuration below fails.
        scale = DeviceUtils.getScale(pathName);
        // Only the "IDTechSP_SC" path, ignoring case, gets real-time data enabled. A failure there
        // is reported as DEVICE_NOT_CLAIMED.
        if ("IDTechSP_SC".equalsIgnoreCase(pathName)) {
            try {
                ((SignatureCapture) service).setRealTimeDataEnabled(true);
            } catch (JposException e) {
                LOG.error("Problem in configuring signature capture device {}", pathName, e);
                super.errorMessage.addError(
                    new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_NOT_CLAIMED, EMPTY));
                throw new BadRequestException(errorMessage);
            }
        }
    }
}
