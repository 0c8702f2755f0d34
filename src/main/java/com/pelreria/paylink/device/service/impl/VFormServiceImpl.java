/*
 * Drives a VFForm terminal that shows named on-screen forms and collects taps or signatures from
 * them. setScreen builds the form name as the device prefix plus a suffix chosen by the requested
 * graphic. It then fills the form's properties and text, shows it, and starts signature capture on
 * signature forms. Forms that need no input are marked successful right away. dataOccurred then
 * maps the event control ID to an answer, picked by the form name held in formData, and writes it
 * to hardwareResponse. The static readedData, scale, headerText and columnText fields are shared
 * by every instance.
 */
package com.pelreria.paylink.device.service.impl;

import com.pelreria.paylink.device.domain.FormData;
import com.pelreria.paylink.device.utils.DeviceServiceConstants;
import com.pelreria.paylink.device.utils.DeviceUtils;
import com.pelreria.paylink.service.dto.HardwareOutDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.solralio.javapos.services.VFForm;

import java.awt.Point;

import jpos.JposException;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VFormServiceImpl extends AbstractDeviceService implements DataListener, ErrorListener {

    private static Logger LOG = LoggerFactory.getLogger(VFormServiceImpl.class);

    private FormData formData = null;

    private HardwareOutDTO hardwareResponse;

    /**
     * Static completion flag. setScreen sets it to false, and each path that settles a result sets
     * it to true. dataOccurred ignores input while it is true.
     */
    public static boolean readedData = false;

    /**
     * Static scale applied to signature points; set by loadAdditionalSettings.
     */
    private static Integer scale = 1;

    private static final String EMPTY = "";

    private static final String UNDER_SCORE = "_";

    private static final String BLANK = "Blank";

    private static final String WAIT = "Wait";

    private static final String RX_COUNSEL = "RxCounsel";

    private static final String RX_RELATION = "RxRelation";

    private static final String RX_YES_NO = "RxYesNo";

    private static final String FA_SIGN = "FA_SIGN";

    private static final String FA_SIGN_TEXT = "FA_SIGN_Text";

    private static final String SIGNATURE_YES_NO = "SignYesNo";

    private static final String TENDER = "Tender";

    private static final String EBT_TYPE = "EBTType";

    private static final String CREDIT = "Credit";

    private static final String LINE_DISPLAY = "LineDisp";

    private static final String NEW_LINE = "\n";

    /**
     * The two characters backslash and n, as they arrive in incoming text. They are converted to
     * real newlines before display.
     */
    private static final String NEW_LINE_SPLASH = "\\n";

    private static final String COMMA = ",";

    /**
     * Holds the constructor's prefix plus an underscore. For example, "X" becomes "X_", so the
     * blank form is "X_Blank".
     */
    private String deviceType = EMPTY;

    /**
     * Last navigation button pressed on the counsel screen. It keeps its value from one event to
     * the next.
     */
    private String rxCounselButtonValue = null;

    /**
     * Static header remembered across setScreen calls and instances. A LineDisplay update with no
     * new header reuses it until clearScreen empties it.
     */
    private static String headerText = EMPTY;

    /**
     * Static column text, kept and reused the same way as headerText.
     */
    private static String columnText = EMPTY;

    /**
     * Collects counsel selections across events, each followed by a comma. dataOccurred trims the
     * last comma before sending.
     */
    private String rxCounsel = EMPTY;

    /**
     * Last relation mapped by getRxRelation. An unmapped control ID leaves the earlier value in
     * place.
     */
    private String relation = null;

    private String fileName = null;

    /**
     * The text as passed to setScreen. dataOccurred echoes it as the counsel output's text.
     */
    private String displayText = EMPTY;

    private String fontSettings = "VeraMono|VeraMoBd|VeraMoIt|VeraMoBI";

    /**
     * Position arrays passed to displayText when drawing text on signature forms.
     */
    int left[] = {10};
    int top[] = {35};

    public VFormServiceImpl(HardwareOutDTO hardwareResponse, Object formData, String deviceType,
            String fileName) {
        service = new VFForm();
        this.formData = (FormData) formData;
        this.deviceType = deviceType + UNDER_SCORE;
        this.hardwareResponse = hardwareResponse;
        this.fileName = fileName;

    }

    @Override
    public void setScreen(String displayText, DeviceServiceConstants.OnScreenGraphic toShow) {

        String form = EMPTY;
        boolean isSigCap = false;
        boolean isBlankorWait = false;
        // Cleared first so that a new screen waits for a fresh result instead of reusing the last
        // one.
        readedData = false;

        // The field keeps the original text. The assignments further down change only the
        // parameter, so the field still has literal backslash-n sequences.
        this.displayText = displayText;

        // Signature forms set isSigCap. Forms that need no answer set isBlankorWait. Custom uses
        // the display text itself as the suffix: prefix "X_" and text "Promo" give form "X_Promo".
        // Any other graphic leaves the form name empty.
        switch (toShow) {
            case Blank:
                form = deviceType + BLANK;
                isBlankorWait = true;
                break;
            case Custom:
                form = deviceType + displayText;
                isBlankorWait = true;
                break;
            case PleaseWait:
            case Wait:
                form = deviceType + WAIT;
                isBlankorWait = true;
                break;
            case RxCounsel:
                form = deviceType + RX_COUNSEL;
                break;
            case RxRelation:
                form = deviceType + RX_RELATION;
                break;
            case RxYesNo:
                form = deviceType + RX_YES_NO;
                break;
            case SigCap:
                form = deviceType + FA_SIGN;
                isSigCap = true;
                break;
            case SigCapText:
                form = deviceType + FA_SIGN_TEXT;
                isSigCap = true;
                break;
            case SigCapTextYesNo:
                form = deviceType + SIGNATURE_YES_NO;
                isSigCap = true;
                break;
            case Tender:
                form = deviceType + TENDER;
                break;
            case EBTType:
                form = deviceType + EBT_TYPE;
                break;
            case Credit:
                form = deviceType + CREDIT;
                break;
            case LineDisplay:
                form = deviceType + LINE_DISPLAY;
                isBlankorWait = true;
                break;
            default:
                break;
        }
        try {
            ((VFForm) service).initForm(form);
            if (null != displayText) {
                // Only this local copy is converted to real line breaks.
                displayText = displayText.replace(NEW_LINE_SPLASH, NEW_LINE);
            }
            // The two signature-text forms get their own capture box sizes before being shown.
            if (form.equalsIgnoreCase(deviceType + SIGNATURE_YES_NO)) {
                ((VFForm) service).setSigCapParams(0, 0, 0, true, false, 0, false, "");
                ((VFForm) service).setSigCapBoxArea(8, 148, 292, 210, true);
            } else if (form.equalsIgnoreCase(deviceType + FA_SIGN_TEXT)) {
                ((VFForm) service).setSigCapParams(0, 0, 0, true, false, 0, false, "");
                ((VFForm) service).setSigCapBoxArea(8, 142, 302, 210, true);
            } else if (form.equalsIgnoreCase(deviceType + CREDIT)) {
                ((VFForm) service).setPropertyValue(2, 1, 4, displayText);
                // Credit and RxCounsel put the text into a form property. Nulling the local copy
                // skips the generic text drawing below.
                displayText = null;
            } else if (form.equalsIgnoreCase(deviceType + RX_COUNSEL)) {
                ((VFForm) service).setPropertyValue(3, 1, 4, displayText);
                displayText = null;
            }
            if (form.equalsIgnoreCase(deviceType + LINE_DISPLAY)) {
                // A null header or column from formData is treated as empty.
                String headerDispText = formData.getHeaderText() != null
                    ? formData.getHeaderText() : EMPTY;
                String columnDispText = formData.getColumnText() != null
                    ? formData.getColumnText() : EMPTY;

                // A new non-empty header replaces the remembered one. An empty one falls back to
                // the remembered header, if any.
                if (headerDispText != null && !headerDispText.isEmpty()) {
                    headerText = headerDispText;
                    ((VFForm) service).setPropertyValue(2, 1, 4, headerDispText);
                } else {
                    if (headerText != null && !headerText.isEmpty()) {
                        ((VFForm) service).setPropertyValue(2, 1, 4, headerText);
                    }
                }
                if (columnDispText != null && !columnDispText.isEmpty()) {
                    columnText = columnDispText;
                    ((VFForm) service).setPropertyValue(3, 1, 4, columnDispText);
                } else {
                    if (columnText != null && !columnText.isEmpty()) {
                        ((VFForm) service).setPropertyValue(3, 1, 4, columnText);
                    }
                }
                // Each line becomes one list box item after backslash-n conversion. For example,
                // "A\\nB" adds "A" and then "B".
                if (formData.getDisplayText() != null) {
                    String text = formData.getDisplayText().replace(NEW_LINE_SPLASH, NEW_LINE);
                    String[] texts = text.split(NEW_LINE);
                    for (String string : texts) {
                        ((VFForm) service).addListBoxItem(7, -1, string, false);
                    }
                }
            }
            ((VFForm) service).showForm(form);
            if (isSigCap) {
                ((VFForm) service).setDataEventEnabled(true);
                ((VFForm) service).beginSignatureCapture();
                ((VFForm) service).setDataEventEnabled(true);
            }
            // Text is drawn inside the form only for SignYesNo and FA_SIGN_Text, with a different
            // height for each.
            if (isSigCap && form.equalsIgnoreCase(deviceType + SIGNATURE_YES_NO)
                && displayText != null) {
                ((VFForm) service).displayText(left, top, 90, 280, 21507, fontSettings, 12,
                    displayText);
            } else if (isSigCap && (form.equalsIgnoreCase(deviceType + FA_SIGN_TEXT))
                && displayText != null) {
                ((VFForm) service).displayText(left, top, 100, 280, 21507, fontSettings, 12,
                    displayText);
            }
            // Generic text is drawn for non-signature forms. Custom is skipped because its text
            // was already used as the form name.
            if (displayText != null && !isSigCap
                && DeviceServiceConstants.OnScreenGraphic.Custom.name() != toShow.name()) {
                int tempLeft[] = {20};
                int tempTop[] = {70};
                ((VFForm) service).displayText(tempLeft, tempTop, 110, 250, 21507, fontSettings, 12,
                    displayText);
            }
            // Forms that need no input settle at once with success and result code "0".
            if (isBlankorWait) {
                readedData = true;
                formData.setStatus(DeviceServiceConstants.STATUS.SUCCESS.name());
                hardwareResponse.setResultCode("0");
            }
        } catch (JposException e) {
            // Any device failure while building or showing the form settles with
            // DEVICE_FORM_PROMT_ERROR and result code "-1".
            readedData = true;
            hardwareResponse.setResultCode("-1");
            formData.setStatus(DeviceServiceConstants.STATUS.DEVICE_FORM_PROMT_ERROR.name());
        }
    }

    /**
     * Also forgets the remembered header and column, so the next LineDisplay starts blank unless
     * new text is given.
     */
    public void clearScreen() {
        try {
            ((VFForm) service).clearScreen();
            columnText = EMPTY;
            headerText = EMPTY;
            hardwareResponse.setResultCode("0");
        } catch (JposException e) {
            hardwareResponse.setResultCode("-1");
        }
    }

    /**
     * Any device error closes the device and settles with ERROR and result code "-1".
     */
    @Override
    public void errorOccurred(ErrorEvent event) {
        hardwareResponse.setResultCode("-1");
        formData.setStatus(DeviceServiceConstants.STATUS.ERROR.name());
        closeDevice();
        readedData = true;
    }

    @Override
    public void dataOccurred(DataEvent event) {
        try {
            // Events that arrive after a result is settled add nothing. They still reach the
            // success status and code "0" below.
            if (!readedData) {
                // The branch is chosen from the form name stored in formData, not from the form
                // that setScreen showed.
                String fromName = formData.getFormName();
                String eventControlId = ((VFForm) service).getEventControlID();
                // On the signature forms, only a non-null point array produces output. A yes/no
                // answer is attached when the control ID maps to one.
                if ("Basic".equalsIgnoreCase(fromName)
                    || "QuestionYesNo".equalsIgnoreCase(fromName)
                    || "Text".equalsIgnoreCase(fromName)) {
                    Point[] UserPoints = ((VFForm) service).getPointArray();
                    if (null != UserPoints) {
                        HardwareOutDTO.OutPut output = new HardwareOutDTO.OutPut();
                        hardwareResponse
                            .setPointArray(DeviceUtils.pointsArrayList(UserPoints, scale));
                        output.setSource("Signature");
                        output.setFilename(DeviceUtils.buildSignature(UserPoints, scale, fileName));
                        if (!getYesNo(eventControlId).isEmpty()) {
                            output.setAnswerData(getYesNo(eventControlId));
                        }
                        hardwareResponse.getOutPut().add(output);
                        hardwareResponse.setRawData(((VFForm) service).getRawData());
                        readedData = true;
                        LOG.debug("DataOccurred: RawData = "+((VFForm) service).getRawData());
                    }
                } else if (DeviceServiceConstants.OnScreenGraphic.RxRelation.name().equalsIgnoreCase(fromName)) {
                    getRxRelation(eventControlId);
                    if (relation != null && "1".equalsIgnoreCase(eventControlId)) {
                        hardwareResponse.setMessage(relation);
                        readedData = true;

                    }
                } else if (DeviceServiceConstants.OnScreenGraphic.RxCounsel.name().equalsIgnoreCase(fromName)) {
                    // Control IDs 5 to 9 add counsel topics. IDs 1, 2 and 4 set Back, Next or
                    // Skip, and any of those three buttons settles the result.
                    getRxCounsel(eventControlId);
                    if ("Next".equalsIgnoreCase(rxCounselButtonValue)
                        || "Skip".equalsIgnoreCase(rxCounselButtonValue)
                        || "Back".equalsIgnoreCase(rxCounselButtonValue)) {
                        HardwareOutDTO.OutPut put = new HardwareOutDTO.OutPut();
                        hardwareResponse.setMessage(rxCounselButtonValue);
                        put.setSource("Counsel");
                        // drop the trailing comma of the collected selections
                        if (!this.rxCounsel.isEmpty()) {
                            this.rxCounsel = this.rxCounsel.substring(0,
                                this.rxCounsel.length() - 1);
                        }
                        // For example, selections A and B collect as "A,B," and are sent as "A,B".
                        // Sends "0" when nothing was selected.
                        put.setSelected(this.rxCounsel.isEmpty() ? "0" : this.rxCounsel);
                        put.setText(displayText);
                        hardwareResponse.getOutPut().add(put);
                        readedData = true;
                    }
                } else if (DeviceServiceConstants.OnScreenGraphic.RxYesNo.name().equalsIgnoreCase(fromName)) {
                    hardwareResponse.setMessage(getYesNo(eventControlId));
                    readedData = true;
                } else if (DeviceServiceConstants.OnScreenGraphic.Tender.name().equalsIgnoreCase(fromName)) {
                    hardwareResponse.setMessage(getTender(eventControlId));
                    readedData = true;
                } else if (DeviceServiceConstants.OnScreenGraphic.EBTType.name().equalsIgnoreCase(fromName)) {
                    hardwareResponse.setMessage(getEBType(eventControlId));
                    readedData = true;
                } else if (DeviceServiceConstants.OnScreenGraphic.Credit.name().equalsIgnoreCase(fromName)) {
                    hardwareResponse.setMessage(getYesNo(eventControlId));
                    readedData = true;

                }
            }
            // Reached after every event that raises no exception, including events that leave
            // readedData false.
            formData.setStatus(DeviceServiceConstants.STATUS.SUCCESS.name());
            hardwareResponse.setResultCode("0");
        } catch (JposException e) {
            hardwareResponse.setResultCode("-1");
            formData.setStatus(DeviceServiceConstants.STATUS.DATA_PARSE_ERROR.name());
            readedData = true;
        }
    }

    /**
     * Control IDs 3 to 9 map to relation constants and are stored in the relation field, which is
     * also returned. Any other ID keeps the previous value.
     */
    private String getRxRelation(String inputString) {
        Integer index = DeviceUtils.covertStringToInteger(inputString);
        switch (index) {
            case 3:
                relation = DeviceServiceConstants.RxRelation.SPOUSE.getRxRelation();
                break;
            case 4:
                relation = DeviceServiceConstants.RxRelation.CHILD.getRxRelation();
                break;
            case 5:
                relation = DeviceServiceConstants.RxRelation.OTHER.getRxRelation();
                break;
            case 6:
                relation = DeviceServiceConstants.RxRelation.CAREGIVER.getRxRelation();
                break;
            case 7:
                relation = DeviceServiceConstants.RxRelation.PATIENT.getRxRelation();
                break;
            case 8:
                relation = DeviceServiceConstants.RxRelation.PARENT.getRxRelation();
                break;
            case 9:
                relation = DeviceServiceConstants.RxRelation.POWEROFATTORNEY.getRxRelation();
                break;

            default:
                break;
        }
        return relation;

    }

    /**
     * Control IDs 3 or 8 mean yes and 4 or 9 mean no. Any other ID returns the empty string.
     */
    private static String getYesNo(String inputString) {
        String yesNo = EMPTY;
        Integer index = DeviceUtils.covertStringToInteger(inputString);
        switch (index) {
            case 3:
            case 8:
                yesNo = DeviceServiceConstants.YesNo.YES.getRxYesNo();
                break;
            case 4:
            case 9:
                yesNo = DeviceServiceConstants.YesNo.NO.getRxYesNo();
                break;

            default:
                break;
        }
        return yesNo;

    }

    /**
     * Control IDs 1, 2 and 4 set the navigation button. IDs 5 to 9 append a topic and a comma to
     * rxCounsel. Returns the accumulated selections.
     */
    private String getRxCounsel(String inputString) {
        Integer index = DeviceUtils.covertStringToInteger(inputString);

        switch (index) {
            case 1:
                rxCounselButtonValue = DeviceServiceConstants.RxCounsel.BACK.getRxCounsel();
                break;
            case 2:
                rxCounselButtonValue = DeviceServiceConstants.RxCounsel.NEXT.getRxCounsel();
                break;
            case 4:
                rxCounselButtonValue = DeviceServiceConstants.RxCounsel.SKIP.getRxCounsel();
                break;
            case 5:
                rxCounsel += DeviceServiceConstants.RxCounsel.HOWTO.getRxCounsel() + COMMA;
                break;
            case 6:
                rxCounsel += DeviceServiceConstants.RxCounsel.COMMONUSE.getRxCounsel() + COMMA;
                break;
            case 7:
                rxCounsel += DeviceServiceConstants.RxCounsel.WARNINGS.getRxCounsel() + COMMA;
                break;
            case 8:
                rxCounsel += DeviceServiceConstants.RxCounsel.SIDEEFFECTS.getRxCounsel() + COMMA;
                break;
            case 9:
                rxCounsel += DeviceServiceConstants.RxCounsel.PHARAMICST.getRxCounsel() + COMMA;
                break;

            default:
                break;
        }
        return rxCounsel;

    }

    /**
     * Control IDs 1 to 4 map to Credit, Debit, Gift and EBT by enum name. Any other ID returns the
     * empty string.
     */
    private static String getTender(String inputString) {
        String tender = EMPTY;
        Integer index = DeviceUtils.covertStringToInteger(inputString);
        switch (index) {
            case 1:
                tender = DeviceServiceConstants.Tender.Credit.name();
                break;
            case 2:
                tender = DeviceServiceConstants.Tender.Debit.name();
                break;
            case 3:
                tender = DeviceServiceConstants.Tender.Gift.name();
                break;
            case 4:
                tender = DeviceServiceConstants.Tender.EBT.name();
                break;
            default:
                break;
        }
        return tender;
    }

    /**
     * Control ID 1 maps to Cash and 2 to Food. Any other ID returns the empty string.
     */
    private static String getEBType(String inputString) {
        String ebtype = EMPTY;
        Integer index = DeviceUtils.covertStringToInteger(inputString);
        switch (index) {
            case 1:
                ebtype = DeviceServiceConstants.EBTType.Cash.name();
                break;
            case 2:
                ebtype = DeviceServiceConstants.EBTType.Food.name();
                break;
            default:
                break;
        }
        return ebtype;
    }

    /**
     * Pushes forms from the given URL through zDownLoad. On failure it closes the device, adds
     * DEVICE_FORM_PUSH_ERROR and throws BadRequestException.
     */
    public void download(String url) {
        try {
            ((VFForm) service).zDownLoad(url, false);
            formData.setStatus(DeviceServiceConstants.STATUS.SUCCESS.name());
            readedData = true;
        } catch (JposException e) {
            closeDevice();
            LOG.error("Error Occurred: Problem in Form Pushing", e);
            errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.DEVICE_FORM_PUSH_ERROR, EMPTY));
            throw new BadRequestException(errorMessage);
        }
    }

    @Override
    public void addListeners() {
        ((VFForm) service).addDataListener(this);
        ((VFForm) service).addErrorListener(this);
    }

    @Override
    public void removeListeners() {
        ((VFForm) service).removeDataListener(this);
        ((VFForm) service).removeErrorListener(this);
    }

    @Override
    public void loadAdditionalSettings(String pathName) {
        // Sets the shared static scale from the device path.
        scale = DeviceUtils.getScale(pathName);
    }

}
