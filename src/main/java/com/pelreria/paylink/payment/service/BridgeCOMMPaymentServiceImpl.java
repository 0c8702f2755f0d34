package com.pelreria.paylink.payment.service;

import com.pelreria.paylink.payment.service.gift.AccountInquiryResponse;
import com.pelreria.paylink.payment.service.gift.GiftResponse;
import com.pelreria.paylink.persist.entity.HardwareEntity;
import com.pelreria.paylink.persist.entity.HardwareSettingEntity;
import com.pelreria.paylink.persist.entity.MACustomFieldEntity;
import com.pelreria.paylink.persist.entity.MerchantAccountEntity;
import com.pelreria.paylink.persist.entity.PaymentGatewayEntity;
import com.pelreria.paylink.persist.repo.HardwareRepo;
import com.pelreria.paylink.persist.repo.HardwareSettingRepo;
import com.pelreria.paylink.persist.repo.MerchantAccountRepo;
import com.pelreria.paylink.persist.repo.PaymentGatewayRepo;
import com.pelreria.paylink.service.AdminSettingsService;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.HardwareDTO;
import com.pelreria.paylink.service.dto.HardwareSettingDTO;
import com.pelreria.paylink.service.dto.HardwareSettingListDTO;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.jaxb.AdminSettingsDTO;
import com.pelreria.paylink.service.util.BridgeCommField;
import com.pelreria.paylink.service.util.Constants;
import com.pelreria.paylink.service.util.ConverterUtil;
import com.pelreria.paylink.service.util.HardwareUtil;
import com.pelreria.paylink.service.util.MachineIdUtil;
import com.pelreria.paylink.service.util.UserUtil;
import com.pelreria.paylink.service.util.XmlParserUtil;

import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Apart from StoredEmvTags, the service keeps no per-call state in fields; the repositories and
 * helpers are injected. The process methods change the request entity they are given in place
 * (amounts, tracks, entry mode, and transaction types such as AUTOVOID or BALANCE), so the
 * caller's own object shows these changes after the call.
 */
@BusinessService
public class BridgeCOMMPaymentServiceImpl implements IPaylinkPaymentService {

    @Autowired
    private HardwareSettingRepo hardwareSettingRepo;

    @Autowired
    private MerchantAccountRepo merchantAccountRepo;

    @Autowired
    private HardwareRepo hardwareRepo;

    // EMV tags of the last smart card transaction, reused for auto voids; each thread holds its own
    private final ThreadLocal<String> StoredEmvTags = ThreadLocal.withInitial(() -> "");

    @Autowired
    private BeanMapper beanMapper;

    @Autowired
    private PaymentGatewayRepo paymentGatewayRepo;

    @Autowired
    private AdminSettingsService adminSettingService;

    @Autowired
    private AuditLogService auditLogService;

    @Autowired
    private UserUtil userUtil;

    private static final Logger LOG = LoggerFactory.getLogger(BridgeCOMMPaymentServiceImpl.class);

    /**
     * Gets the value of current Service Code
     * @param Track2 the value Track2 string
     * @return  the first digit of the Service Code, "1" by default
     */
    private String GetServiceCode(String Track2) {
        //If the track 2 is not empty
        if (false == StringUtils.isEmpty(Track2)) {
            //The track 2 have various pieces of data all separated by "="
            String[] ServiceCode = Track2.split("=");
            // By the track 2 layout, the part after "=" starts with the four-digit expiry, so
            // index 4 is the first digit of the service code. Example: for "x=25122010", part [1]
            // is "25122010" and substring(4, 5) gives "2". With no "=", the split yields one
            // element and reading [1] throws; a part shorter than five characters throws too. Both
            // cases fall into the catch and give "1".
            try {
                //taking the fifth character of the part after the first "="
                String serviceCode = ServiceCode[1].substring(4, 5);
                //returning the value
                return serviceCode;
            } catch (Exception e) {
                //If anything goes wrong, return the default value
                return "1";
            }
        }
        //If the Track 2 is empty, return default value of 1
        return "1";
    }

    /**
     * To process a credit card transaction.
     *
     * @param payloadRequestEntity entity which contains frontend data.
     * @return PayloadResponseEntity
     */
    @Override
    public PayloadResponseEntity processCreditCard(PayloadRequestEntity payloadRequestEntity) {
        // Builds one credit request and returns the parsed gateway reply. The steps that read the
        // header after getMerchantAccount depend on it having filled the merchant account code and
        // lowercased the transaction type, so the order of the header steps below matters.
        LOG.debug("TimeLine Process Credit Card");
        HardwareSettingListDTO dbHardwareSettingOut = null;
        LOG.info("Begin send transaction: invoice: {}, Amount: {}",
                payloadRequestEntity.getInvNum(),
                payloadRequestEntity.getAmount());
        // Records that the request came in as AUTOVOID before its type is rewritten to VOID, so
        // that a successful reply can be turned into a decline at the end of the method.
        boolean autovoid = false;
        // Runs first so every later check sees cent strings. For example, the zero-amount test for
        // refunds and voids relies on "0.00" having already become "0".
        payloadRequestEntity = requestConvertAmount(payloadRequestEntity); //convert amount from dollar to cents
        // Keeps only letters, digits, underscore and space, and turns null or "" into "". Example:
        // "AB-12 c." becomes "AB12 c".
        payloadRequestEntity.setNameOnCard(StringUtils.isEmpty(payloadRequestEntity.getNameOnCard()) ? ""
                : payloadRequestEntity.getNameOnCard().replaceAll("[^\\w ]", "")); //Take only word characters and spaces

        if ("AUTOVOID".equals(payloadRequestEntity.getTransType())) {
            // Copies whatever smart card tags are currently held, which is "" outside a smart card
            // call. The request's own tags are replaced.
            payloadRequestEntity.setEmvTags(StoredEmvTags.get()); //Sets the iSC Chip tag
            autovoid = true;
            payloadRequestEntity.setTransType("VOID"); //Converts AUTOVOID into VOID
        }
        // Null tracks become "" so the length checks below cannot throw.
        if(payloadRequestEntity.getTrack1() == null)
            payloadRequestEntity.setTrack1(""); //setting the values of Track 1 to empty
        if(payloadRequestEntity.getTrack2() == null)
            payloadRequestEntity.setTrack2(""); //setting the values of Track 2 to empty
        // A track 1 shorter than five characters, including "", is treated as absent and sent as
        // null.
        if (payloadRequestEntity.getTrack1().length() < 5) {
            payloadRequestEntity.setTrack1(null); //setting the values of Track 1 to null
        }
        // In a track 2 longer than five characters, every "%" is replaced by ";". Shorter values
        // are left as they are.
        if (payloadRequestEntity.getTrack2().length() > 5) {
            payloadRequestEntity.setTrack2(payloadRequestEntity.getTrack2().replace("%", ";"));
        }
        if(payloadRequestEntity.getEmvTags() == null)
            payloadRequestEntity.setEmvTags(""); //setting the values of Emv Tags to empty
        // A refund or void whose converted amount is exactly "0" is sent with no amount.
        // dollarToCent produces that string for zero inputs such as "0", "0.00" or "0.001".
        if (payloadRequestEntity.getAmount() != null && ("REFUND".equals(payloadRequestEntity.getTransType())
                || "VOID".equals(payloadRequestEntity.getTransType()))) {
            if ("0".equals(payloadRequestEntity.getAmount())) {
                payloadRequestEntity.setAmount(null); //Previous amount shall already be converted
            }
        }

        //To get the current service code from the Track 2 data
        if (payloadRequestEntity.getTrack2() != null) {
            // Track 2 is never null here because of the defaulting above, so this branch always
            // runs. An empty track 2 gives the default "1", which leaves the EMV fields untouched.
            String ServiceCode = GetServiceCode(payloadRequestEntity.getTrack2());//We want to get Service code from the Track 2 string
            //Service codes starting with 2 or 6 belong to chip cards
            if (ServiceCode.equals("2") || ServiceCode.equals("6")) {
                // These four values are set on the entity, so they reach the header through the
                // bean mapping below. The MANUAL and TAP checks later work on the header and can
                // still replace the medium, mode and PIN mode.
                payloadRequestEntity.setEmvTerminalCapabilities("manual|stripe|icc|signature|rfid"); //Setting the value of current emv capability
                payloadRequestEntity.setEmvEntryMedium("CC"); //We are setting the entry medium to CC
                payloadRequestEntity.setEmvEntryMode("SX"); //Setting the value of current SX to payload
                payloadRequestEntity.setEmvEntryPinMode("S"); //Setting pin value to S
            }
        }
        // setP2PESettings may clear the card number, account number and expiry before mapping.
        // After this line, changes to the entity reach the header only where the code copies them
        // over explicitly.
        PayloadRequestHeader payloadRequestHeader = beanMapper.map(setP2PESettings(payloadRequestEntity),
                PayloadRequestHeader.class); //To get the request header
        // Every card, check, settlement and card vault request in this class carries this version;
        // the merchant info and password requests do not.
        payloadRequestHeader.getRequestMessage()
                .setoriginatingtechnologysource(com.pelreria.paylink.service.util.Version.getVersion()); //Setting the Version of btPayguardian
        // The selected card reader may be absent. Each later use, including setBillingInfo, checks
        // hardwareDto for null.
        HardwareDTO hardwareDto = getDefaultHardwareByCategory("Card Reader"); //To get the default card reader
        if (hardwareDto != null && hardwareDto.getHardwareSetting() != null && !hardwareDto.getHardwareSetting().isEmpty()) {
            dbHardwareSettingOut = getHardwareSettingByHardwareId(hardwareDto.getId(), false); //To get all the hardware settings
        }

        // Set before setBillingInfo, which can raise the flag to "True" when the admin setting for
        // this tender type is "true". It never lowers the flag.
        payloadRequestHeader.getRequestMessage().setPartialAuthorization(payloadRequestEntity.getpartial()); // To set the partial authorization flag
        payloadRequestHeader = setBillingInfo(payloadRequestHeader, hardwareDto, payloadRequestEntity.getTenderType()); //To set the billing and device information

        // The lodging charge type is read from the mapped header. Lodging items are parsed from
        // the entity's XML text only when that type is non-empty.
        String lodgingChargeType = payloadRequestHeader.getRequestMessage().getLodgingChargeType(); //getting the lodging charge information from the request header
        payloadRequestHeader.getRequestMessage().setinvNum(payloadRequestEntity.getInvNum()); //setting the invoice number to request header
        payloadRequestHeader.getRequestMessage().setForceOnDuplicate(payloadRequestEntity.getForceOnDuplicate());
        if (lodgingChargeType != null && !lodgingChargeType.isEmpty()) {
            payloadRequestHeader = mapLodgingItem(payloadRequestHeader, //To map the lodging items
                    payloadRequestEntity); //if it's a lodging charge type
        }

        // Entry mode matching is a case-insensitive substring test, so "manual entry" also
        // matches. A value containing both MANUAL and TAP ends with TAP's settings, because that
        // block runs second.
        if (StringUtils.containsIgnoreCase(payloadRequestEntity.getEntryMode(), "MANUAL")) {
            payloadRequestHeader.getRequestMessage().setEmvEntryMedium("MC"); //Setting the entry medium to MC
            payloadRequestHeader.getRequestMessage().setEmvEntryMode("MX"); //To set the value for MX

        }
        if (StringUtils.containsIgnoreCase(payloadRequestEntity.getEntryMode(), "TAP")) {
            payloadRequestHeader.getRequestMessage().setEmvEntryMedium("MC"); //Setting the entry medium to MC
            payloadRequestHeader.getRequestMessage().setEmvEntryMode("CX"); //Setting the value of current CX to payload
            payloadRequestHeader.getRequestMessage().setEmvEntryPinMode("S"); //Setting pin value to S
        }

        // Only an explicit true from the reader's Emv setting sets the capability string here.
        // Null, false or missing settings leave whatever the track 2 service code check put on the
        // entity.
        if (hardwareDto != null && dbHardwareSettingOut != null
                && dbHardwareSettingOut.getEmvEnable() != null && dbHardwareSettingOut.getEmvEnable().equals(true)) {
            payloadRequestHeader.getRequestMessage().setEmvTerminalCapabilities("manual|stripe|icc|signature|rfid"); //Setting EMV Chip value
        }

        // An unknown or null transaction type falls back to the SALE code in getRequestType. The
        // tender type then picks the account type, with CREDIT's code as the default.
        payloadRequestHeader.setRequestType(getRequestType(payloadRequestEntity)); //Gets the current request type for the transaction
        payloadRequestHeader.getRequestMessage().setAcctType(getAccType(payloadRequestEntity));

        if (StringUtils.isNotBlank(StoredEmvTags.get())) { //If the EMV tag is not empty
            payloadRequestHeader.getRequestMessage().setVoidReasonCode("ChipDecline"); //Mark the void as a chip decline
        }

        // Must run before getTransId, because this call fills the merchant account code from the
        // account's custom fields. It also sets the request time, industry type, category,
        // currency and holder type, and lowercases the transaction type.
        payloadRequestHeader = getMerchantAccount(payloadRequestHeader, true); //To get the merchant account information
        //getting the Transaction ID based on merchant account code
        payloadRequestHeader.setTransactionID(getTransId(payloadRequestEntity, payloadRequestHeader.getRequestMessage().getMerchantAccountCode().toString()));

        // Runs after getMerchantAccount has lowercased the type, so this replacement works on the
        // lowercase value.
        payloadRequestHeader.getRequestMessage().setTransactionType(ConverterUtil.replaceString(payloadRequestHeader.getRequestMessage().getTransactionType(), "_", "-"));
        //getting the PO Number of current request
        if(payloadRequestEntity.getpoNum() != null)
            payloadRequestHeader.getRequestMessage().setPONum(payloadRequestEntity.getpoNum());

        // The returned string is the gateway's reply text. An exception from the call ends the
        // method before any response is built.
        final String decodedMessage = SOAPMessenger.convertAndSend(payloadRequestHeader);//send the current request header to backend
        PayloadResponse payloadResponse = null;

        // To check if it's an error response
        if (XmlParserUtil.retrieveFromXMLTag(decodedMessage, "ErrorResponse", null) != null) {
            PayloadErrorResponse payloadErrorResponse = XmlParserUtil.parseXmlResponse(decodedMessage,
                    PayloadErrorResponse.class); //parse the XML response if it's an error response
            payloadResponse = beanMapper.map(payloadErrorResponse, PayloadResponse.class); //setting the Response Object
        } else {
            // For types named in RESPONSEHEADER, the type-specific tag text is renamed to "Auth",
            // so one PayloadResponse mapping can parse every reply. For example, a VOID reply's
            // "VoidRefund" becomes "Auth".
            payloadResponse = XmlParserUtil.parseXmlResponse(getSOAPResponseTag(payloadRequestEntity, //setting the response object
                    decodedMessage), PayloadResponse.class);
        }

        PayloadResponseEntity payloadResponseEntity = beanMapper.map(payloadResponse, PayloadResponseEntity.class); //setting the response Entity object
        //if we can get the entry mode, then we want to set that value to Responseobject
        if (payloadRequestEntity.getEntryMode() != null) {
            // A non-null entry mode is copied even when it is "". The next check then replaces ""
            // with MAGNETICSWIPE on both the request and the response, so the final
            // request-to-response copy carries the same value.
            payloadResponseEntity.setEntryMode(payloadRequestEntity.getEntryMode());
        }
        // default entry mode if empty
        if ("".equals(payloadRequestEntity.getEntryMode())) {

            payloadRequestEntity.setEntryMode("MAGNETICSWIPE");
            payloadResponseEntity.setEntryMode("MAGNETICSWIPE");
        }
        //setting the tender type onto response if it's not null
        if (payloadRequestEntity.getTenderType() != null) {
            payloadResponseEntity.setTenderType(payloadRequestEntity.getTenderType());
        }
        // Must run before the request is copied onto the response at the end, so the caller
        // receives dollar amounts rather than cents.
        payloadRequestEntity = requestConvertBackAmount(payloadRequestEntity);
        // The convenience fee copied here is in dollars, because requestConvertBackAmount has
        // converted it back.
        payloadResponseEntity.setConvenienceFee(payloadRequestEntity.getConvenienceFee());
        //Checking if the transaction is an autovoid or not
        if (autovoid && Integer.valueOf("0").equals(payloadResponseEntity.getResponseCode())) {
            // A successful auto void (response code 0) is reported as a decline with code 12 and
            // decline texts. The caller therefore sees the chip transaction as declined rather
            // than seeing an approved void.
            payloadResponseEntity.setResponseCode(12);
            payloadResponseEntity.setInternalMessage("EMV Chip Decline");
            payloadResponseEntity.setGatewayMessage("Decline");
            payloadResponseEntity.setGatewayResult("Decline");
            payloadResponseEntity.setResponseDescription("Decline");
        }

        LOG.info("received response from backend. Auth code: {}, invoice Number: {}, transactionID: {}, gateway result: {}",
                payloadResponseEntity.getAuthorizationCode(),
                payloadRequestEntity.getInvNum(),
                payloadResponseEntity.getGatewayTransID(),
                payloadResponseEntity.getGatewayResult());

        // Both null and "" terminal IDs become "0001".
        if (payloadResponseEntity.getNetworkTerminalId() == null) {
            payloadResponseEntity.setNetworkTerminalId("0001"); //setting the terminal ID if it's null
        }
        if ("".equals(payloadResponseEntity.getNetworkTerminalId())) { //setting the terminal ID if it's empty
            payloadResponseEntity.setNetworkTerminalId("0001");
        }

        // Runs after the entry mode defaulting and the back conversion, so the request values
        // copied onto the response are already final.
        beanMapper.map(payloadRequestEntity, payloadResponseEntity); //copying the request fields onto the response
        // Divides the authorized, original and remaining amounts by 100. For example, "1235"
        // becomes "12.35".
        return responseConvertAmount(payloadResponseEntity); //setting to dollar amount again
    }

    /**
     * To process a debit card transaction.
     *
     * @param payloadRequestEntity entity which contains client data.
     * @return PayloadResponseEntity holds the response after processing the request from client.
     */
    @Override
    public PayloadResponseEntity processDebitCard(PayloadRequestEntity payloadRequestEntity) {
        // Follows the processCreditCard flow with these differences: there is no service code
        // check, the void reason is put on the entity for auto voids, cash back is sent, and
        // amounts are converted only after the AUTOVOID handling.
        LOG.debug("TimeLine Debit Card");
        LOG.info("Begin send transaction: invoice: {}, Amount: {}",
                payloadRequestEntity.getInvNum(),
                payloadRequestEntity.getAmount());
        HardwareSettingListDTO dbHardwareSettingOut = null;

        // Set for AUTOVOID so that a successful void reply becomes a code 12 decline below.
        boolean Autovoid = false;
        payloadRequestEntity.setNameOnCard(StringUtils.isEmpty(payloadRequestEntity.getNameOnCard()) ? ""
                : payloadRequestEntity.getNameOnCard().replaceAll("[^\\w ]", ""));
        if(payloadRequestEntity.getTrack1() == null)
            payloadRequestEntity.setTrack1("");
        if(payloadRequestEntity.getTrack2() == null)
            payloadRequestEntity.setTrack2("");
        if (payloadRequestEntity.getTrack1().length() < 5) {
            payloadRequestEntity.setTrack1(null);
        }

        // Applies the same track 2 rule as the credit path. toString() on a String returns the
        // same value.
        if (payloadRequestEntity.getTrack2().toString().length() > 5) {
            payloadRequestEntity.setTrack2(payloadRequestEntity.getTrack2().toString().replace("%", ";"));
        }

        // The void reason is placed on the entity before mapping, so it reaches the header even
        // when this thread holds no smart card tags.
        if ("AUTOVOID".equals(payloadRequestEntity.getTransType())) {

            payloadRequestEntity.setVoidReasonCode("ChipDecline");
            payloadRequestEntity.setEmvTags(StoredEmvTags.get());
            Autovoid = true;
            payloadRequestEntity.setTransType("VOID");
        }
        // Converts after the AUTOVOID rewrite. The zero test that follows sees "0" for a zero
        // refund or void amount in cents.
        payloadRequestEntity = requestConvertAmount(payloadRequestEntity);
        if (payloadRequestEntity.getAmount() != null && ("REFUND".equals(payloadRequestEntity.getTransType())
                || "VOID".equals(payloadRequestEntity.getTransType()))) {
            if ("0".equals(payloadRequestEntity.getAmount())) {

                payloadRequestEntity.setAmount(null); //Previous amount shall already be converted
            }
        }
        PayloadRequestHeader payloadRequestHeader = beanMapper.map(setP2PESettings(payloadRequestEntity),
                PayloadRequestHeader.class);
        payloadRequestHeader.getRequestMessage()
                .setoriginatingtechnologysource(com.pelreria.paylink.service.util.Version.getVersion());
        HardwareDTO hardwareDto = getDefaultHardwareByCategory("Card Reader");
        // As in the credit path, settings are loaded only when the reader has settings, so
        // getHardwareSettingByHardwareId never sees an empty list. The EMV check below treats
        // missing settings as disabled.
        if (hardwareDto != null && hardwareDto.getHardwareSetting() != null && !hardwareDto.getHardwareSetting().isEmpty()) {
            dbHardwareSettingOut = getHardwareSettingByHardwareId(hardwareDto.getId(), false);
        }

        // Set before setBillingInfo, which may raise it to "True" when "Debit Partial Enabled" is
        // "true" and the tender type is DEBIT.
        payloadRequestHeader.getRequestMessage().setPartialAuthorization(payloadRequestEntity.getpartial());
        payloadRequestHeader = setBillingInfo(payloadRequestHeader, hardwareDto, payloadRequestEntity.getTenderType());

        if (StringUtils.containsIgnoreCase(payloadRequestEntity.getEntryMode(), "MANUAL")) {
            payloadRequestHeader.getRequestMessage().setEmvEntryMedium("MC");
            payloadRequestHeader.getRequestMessage().setEmvEntryMode("MX");

        }
        if (StringUtils.containsIgnoreCase(payloadRequestEntity.getEntryMode(), "TAP")) {
            payloadRequestHeader.getRequestMessage().setEmvEntryMedium("MC");
            payloadRequestHeader.getRequestMessage().setEmvEntryMode("CX");
            payloadRequestHeader.getRequestMessage().setEmvEntryPinMode("S");

        }
        if (hardwareDto != null && dbHardwareSettingOut != null && dbHardwareSettingOut.getEmvEnable() != null
                && dbHardwareSettingOut.getEmvEnable().equals(true)) {
            payloadRequestHeader.getRequestMessage().setEmvTerminalCapabilities("manual|stripe|icc|signature|rfid");
        }
        payloadRequestHeader.getRequestMessage().setForceOnDuplicate(payloadRequestEntity.getForceOnDuplicate());
        if (StringUtils.isNotBlank(StoredEmvTags.get())) {
            payloadRequestHeader.getRequestMessage().setVoidReasonCode("ChipDecline");
        }
        // The cash back amount is already in cents from requestConvertAmount, so the dot removal
        // normally finds nothing: "5.00" became "500" and stays "500".
        if (StringUtils.isNotBlank(payloadRequestEntity.getCashBackAmt())) {
            payloadRequestHeader.getRequestMessage()
                    .setCashBackAmount(payloadRequestEntity.getCashBackAmt().replace(".", ""));
        }
        String lodgingChargeType = payloadRequestHeader.getRequestMessage().getLodgingChargeType();
        if (lodgingChargeType != null && !lodgingChargeType.isEmpty()) {
            payloadRequestHeader = mapLodgingItem(payloadRequestHeader, payloadRequestEntity);
        }
        payloadRequestHeader.getRequestMessage().setinvNum(payloadRequestEntity.getInvNum());
        payloadRequestHeader.setRequestType(getRequestType(payloadRequestEntity));
        payloadRequestHeader.getRequestMessage().setAcctType(getAccType(payloadRequestEntity));

        // Fills the merchant codes that getTransId reads on the next line. With no user name and
        // no merchant account code, it falls back to the account whose token is DEFAULT. It throws
        // BadRequestException when no account matches and a code is missing.
        payloadRequestHeader = getMerchantAccount(payloadRequestHeader, true);
        payloadRequestHeader
                .setTransactionID(getTransId(payloadRequestEntity, payloadRequestHeader.getRequestMessage().getMerchantAccountCode().toString()));

        payloadRequestHeader.getRequestMessage().setTransactionType(ConverterUtil.replaceString(payloadRequestHeader.getRequestMessage().getTransactionType(), "_", "-"));
        if(payloadRequestEntity.getpoNum() != null)
            payloadRequestHeader.getRequestMessage().setPONum(payloadRequestEntity.getpoNum());

        final String decodedMessage = SOAPMessenger.convertAndSend(payloadRequestHeader);

        PayloadResponse payloadResponse = null;

        if (XmlParserUtil.retrieveFromXMLTag(decodedMessage, "ErrorResponse", null) != null) {

            PayloadErrorResponse payloadErrorResponse = XmlParserUtil.parseXmlResponse(decodedMessage,
                    PayloadErrorResponse.class);
            payloadResponse = beanMapper.map(payloadErrorResponse, PayloadResponse.class);
        } else {
            payloadResponse = XmlParserUtil.parseXmlResponse(getSOAPResponseTag(payloadRequestEntity, decodedMessage),
                    PayloadResponse.class);
        }
        PayloadResponseEntity payloadResponseEntity = beanMapper.map(payloadResponse, PayloadResponseEntity.class);
        // The response gets the header's cash back in cents, for example "500". The same value is
        // set again after the back conversion below.
        if (payloadRequestHeader.getRequestMessage().getCashBackAmount() != null) {
            payloadResponseEntity.setCashBackAmt(payloadRequestHeader.getRequestMessage().getCashBackAmount());
        }
        if (payloadRequestEntity.getEntryMode() != null) {
            payloadResponseEntity.setEntryMode(payloadRequestEntity.getEntryMode());
        }
        // default entry mode if empty
        if ("".equals(payloadRequestEntity.getEntryMode())) {

            payloadRequestEntity.setEntryMode("MAGNETICSWIPE");
            payloadResponseEntity.setEntryMode("MAGNETICSWIPE");
        }
        //setting the tender type onto response if it's not null
        if (payloadRequestEntity.getTenderType() != null) {
            payloadResponseEntity.setTenderType(payloadRequestEntity.getTenderType());
        }

        payloadRequestEntity = requestConvertBackAmount(payloadRequestEntity);
        //Checking if the transaction is an autovoid or not
        if (Autovoid && Integer.valueOf("0").equals(payloadResponseEntity.getResponseCode())) {
            payloadResponseEntity.setResponseCode(12);
            payloadResponseEntity.setInternalMessage("EMV Chip Decline");
            payloadResponseEntity.setGatewayMessage("Decline");
            payloadResponseEntity.setGatewayResult("Decline");
            payloadResponseEntity.setResponseDescription("Decline");
        }
        payloadResponseEntity.setConvenienceFee(payloadRequestEntity.getConvenienceFee());
        if (payloadRequestHeader.getRequestMessage().getCashBackAmount() != null) {
            payloadResponseEntity.setCashBackAmt(payloadRequestHeader.getRequestMessage().getCashBackAmount());
        }

        LOG.info("received response from backend. Auth code: {}, invoice Number: {}, transactionID: {}, gateway result: {}",
                payloadResponseEntity.getAuthorizationCode(),
                payloadResponseEntity.getInvNum(),
                payloadResponseEntity.getGatewayTransID(),
                payloadResponseEntity.getGatewayResult());

        if (payloadResponseEntity.getNetworkTerminalId() == null) {
            payloadResponseEntity.setNetworkTerminalId("0001");
        }
        if ("".equals(payloadResponseEntity.getNetworkTerminalId())) {
            payloadResponseEntity.setNetworkTerminalId("0001");
        }

        beanMapper.map(payloadRequestEntity, payloadResponseEntity);
        return responseConvertAmount(payloadResponseEntity);

    }

    /**
     * To process an EBT cash benefit transaction.
     *
     * @param payloadRequestEntity entity which contains data.
     * @return PayloadResponseEntity holds the response after processing the request from client.
     */
    @Override
    public PayloadResponseEntity processEBTCash(PayloadRequestEntity payloadRequestEntity) {
        // Follows the credit flow but without track or name cleanup, entry mode or EMV handling,
        // lodging items or auto voids. The account type is fixed to the EBT cash benefit code
        // instead of being taken from the tender type.
        LOG.debug("TimeLine EBT Cash");
        LOG.info("Begin send transaction: invoice: {}, Amount: {}",
                payloadRequestEntity.getInvNum(),
                payloadRequestEntity.getAmount());
        payloadRequestEntity = requestConvertAmount(payloadRequestEntity);
        // The zero-amount rule for refunds and voids applies here as in the credit and debit
        // paths.
        if (payloadRequestEntity.getAmount() != null && ("REFUND".equals(payloadRequestEntity.getTransType())
                || "VOID".equals(payloadRequestEntity.getTransType()))) {
            if ("0".equals(payloadRequestEntity.getAmount())) {
                payloadRequestEntity.setAmount(null); //Previous amount shall already be converted
            }
        }
        PayloadRequestHeader payloadRequestHeader = beanMapper.map(setP2PESettings(payloadRequestEntity),
                PayloadRequestHeader.class);
        payloadRequestHeader.getRequestMessage()
                .setoriginatingtechnologysource(com.pelreria.paylink.service.util.Version.getVersion());
        HardwareDTO hardwareDto = getDefaultHardwareByCategory("Card Reader");
        payloadRequestHeader = setBillingInfo(payloadRequestHeader, hardwareDto, payloadRequestEntity.getTenderType());
        // Set after setBillingInfo, so the request's own partial flag replaces any "True" chosen
        // from the admin settings.
        payloadRequestHeader.getRequestMessage().setPartialAuthorization(payloadRequestEntity.getpartial());
        payloadRequestHeader.getRequestMessage().setForceOnDuplicate(payloadRequestEntity.getForceOnDuplicate());

        payloadRequestHeader.getRequestMessage().setAcctType(ACCTYPE.EBT_CASHBENEFIT.getAccType());
        payloadRequestHeader.setRequestType(getRequestType(payloadRequestEntity));

        // Supplies the merchant account code for the transaction ID and the lowercase type for the
        // replacement that follows.
        payloadRequestHeader = getMerchantAccount(payloadRequestHeader, true);
        payloadRequestHeader
                .setTransactionID(getTransId(payloadRequestEntity, payloadRequestHeader.getRequestMessage().getMerchantAccountCode().toString()));
        payloadRequestHeader.getRequestMessage().setinvNum(payloadRequestEntity.getInvNum());
        payloadRequestHeader.getRequestMessage().setTransactionType(ConverterUtil.replaceString(payloadRequestHeader.getRequestMessage().getTransactionType(), "_", "-"));

        final String decodedMessage = SOAPMessenger.convertAndSend(payloadRequestHeader);

        PayloadResponse payloadResponse = null;

        if (XmlParserUtil.retrieveFromXMLTag(decodedMessage, "ErrorResponse", null) != null) {
            PayloadErrorResponse payloadErrorResponse = XmlParserUtil.parseXmlResponse(decodedMessage,
                    PayloadErrorResponse.class);
            payloadResponse = beanMapper.map(payloadErrorResponse, PayloadResponse.class);
        } else {
            payloadResponse = XmlParserUtil.parseXmlResponse(getSOAPResponseTag(payloadRequestEntity, decodedMessage),
                    PayloadResponse.class);
        }
        PayloadResponseEntity payloadResponseEntity = beanMapper.map(payloadResponse, PayloadResponseEntity.class);

        if (payloadRequestEntity.getEntryMode() != null) {
            payloadResponseEntity.setEntryMode(payloadRequestEntity.getEntryMode());
        }
        // default entry mode if empty
        if ("".equals(payloadRequestEntity.getEntryMode())) {

            payloadRequestEntity.setEntryMode("MAGNETICSWIPE");
            payloadResponseEntity.setEntryMode("MAGNETICSWIPE");
        }
        //setting the tender type onto response if it's not null
        if (payloadRequestEntity.getTenderType() != null) {
            payloadResponseEntity.setTenderType(payloadRequestEntity.getTenderType());
        }

        payloadRequestEntity = requestConvertBackAmount(payloadRequestEntity);

        LOG.info("received response from backend. Auth code: {}, invoice Number: {}, transactionID: {}, gateway result: {}",
                payloadResponseEntity.getAuthorizationCode(),
                payloadResponseEntity.getInvNum(),
                payloadResponseEntity.getGatewayTransID(),
                payloadResponseEntity.getGatewayResult());

        if (payloadResponseEntity.getNetworkTerminalId() == null) {
            payloadResponseEntity.setNetworkTerminalId("0001");
        }
        if ("".equals(payloadResponseEntity.getNetworkTerminalId())) {
            payloadResponseEntity.setNetworkTerminalId("0001");
        }

        beanMapper.map(payloadRequestEntity, payloadResponseEntity);
        return responseConvertAmount(payloadResponseEntity);

    }

    /**
     * To process an EBT food stamp transaction.
     *
     * @param payloadRequestEntity entity which contains data.
     * @return PayloadResponseEntity holds the response after processing the request from client.
     */
    @Override
    public PayloadResponseEntity processEBTFood(PayloadRequestEntity payloadRequestEntity) {
        // Like processEBTCash, but without the zero-amount rule for refunds and voids, so a zero
        // refund is sent as "0" rather than left out.
        LOG.debug("TimeLine ebt Food");
        LOG.info("Begin send transaction: invoice: {}, Amount: {}",
                payloadRequestEntity.getInvNum(),
                payloadRequestEntity.getAmount());
        payloadRequestEntity = requestConvertAmount(payloadRequestEntity);
        //Setting the values from request to Payload Request Header
        PayloadRequestHeader payloadRequestHeader = beanMapper.map(setP2PESettings(payloadRequestEntity),
                PayloadRequestHeader.class);
        payloadRequestHeader.getRequestMessage()
                .setoriginatingtechnologysource(com.pelreria.paylink.service.util.Version.getVersion());
        HardwareDTO hardwareDto = getDefaultHardwareByCategory("Card Reader");
        payloadRequestHeader = setBillingInfo(payloadRequestHeader, hardwareDto, payloadRequestEntity.getTenderType());
        payloadRequestHeader.setRequestType(getRequestType(payloadRequestEntity));
        // Only a provisional value; it is overwritten by the food stamp code further down.
        payloadRequestHeader.getRequestMessage().setAcctType(getAccType(payloadRequestEntity));

        payloadRequestHeader = getMerchantAccount(payloadRequestHeader, true);
        payloadRequestHeader
                .setTransactionID(getTransId(payloadRequestEntity, payloadRequestHeader.getRequestMessage().getMerchantAccountCode().toString()));
        payloadRequestHeader.getRequestMessage().setinvNum(payloadRequestEntity.getInvNum());

        payloadRequestHeader.getRequestMessage().setTransactionType(ConverterUtil.replaceString(payloadRequestHeader.getRequestMessage().getTransactionType(), "_", "-"));
        // Runs after setBillingInfo, so the request's partial flag replaces any value chosen from
        // the admin settings.
        payloadRequestHeader.getRequestMessage().setPartialAuthorization(payloadRequestEntity.getpartial());
        payloadRequestHeader.getRequestMessage().setForceOnDuplicate(payloadRequestEntity.getForceOnDuplicate());

        // Unconditional, so the food stamp account code is always sent whatever the tender type.
        payloadRequestHeader.getRequestMessage().setAcctType(ACCTYPE.EBT_FOODSTAMP.getAccType());

        final String decodedMessage = SOAPMessenger.convertAndSend(payloadRequestHeader);

        PayloadResponse payloadResponse = null;

        if (XmlParserUtil.retrieveFromXMLTag(decodedMessage, "ErrorResponse", null) != null) {
            PayloadErrorResponse payloadErrorResponse = XmlParserUtil.parseXmlResponse(decodedMessage,
                    PayloadErrorResponse.class);
            payloadResponse = beanMapper.map(payloadErrorResponse, PayloadResponse.class);
        } else {
            payloadResponse = XmlParserUtil.parseXmlResponse(getSOAPResponseTag(payloadRequestEntity, decodedMessage),
                    PayloadResponse.class);
        }
        PayloadResponseEntity payloadResponseEntity = beanMapper.map(payloadResponse, PayloadResponseEntity.class);
        if (payloadRequestEntity.getEntryMode() != null) {
            payloadResponseEntity.setEntryMode(payloadRequestEntity.getEntryMode());
        }
        // default entry mode if empty
        if ("".equals(payloadRequestEntity.getEntryMode())) {

            payloadRequestEntity.setEntryMode("MAGNETICSWIPE");
            payloadResponseEntity.setEntryMode("MAGNETICSWIPE");
        }
        //setting the tender type onto response if it's not null
        if (payloadRequestEntity.getTenderType() != null) {
            payloadResponseEntity.setTenderType(payloadRequestEntity.getTenderType());
        }

        payloadRequestEntity = requestConvertBackAmount(payloadRequestEntity);

        LOG.info("received response from backend. Auth code: {}, invoice Number: {}, transactionID: {}, gateway result: {}",
                payloadResponseEntity.getAuthorizationCode(),
                payloadResponseEntity.getInvNum(),
                payloadResponseEntity.getGatewayTransID(),
                payloadResponseEntity.getGatewayResult());

        if (payloadResponseEntity.getNetworkTerminalId() == null) {
            payloadResponseEntity.setNetworkTerminalId("0001");
        }
        if ("".equals(payloadResponseEntity.getNetworkTerminalId())) {
            payloadResponseEntity.setNetworkTerminalId("0001");
        }
        beanMapper.map(payloadRequestEntity, payloadResponseEntity);
        return responseConvertAmount(payloadResponseEntity);

    }

    /**
     * To process a gift card transaction.
     *
     * @param payloadRequestEntity entity which contains data.
     * @return PayloadResponseEntity holds the response after processing the request from client.
     */
    @Override
    public PayloadResponseEntity processGiftCard(PayloadRequestEntity payloadRequestEntity) {
        // Gift card flow: the reply is parsed into one of three reply types, chosen by the
        // transaction type.
        LOG.debug("TimeLine Gift Card");
        LOG.info("Begin send transaction: invoice: {}, Amount: {}",
                payloadRequestEntity.getInvNum(),
                payloadRequestEntity.getAmount());
        // Renamed before getRequestType so the REQTYPE lookup finds BALANCEINQUIRY and its code
        // "015". The rename stays on the caller's entity.
        if ("BALANCE".equals(payloadRequestEntity.getTransType())) {
            payloadRequestEntity.setTransType("BALANCEINQUIRY");
        }
        payloadRequestEntity = requestConvertAmount(payloadRequestEntity);
        //Setting the values from request to Payload Request Header
        PayloadRequestHeader payloadRequestHeader = beanMapper.map(setP2PESettings(payloadRequestEntity),
                PayloadRequestHeader.class);
        payloadRequestHeader.getRequestMessage()
                .setoriginatingtechnologysource(com.pelreria.paylink.service.util.Version.getVersion());

        HardwareDTO hardwareDto = getDefaultHardwareByCategory("Card Reader");
        // Set before setBillingInfo, which may raise it to "True" when "Gift Partial Enabled" is
        // "true" and the tender type is GIFT.
        payloadRequestHeader.getRequestMessage().setPartialAuthorization(payloadRequestEntity.getpartial());
        payloadRequestHeader = setBillingInfo(payloadRequestHeader, hardwareDto, payloadRequestEntity.getTenderType());
        payloadRequestHeader.setRequestType(getRequestType(payloadRequestEntity));
        payloadRequestHeader.getRequestMessage().setAcctType(getAccType(payloadRequestEntity));
        payloadRequestHeader.getRequestMessage().setForceOnDuplicate(payloadRequestEntity.getForceOnDuplicate());

        payloadRequestHeader = getMerchantAccount(payloadRequestHeader, true);
        //getting transaction ID
        payloadRequestHeader
                .setTransactionID(getTransId(payloadRequestEntity,
                        payloadRequestHeader.getRequestMessage().getMerchantAccountCode().toString()));
        payloadRequestHeader.getRequestMessage().setinvNum(payloadRequestEntity.getInvNum());
        payloadRequestHeader.getRequestMessage().setTransactionType(ConverterUtil.replaceString(payloadRequestHeader.getRequestMessage().getTransactionType(), "_", "-"));

        // The header's payment account number object must be non-null here, as it must be in
        // setBillingInfo. A non-empty gift account number is sent with validation format "None". A
        // missing or empty expiry date is replaced by a fixed value.
        if (StringUtils.isNotEmpty(payloadRequestHeader.getRequestMessage().getPaymentAccountNumber().getValue())) {
            payloadRequestHeader.getRequestMessage().getPaymentAccountNumber().setValidationFormat("None");
        }
        if (StringUtils.isEmpty(payloadRequestHeader.getRequestMessage().getExpirationDate())) {
            payloadRequestHeader.getRequestMessage().setExpirationDate("1229");
        }

        final String decodedMessage = SOAPMessenger.convertAndSend(payloadRequestHeader);

        PayloadResponse payloadResponse = null;
        AccountInquiryResponse inquiryResponse = null;
        GiftResponse giftResponse = null;

        if (XmlParserUtil.retrieveFromXMLTag(decodedMessage, "ErrorResponse", null) != null) {

            PayloadErrorResponse payloadErrorResponse = XmlParserUtil.parseXmlResponse(decodedMessage,
                    PayloadErrorResponse.class);
            payloadResponse = beanMapper.map(payloadErrorResponse, PayloadResponse.class);

        } else {

            // getSOAPResponseTag leaves these three gift replies unchanged, because their names
            // are not in RESPONSEHEADER. Only the default branch renames a tag.
            switch (payloadRequestEntity.getTransType()) {
                case "BALANCEINQUIRY":
                    inquiryResponse = XmlParserUtil.parseXmlResponse(
                            getSOAPResponseTag(payloadRequestEntity, decodedMessage), AccountInquiryResponse.class);
                    break;
                case "ACTIVATE":
                case "DEACTIVATE":
                case "REACTIVATE":
                    giftResponse = XmlParserUtil.parseXmlResponse(
                            getSOAPResponseTag(payloadRequestEntity, decodedMessage), GiftResponse.class);
                    break;
                default:
                    payloadResponse = XmlParserUtil.parseXmlResponse(
                            getSOAPResponseTag(payloadRequestEntity, decodedMessage), PayloadResponse.class);
                    break;
            }

        }

        PayloadResponseEntity payloadResponseEntity = null;
        // payloadResponse is non-null for error replies and for the default branch. Otherwise the
        // response is mapped from the inquiry or gift reply that matches the type.
        if (payloadResponse != null) {
            payloadResponseEntity = beanMapper.map(payloadResponse, PayloadResponseEntity.class);
        } else switch (payloadRequestEntity.getTransType()) {
            case "BALANCEINQUIRY":
                payloadResponseEntity = beanMapper.map(inquiryResponse, PayloadResponseEntity.class);
                break;
            case "ACTIVATE":
            case "DEACTIVATE":
            case "REACTIVATE":
                payloadResponseEntity = beanMapper.map(giftResponse, PayloadResponseEntity.class);
                break;
            default:
                payloadResponseEntity = beanMapper.map(payloadResponse, PayloadResponseEntity.class);
                break;
        }
        
        if (payloadRequestEntity.getEntryMode() != null) {
            payloadResponseEntity.setEntryMode(payloadRequestEntity.getEntryMode());
        }
        // default entry mode if empty
        if ("".equals(payloadRequestEntity.getEntryMode())) {

            payloadRequestEntity.setEntryMode("MAGNETICSWIPE");
            payloadResponseEntity.setEntryMode("MAGNETICSWIPE");
        }
        //setting the tender type onto response if it's not null
        if (payloadRequestEntity.getTenderType() != null) {
            payloadResponseEntity.setTenderType(payloadRequestEntity.getTenderType());
        }
        payloadRequestEntity = requestConvertBackAmount(payloadRequestEntity);
        if (payloadResponseEntity.getNetworkTerminalId() == null) {
            payloadResponseEntity.setNetworkTerminalId("0001");
        }
        if ("".equals(payloadResponseEntity.getNetworkTerminalId())) {
            payloadResponseEntity.setNetworkTerminalId("0001");
        }
        beanMapper.map(payloadRequestEntity, payloadResponseEntity);
        LOG.info("received response from backend. Auth code: {}, invoice Number: {}, transactionID: {}, gateway result: {}",
                payloadResponseEntity.getAuthorizationCode(),
                payloadResponseEntity.getInvNum(),
                payloadResponseEntity.getGatewayTransID(),
                payloadResponseEntity.getGatewayResult());
        return responseConvertAmount(payloadResponseEntity);

    }

    /**
     * To settle transactions through the service.
     *
     * @param payloadRequestEntity entity which contains client data.
     * @return PayloadResponseEntity holds the response after processing the request from client.
     */
    @Override
    public PayloadResponseEntity processSettlement(PayloadRequestEntity payloadRequestEntity) {
        // Settlement or capture flow: the header is mapped straight from the entity with no
        // setP2PESettings step, and the transaction type is rewritten after getMerchantAccount.
        LOG.debug("TimeLine Process Settlement");
        LOG.info("Begin send transaction: invoice: {}, Amount: {}",
                payloadRequestEntity.getInvNum(),
                payloadRequestEntity.getAmount());
        payloadRequestEntity = requestConvertAmount(payloadRequestEntity);

        // No P2PE clearing happens here, so card fields on the entity are mapped as they are.
        PayloadRequestHeader payloadRequestHeader = beanMapper.map(payloadRequestEntity,
                PayloadRequestHeader.class);
        payloadRequestHeader.setRequestType(getRequestType(payloadRequestEntity));
        payloadRequestHeader.getRequestMessage()
                .setoriginatingtechnologysource(com.pelreria.paylink.service.util.Version.getVersion());

        payloadRequestHeader = getMerchantAccount(payloadRequestHeader, true);
        payloadRequestHeader
                .setTransactionID(getTransId(payloadRequestEntity, payloadRequestHeader.getRequestMessage().getMerchantAccountCode().toString()));

        // Both values are read after getMerchantAccount, so the type is already lowercase. The
        // type must be non-null, because equalsIgnoreCase is called on it whenever the token is
        // empty.
        final String token = payloadRequestHeader.getRequestMessage().getToken();
        final String transactionType = payloadRequestHeader.getRequestMessage().getTransactionType();
        // A non-empty token or a capture type sends "capture" with industry, category, currency
        // and holder type cleared, undoing what getMerchantAccount set. Any other case sends no
        // transaction type. Example: token "" and type "sale" gives a null type.
        if ((token != null && !token.isEmpty()) || transactionType.equalsIgnoreCase("capture")) {
            payloadRequestHeader.getRequestMessage().setTransIndustryType(null);
            payloadRequestHeader.getRequestMessage().setTransCatCode(null);
            payloadRequestHeader.getRequestMessage().setCurrencyCode(null);
            payloadRequestHeader.getRequestMessage().setHolderType(null);
            payloadRequestHeader.getRequestMessage().setTransactionType("capture");
        } else {
            payloadRequestHeader.getRequestMessage().setTransactionType(null);
        }

        HardwareDTO hardwareDto = getDefaultHardwareByCategory("Card Reader");
        // setBillingInfo runs after the capture decision, so the device, gateway key and partial
        // flag it sets are sent in both cases.
        payloadRequestHeader = setBillingInfo(payloadRequestHeader, hardwareDto, payloadRequestEntity.getTenderType());
        final String decodedMessage = SOAPMessenger.convertAndSend(payloadRequestHeader);//SOAP call to send api
        PayloadResponse payloadResponse = null;

        //Setting the Invoice number
        payloadRequestHeader.getRequestMessage().setinvNum(payloadRequestEntity.getInvNum());
        if (XmlParserUtil.retrieveFromXMLTag(decodedMessage, "ErrorResponse", null) != null) {
            PayloadErrorResponse payloadErrorResponse = XmlParserUtil.parseXmlResponse(decodedMessage,
                    PayloadErrorResponse.class);
            payloadResponse = beanMapper.map(payloadErrorResponse, PayloadResponse.class);
        } else {
            payloadResponse = XmlParserUtil.parseXmlResponse(getSOAPResponseTag(payloadRequestEntity, decodedMessage),
                    PayloadResponse.class);
        }
        PayloadResponseEntity payloadResponseEntity = beanMapper.map(payloadResponse, PayloadResponseEntity.class);
        if (payloadRequestEntity.getEntryMode() != null) {
            payloadResponseEntity.setEntryMode(payloadRequestEntity.getEntryMode());
        }
        // default entry mode if empty
        if ("".equals(payloadRequestEntity.getEntryMode())) {

            payloadRequestEntity.setEntryMode("MAGNETICSWIPE");
            payloadResponseEntity.setEntryMode("MAGNETICSWIPE");
        }
        //setting the tender type onto response if it's not null
        if (payloadRequestEntity.getTenderType() != null) {
            payloadResponseEntity.setTenderType(payloadRequestEntity.getTenderType());
        }

        payloadRequestEntity = requestConvertBackAmount(payloadRequestEntity);

        LOG.info("received response from backend. Auth code: {}, invoice Number: {}, transactionID: {}, gateway result: {}",
                payloadResponseEntity.getAuthorizationCode(),
                payloadResponseEntity.getInvNum(),
                payloadResponseEntity.getGatewayTransID(),
                payloadResponseEntity.getGatewayResult());
        beanMapper.map(payloadRequestEntity, payloadResponseEntity);
        payloadResponseEntity = responseConvertAmount(payloadResponseEntity);
        //Checking if the response is 0. If yes, then set the below values
        if (Integer.valueOf(0).equals(payloadResponseEntity.getResponseCode())) {
            payloadResponseEntity.setTotalAmt(payloadRequestEntity.getAmount());
            payloadResponseEntity.setOriginalAmount(payloadRequestEntity.getAmount());
        }
        return payloadResponseEntity;
    }

    /**
     * To process a check transaction.
     *
     * @param payloadRequestEntity entity which contains client data.
     * @return PayloadResponseEntity holds the response after processing the request from client.
     */
    @Override
    public PayloadResponseEntity processCheck(PayloadRequestEntity payloadRequestEntity) {
        // Check flow: images are copied when present, the holder type comes from the check type,
        // and the account type comes from the check account type.
        LOG.debug("TimeLine Process check");
        LOG.info("Begin send transaction: invoice: {}, Amount: {}",
                payloadRequestEntity.getInvNum(),
                payloadRequestEntity.getAmount());
        payloadRequestEntity = requestConvertAmount(payloadRequestEntity);
        PayloadRequestHeader payloadRequestHeader = beanMapper.map(payloadRequestEntity,
                PayloadRequestHeader.class);
        payloadRequestHeader.getRequestMessage()
                .setoriginatingtechnologysource(com.pelreria.paylink.service.util.Version.getVersion());
        HardwareDTO hardwareDto = getDefaultHardwareByCategory("Card Reader");
        payloadRequestHeader = setBillingInfo(payloadRequestHeader, hardwareDto, payloadRequestEntity.getTenderType());

        // Images are copied explicitly after mapping. A null image leaves the header field as the
        // mapper set it.
        if (payloadRequestEntity.getCheckImageFront() != null) {
            payloadRequestHeader.getRequestMessage().setCheckImageFront(payloadRequestEntity.getCheckImageFront());
        }
        if (payloadRequestEntity.getCheckImageBack() != null) {
            payloadRequestHeader.getRequestMessage().setCheckImageBack(payloadRequestEntity.getCheckImageBack());
        }

        payloadRequestHeader.setRequestType(getRequestType(payloadRequestEntity));

        payloadRequestHeader = getMerchantAccount(payloadRequestHeader, true);
        //To get the current Transaction ID based on the merchant account code
        payloadRequestHeader
                .setTransactionID(getTransId(payloadRequestEntity, payloadRequestHeader.getRequestMessage().getMerchantAccountCode().toString()));
        // Runs after getMerchantAccount, which sets holder type "P", so the check's own holder
        // type replaces that default. Example: check type "Corporate" gives "O".
        payloadRequestHeader.getRequestMessage().setHolderType(getHolderType(payloadRequestEntity));
        //To get the Account type based on the check account type
        if (ACCTYPE.SAVING.name().equals(payloadRequestEntity.getCheckAccountType().toUpperCase())) {
            // The check account type must be non-null, because toUpperCase is called on it. Only
            // "saving" in any case gives "S". Any other value uses the tender type, so tender
            // "check" gives "C".
            payloadRequestHeader.getRequestMessage().setAcctType(ACCTYPE.SAVING.getAccType());
        } else {
            payloadRequestHeader.getRequestMessage().setAcctType(getAccType(payloadRequestEntity));
        }
        payloadRequestHeader.getRequestMessage().setTransactionType(ConverterUtil.replaceString(payloadRequestHeader.getRequestMessage().getTransactionType(), "_", "-"));
        payloadRequestHeader.getRequestMessage().setinvNum(payloadRequestEntity.getInvNum());

        final String decodedMessage = SOAPMessenger.convertAndSend(payloadRequestHeader);

        PayloadResponse payloadResponse = null;

        if (XmlParserUtil.retrieveFromXMLTag(decodedMessage, "ErrorResponse", null) != null) {
            PayloadErrorResponse payloadErrorResponse = XmlParserUtil.parseXmlResponse(decodedMessage,
                    PayloadErrorResponse.class);
            payloadResponse = beanMapper.map(payloadErrorResponse, PayloadResponse.class);
        } else {
            payloadResponse = XmlParserUtil.parseXmlResponse(getSOAPResponseTag(payloadRequestEntity, decodedMessage),
                    PayloadResponse.class);
        }
        PayloadResponseEntity payloadResponseEntity = beanMapper.map(payloadResponse, PayloadResponseEntity.class);

        if (payloadRequestEntity.getEntryMode() != null) {
            payloadResponseEntity.setEntryMode(payloadRequestEntity.getEntryMode());
        }
        // default entry mode if empty
        if ("".equals(payloadRequestEntity.getEntryMode())) {

            payloadRequestEntity.setEntryMode("MAGNETICSWIPE");
            payloadResponseEntity.setEntryMode("MAGNETICSWIPE");

        }

        //setting the tender type onto response if it's not null
        if (payloadRequestEntity.getTenderType() != null) {
            payloadResponseEntity.setTenderType(payloadRequestEntity.getTenderType());
        }
        payloadRequestEntity = requestConvertBackAmount(payloadRequestEntity);
        if (payloadResponseEntity.getNetworkTerminalId() == null) {
            payloadResponseEntity.setNetworkTerminalId("0001");
        }
        if ("".equals(payloadResponseEntity.getNetworkTerminalId())) {
            payloadResponseEntity.setNetworkTerminalId("0001");
        }
        LOG.info("received response from backend. Auth code: {}, invoice Number: {}, transactionID: {}, gateway result: {}",
                payloadResponseEntity.getAuthorizationCode(),
                payloadResponseEntity.getInvNum(),
                payloadResponseEntity.getGatewayTransID(),
                payloadResponseEntity.getGatewayResult());
        beanMapper.map(payloadRequestEntity, payloadResponseEntity);

        return responseConvertAmount(payloadResponseEntity);

    }

    /**
     * Not Yet Implemented
     * 
     * @param payloadRequestEntity entity which contains client data.
     * @return null
     */
    @Override
    public PayloadResponseEntity processLoyaltyCard(PayloadRequestEntity payloadRequestEntity) {
        return null;
    }

    /**
     * Not Yet Implemented
     * 
     * @param payloadRequestEntity entity which contains client data.
     * @return null
     */
    @Override
    public PayloadResponseEntity processSignature(PayloadRequestEntity payloadRequestEntity) {
        return null;
    }

    /**
     * To get the merchant information from the service.
     *
     * @param payloadRequestEntity entity which contains client data.
     * @return PayloadResponse holds the response after processing the request from client.
     */
    @Override
    public PayloadResponse processMerchantInfo(PayloadRequestEntity payloadRequestEntity) {
        // Merchant info skips amount conversion, billing info and getMerchantAccount. The header's
        // user, password and codes come only from the mapped entity, the transaction ID is fixed,
        // and the request time is LocalDateTime.now() as text. The parsed reply is returned
        // without any cent conversion.
        LOG.debug("TimeLine Process merchant Info");
        PayloadRequestHeader payloadRequestHeader = beanMapper.map(payloadRequestEntity, PayloadRequestHeader.class);
        payloadRequestHeader.setClientIdentifier("SOAP");

        payloadRequestHeader.setTransactionID("09090");
        payloadRequestHeader.setRequestDateTime(LocalDateTime.now() + "");
        payloadRequestHeader.setRequestType(getRequestType(payloadRequestEntity));
        // Cleared so no transaction type is sent with this request.
        payloadRequestHeader.getRequestMessage().setTransactionType(null);

        final String decodedMessage = SOAPMessenger.convertAndSend(payloadRequestHeader);
        PayloadResponse payloadResponse = null;
        if (XmlParserUtil.retrieveFromXMLTag(decodedMessage, "ErrorResponse", null) != null) {
            PayloadErrorResponse payloadErrorResponse = XmlParserUtil.parseXmlResponse(decodedMessage,
                    PayloadErrorResponse.class);
            payloadResponse = beanMapper.map(payloadErrorResponse, PayloadResponse.class);
        } else {
            payloadResponse = XmlParserUtil.parseXmlResponse(getSOAPResponseTag(payloadRequestEntity, decodedMessage),
                    PayloadResponse.class);
        }
        return payloadResponse;

    }

    /**
     * To replace the response header tag of the transaction type with the Auth tag.
     *
     * @param payloadRequestEntity  entity which contains client data.
     *        responseXml : response XML from the service
     * @return responseXml
     * 
     */
    private String getSOAPResponseTag(PayloadRequestEntity payloadRequestEntity, String responseXml) {

        // Matches the request type against RESPONSEHEADER names, ignoring case, and replaces every
        // occurrence of that tag text in the reply, not only in element names. Tags that are
        // already "Auth" change nothing. Types not in the enum, null included, return the reply
        // unchanged.
        for (RESPONSEHEADER tag : RESPONSEHEADER.values()) {
            if (tag.name().equalsIgnoreCase(payloadRequestEntity.getTransType())) {
                return responseXml.replace(tag.getResponseHeaderTag(), "Auth");
            }
        }
        return responseXml;

    }

    /**
     * To change password service.
     *
     * @param payloadRequestEntity entity which contains client data.
     * @return PayloadResponse holds the response after processing the request from client.
     */
    @Override
    public PayloadResponse processChangePassword(PayloadRequestEntity payloadRequestEntity) {

        // Built like processMerchantInfo: getMerchantAccount is not called, so credentials come
        // from the mapped entity, and a fixed transaction ID is used.
        PayloadRequestHeader payloadRequestHeader = beanMapper.map(payloadRequestEntity, PayloadRequestHeader.class);
        payloadRequestHeader.setClientIdentifier("SOAP");
        payloadRequestHeader.setTransactionID("09090");
        payloadRequestHeader.setRequestDateTime(LocalDateTime.now() + "");
        payloadRequestHeader.setRequestType(getRequestType(payloadRequestEntity));
        payloadRequestHeader.getRequestMessage().setTransactionType(null);

        final String decodedMessage = SOAPMessenger.convertAndSend(payloadRequestHeader);

        PayloadResponse payloadResponse = null;

        if (XmlParserUtil.retrieveFromXMLTag(decodedMessage, "ErrorResponse", null) != null) {
            PayloadErrorResponse payloadErrorResponse = XmlParserUtil.parseXmlResponse(decodedMessage,
                    PayloadErrorResponse.class);
            payloadResponse = beanMapper.map(payloadErrorResponse, PayloadResponse.class);
        } else {
            payloadResponse = XmlParserUtil.parseXmlResponse(getSOAPResponseTag(payloadRequestEntity, decodedMessage),
                    PayloadResponse.class);
        }

        return payloadResponse;
    }

    /**
     * To check password expiration.
     *
     * @param payloadRequestEntity entity which contains client data.
     * @return PayloadResponse holds the response after processing the request from client.
     */
    @Override
    public PayloadResponse processPasswordExpiration(PayloadRequestEntity payloadRequestEntity) {

        // Same pattern as processChangePassword. For PASSWORD_EXPIRATION, the reply's
        // "CheckPasswordExpiration" tag text becomes "Auth" before parsing.
        PayloadRequestHeader payloadRequestHeader = beanMapper.map(payloadRequestEntity, PayloadRequestHeader.class);
        payloadRequestHeader.setClientIdentifier("SOAP");
        payloadRequestHeader.setTransactionID("09090");
        payloadRequestHeader.setRequestDateTime(LocalDateTime.now() + "");
        payloadRequestHeader.setRequestType(getRequestType(payloadRequestEntity));
        payloadRequestHeader.getRequestMessage().setTransactionType(null);

        final String decodedMessage = SOAPMessenger.convertAndSend(payloadRequestHeader);
        PayloadResponse payloadResponse = null;
        if (XmlParserUtil.retrieveFromXMLTag(decodedMessage, "ErrorResponse", null) != null) {
            PayloadErrorResponse payloadErrorResponse = XmlParserUtil.parseXmlResponse(decodedMessage,
                    PayloadErrorResponse.class);
            payloadResponse = beanMapper.map(payloadErrorResponse, PayloadResponse.class);
        } else {
            payloadResponse = XmlParserUtil.parseXmlResponse(getSOAPResponseTag(payloadRequestEntity, decodedMessage),
                    PayloadResponse.class);
        }

        return payloadResponse;
    }

    /**
     * To modify the card vault token from the service.
     *
     * @param payloadRequestEntity entity which contains client data.
     * @return PayloadResponseEntity holds the response after processing the request from client.
     */
    @Override
    public PayloadResponseEntity manageCardVault(PayloadRequestEntity payloadRequestEntity) {
        // Token maintenance: getMerchantAccount runs with requiredAll false, so it sets only the
        // client ID, password and user. It fills no codes or industry data and does not lowercase
        // the type, which is then cleared. Request amounts are not converted, but the reply's
        // amounts are still divided by 100.
        LOG.debug("TimeLine manage card vault");
        PayloadRequestHeader payloadRequestHeader = beanMapper.map(payloadRequestEntity, PayloadRequestHeader.class);
        HardwareDTO hardwareDto = getDefaultHardwareByCategory("Card Reader");
        payloadRequestHeader = setBillingInfo(payloadRequestHeader, hardwareDto, payloadRequestEntity.getTenderType());
        payloadRequestHeader.setRequestType(getRequestType(payloadRequestEntity));
        payloadRequestHeader = getMerchantAccount(payloadRequestHeader, false);
        payloadRequestHeader.setTransactionID("09090");
        payloadRequestHeader.getRequestMessage()
                .setoriginatingtechnologysource(com.pelreria.paylink.service.util.Version.getVersion());
        payloadRequestHeader.getRequestMessage().setTransactionType(null);
        final String decodedMessage = SOAPMessenger.convertAndSend(payloadRequestHeader);
        PayloadResponse payloadResponse = null;

        if (XmlParserUtil.retrieveFromXMLTag(decodedMessage, "ErrorResponse", null) != null) {
            PayloadErrorResponse payloadErrorResponse = XmlParserUtil.parseXmlResponse(decodedMessage,
                    PayloadErrorResponse.class);
            payloadResponse = beanMapper.map(payloadErrorResponse, PayloadResponse.class);
        } else {
            payloadResponse = XmlParserUtil.parseXmlResponse(getSOAPResponseTag(payloadRequestEntity, decodedMessage),
                    PayloadResponse.class);
        }

        PayloadResponseEntity payloadResponseEntity = beanMapper.map(payloadResponse, PayloadResponseEntity.class);

        return responseConvertAmount(payloadResponseEntity);

    }

    /**
     * To generate the card vault token from the service.
     *
     * @param payloadRequestEntity entity which contains client data.
     * @return PayloadResponseEntity holds the response after processing the request from client.
     */
    @Override
    public PayloadResponseEntity generateCardVault(PayloadRequestEntity payloadRequestEntity) {
        // Like manageCardVault, but getMerchantAccount runs before setBillingInfo. The expiry date
        // on the response is taken from the request.
        LOG.debug("TimeLine Generate card vault");
        PayloadRequestHeader payloadRequestHeader = beanMapper.map(payloadRequestEntity, PayloadRequestHeader.class);
        payloadRequestHeader.setRequestType(getRequestType(payloadRequestEntity));

        payloadRequestHeader = getMerchantAccount(payloadRequestHeader, false);
        payloadRequestHeader.setTransactionID("09090");
        payloadRequestHeader.getRequestMessage().setTransactionType(null);
        payloadRequestHeader.getRequestMessage()
                .setoriginatingtechnologysource(com.pelreria.paylink.service.util.Version.getVersion());
        HardwareDTO hardwareDto = getDefaultHardwareByCategory("Card Reader");
        payloadRequestHeader = setBillingInfo(payloadRequestHeader, hardwareDto, payloadRequestEntity.getTenderType());

        final String decodedMessage = SOAPMessenger.convertAndSend(payloadRequestHeader);

        PayloadResponse payloadResponse = null;

        if (XmlParserUtil.retrieveFromXMLTag(decodedMessage, "ErrorResponse", null) != null) {
            PayloadErrorResponse payloadErrorResponse = XmlParserUtil.parseXmlResponse(decodedMessage,
                    PayloadErrorResponse.class);
            payloadResponse = beanMapper.map(payloadErrorResponse, PayloadResponse.class);
        } else {
            payloadResponse = XmlParserUtil.parseXmlResponse(getSOAPResponseTag(payloadRequestEntity, decodedMessage),
                    PayloadResponse.class);
        }

        PayloadResponseEntity payloadResponseEntity = beanMapper.map(payloadResponse, PayloadResponseEntity.class);
        payloadResponseEntity.setExpirationDate(payloadRequestEntity.getExpDate());

        return responseConvertAmount(payloadResponseEntity);
    }

    /**
     * To process iSC Card.
     *
     * @param payloadRequestEntity entity which contains client data.
     * @return PayloadResponseEntity holds the response after processing the request from client.
     */
    @Override
    public PayloadResponseEntity processSmartCard(PayloadRequestEntity payloadRequestEntity) {
        // Chip flow: the card number, account number and expiry are always cleared. EMV defaults
        // are set on the entity, and the raw tag string is kept in StoredEmvTags for the length of
        // the call.
        LOG.debug("TimeLine Process smart Card");
        payloadRequestEntity = requestConvertAmount(payloadRequestEntity);
        payloadRequestEntity.setAccountNum(null);
        payloadRequestEntity.setCardNum(null);
        payloadRequestEntity.setExpDate(null);
        // Chip entry is the default. The MANUAL and TAP checks further down replace the medium,
        // mode and PIN mode on the header.
        payloadRequestEntity.setEmvTerminalCapabilities("manual|stripe|icc|signature|rfid");

        payloadRequestEntity.setEmvEntryMedium("CC");
        payloadRequestEntity.setEmvEntryMode("HP");
        payloadRequestEntity.setEmvEntryPinMode("S");

        // Holds the raw EMV tag string, including any ",pin,dukpt" suffix, until the split below
        // trims it to the tags alone. It is reset to "" when this method ends, even on an
        // exception, and other threads never see it.
        StoredEmvTags.set(payloadRequestEntity.getEmvTags());
        try {

        // Runs before the header is mapped from the entity, so a zero refund or void amount is
        // sent as absent and the gateway uses the original amount.
        if (payloadRequestEntity.getAmount() != null && ("REFUND".equals(payloadRequestEntity.getTransType())
                || "VOID".equals(payloadRequestEntity.getTransType()))) {
            if ("0".equals(payloadRequestEntity.getAmount())) {
                payloadRequestEntity.setAmount(null); //Previous amount shall already be converted
            }
        }
        // The mapped header carries the raw tag string. The split below rewrites it only on the
        // header and in StoredEmvTags, and leaves the entity's tags unchanged.
        PayloadRequestHeader payloadRequestHeader = beanMapper.map(payloadRequestEntity,
                PayloadRequestHeader.class);
        payloadRequestHeader.getRequestMessage()
                .setoriginatingtechnologysource(com.pelreria.paylink.service.util.Version.getVersion());
        HardwareDTO hardwareDto = getDefaultHardwareByCategory("Card Reader");
        // Set before setBillingInfo, which may raise it to "True" according to the tender type's
        // partial setting.
        payloadRequestHeader.getRequestMessage().setPartialAuthorization(payloadRequestEntity.getpartial());
        payloadRequestHeader = setBillingInfo(payloadRequestHeader, hardwareDto, payloadRequestEntity.getTenderType());
        payloadRequestHeader.setRequestType(getRequestType(payloadRequestEntity));
        payloadRequestHeader.getRequestMessage().setAcctType(getAccType(payloadRequestEntity));
        payloadRequestHeader.getRequestMessage().setinvNum(payloadRequestEntity.getInvNum());
        // EMV tags may arrive as "tags,pinCode,dukpt"
        if (!StringUtils.isEmpty(payloadRequestHeader.getRequestMessage().getEmvTags())) {
            // Example: "T,P,D" sends tags "T", PIN code "P" and Dukpt "D", and StoredEmvTags is
            // trimmed to "T". A value that contains a comma needs at least three parts, since
            // index 2 is read. Without a comma, the whole string is sent as the tags.
            if (payloadRequestHeader.getRequestMessage().getEmvTags().contains(",")) {
                String[] EMV = payloadRequestHeader.getRequestMessage().getEmvTags().split(",");
                payloadRequestHeader.getRequestMessage().setEmvTags(EMV[0]);
                StoredEmvTags.set(EMV[0]);
                payloadRequestHeader.getRequestMessage().setPinCode(EMV[1]);
                payloadRequestHeader.getRequestMessage().setDukpt((EMV[2]));

            }
        }

        // Add cashback for sale if any

        if (StringUtils.isNotBlank(payloadRequestEntity.getCashBackAmt())) {
            // Already in cents, so "2.50" arrived as "250" and the dot removal changes nothing.
            payloadRequestHeader.getRequestMessage()
                    .setCashBackAmount(payloadRequestEntity.getCashBackAmt().replace(".", ""));

        }
        // Unlike the credit and debit paths, an empty PO number is skipped as well as a null one.
        if(!StringUtils.isEmpty(payloadRequestEntity.getpoNum()))
            payloadRequestHeader.getRequestMessage().setPONum(payloadRequestEntity.getpoNum());

        // Unlike the other card paths, the underscore replacement runs before getMerchantAccount,
        // which then lowercases the result.
        payloadRequestHeader.getRequestMessage()
                .setTransactionType(ConverterUtil.replaceString(payloadRequestHeader.getRequestMessage().getTransactionType(), "_", "-"));
        payloadRequestHeader = getMerchantAccount(payloadRequestHeader, true);
        payloadRequestHeader
                .setTransactionID(getTransId(payloadRequestEntity, payloadRequestHeader.getRequestMessage().getMerchantAccountCode().toString()));
        payloadRequestHeader.getRequestMessage().setForceOnDuplicate(payloadRequestEntity.getForceOnDuplicate());
        // These checks run on the header after mapping and override the chip defaults. Example:
        // entry mode "Tap" sends medium "MC", mode "CX" and PIN mode "S".
        if (StringUtils.containsIgnoreCase(payloadRequestEntity.getEntryMode(), "MANUAL")) {
            payloadRequestHeader.getRequestMessage().setEmvEntryMedium("MC");
            payloadRequestHeader.getRequestMessage().setEmvEntryMode("MX");

        }
        if (StringUtils.containsIgnoreCase(payloadRequestEntity.getEntryMode(), "TAP")) {
            payloadRequestHeader.getRequestMessage().setEmvEntryMedium("MC");
            payloadRequestHeader.getRequestMessage().setEmvEntryMode("CX");
            payloadRequestHeader.getRequestMessage().setEmvEntryPinMode("S");

        }
        final String decodedMessage = SOAPMessenger.convertAndSend(payloadRequestHeader);

        PayloadResponse payloadResponse = null;

        if (XmlParserUtil.retrieveFromXMLTag(decodedMessage, "ErrorResponse", null) != null) {
            PayloadErrorResponse payloadErrorResponse = XmlParserUtil.parseXmlResponse(decodedMessage,
                    PayloadErrorResponse.class);
            payloadResponse = beanMapper.map(payloadErrorResponse, PayloadResponse.class);
        } else {
            payloadResponse = XmlParserUtil.parseXmlResponse(getSOAPResponseTag(payloadRequestEntity, decodedMessage),
                    PayloadResponse.class);
        }

        PayloadResponseEntity payloadResponseEntity = beanMapper.map(payloadResponse, PayloadResponseEntity.class);
        // Echoes the header's cash back in cents, for example "250".
        if (payloadRequestHeader.getRequestMessage().getCashBackAmount() != null) {
            payloadResponseEntity.setCashBackAmt(payloadRequestHeader.getRequestMessage().getCashBackAmount());
        }

        // Append the authorization response code tag (8A) when the issuer data lacks it
        if (payloadResponseEntity.getIssuerTagData() != null
                && !payloadResponseEntity.getIssuerTagData().contains("8A02")) {
            // Approved replies (code 0) and all other replies get different fixed suffixes. Issuer
            // data that is null or already contains "8A02" is left unchanged.
            if (payloadResponseEntity.getResponseCode() == 0) {
                payloadResponseEntity.setIssuerTagData(payloadResponseEntity.getIssuerTagData() + "8A023030");
            } else {
                payloadResponseEntity.setIssuerTagData(payloadResponseEntity.getIssuerTagData() + "8A023534");
            }

        }

        // The CVM comes from the request, not from the gateway reply.
        payloadResponseEntity.setCVM(payloadRequestEntity.getCvm());
        payloadRequestEntity = requestConvertBackAmount(payloadRequestEntity);

        LOG.info("received response from backend. Auth code: {}, invoice Number: {}, transactionID: {}, gateway result: {}",
                payloadResponseEntity.getAuthorizationCode(),
                payloadResponseEntity.getInvNum(),
                payloadResponseEntity.getGatewayTransID(),
                payloadResponseEntity.getGatewayResult());

        // Both null and "" terminal IDs become "0001", as in the other card paths.
        if (payloadResponseEntity.getNetworkTerminalId() == null) {
            payloadResponseEntity.setNetworkTerminalId("0001");
        }
        if ("".equals(payloadResponseEntity.getNetworkTerminalId())) {
            payloadResponseEntity.setNetworkTerminalId("0001");
        }
        beanMapper.map(payloadRequestEntity, payloadResponseEntity);
        return responseConvertAmount(payloadResponseEntity);
        } finally {
            StoredEmvTags.set("");
        }
    }

    /**
     * To get the request type based on the user entity.
     *
     * @param payloadRequestEntity entity which contains client data.
     * @return request type of string.
     */
    private String getRequestType(PayloadRequestEntity payloadRequestEntity) {

        // Default when no REQTYPE name equals the type, ignoring case; null is included. Examples:
        // "refund" gives "012", "BALANCEINQUIRY" gives "015", and an unlisted "PREAUTH" gives
        // "004".
        String reqType = REQTYPE.SALE.getRequestType();

        for (REQTYPE requestType : REQTYPE.values()) {
            if (requestType.name().equalsIgnoreCase(payloadRequestEntity.getTransType())) {
                reqType = requestType.getRequestType();
                break;
            }
        }
        return reqType;
    }

    /**
     * To get the account type based on the user entity.
     *
     * @param payloadRequestEntity entity which contains client data.
     * @return account type of string.
     */
    private String getAccType(PayloadRequestEntity payloadRequestEntity) {
        // Default for a null or unmatched tender type. Examples: "gift" gives "G", "debit" gives
        // "R" like credit, and "EBT_FOODSTAMP" gives "F".
        String accType = ACCTYPE.CREDIT.getAccType();
        if (payloadRequestEntity.getTenderType() != null) {
            for (ACCTYPE acctType : ACCTYPE.values()) {
                if (acctType.name().equalsIgnoreCase(payloadRequestEntity.getTenderType())) {
                    accType = acctType.getAccType();
                    break;
                }
            }
        }
        return accType;
    }

    /**
     * To get the Industry type based on the user entity.
     *
     * @param payloadRequestHeader holds request header.
     * @return Industry type of string.
     */
    private String getIndustryType(PayloadRequestHeader payloadRequestHeader) {

        String industryType = TRANSINDUSTRYTYPE.RETAIL.getTransIndustryType();

        // With no industry type on the header, a lodging charge type wins, then a bank account
        // number gives "PPD", and otherwise retail "RE" is used.
        if (StringUtils.isEmpty(payloadRequestHeader.getRequestMessage().getTransIndustryType())) {
            if (!StringUtils.isEmpty(payloadRequestHeader.getRequestMessage().getLodgingChargeType())) {
                return TRANSINDUSTRYTYPE.LODGING.getTransIndustryType();
            } else if (!StringUtils.isEmpty(payloadRequestHeader.getRequestMessage().getBankAccountNum())) {
                return "PPD";
            } else {
                return industryType;
            }
        }

        // Values longer than three characters are treated as enum names: "restaurant" gives "RS",
        // and an unknown name such as "GROCERY" gives "RE". Values of three characters or fewer,
        // such as "EC" or "PPD", are sent as given.
        if (payloadRequestHeader.getRequestMessage().getTransIndustryType().length() > 3) {
            for (TRANSINDUSTRYTYPE transindustrytype : TRANSINDUSTRYTYPE.values()) {
                if (transindustrytype.name()
                        .equalsIgnoreCase(payloadRequestHeader.getRequestMessage().getTransIndustryType())) {
                    industryType = transindustrytype.getTransIndustryType();
                    break;
                }
            }
        } else {
            industryType = payloadRequestHeader.getRequestMessage().getTransIndustryType();
        }
        return industryType;
    }

    /**
     * To get the Holder type based on the user entity.
     *
     * @param payloadRequestEntity entity which contains client data.
     * @return holder type of string.
     */
    private String getHolderType(PayloadRequestEntity payloadRequestEntity) {

        // Default "P" for a null or unmatched check type. "corporate" and "government" both give
        // "O".
        String holdertype = HOLDERTYPE.Personal.getHolderType();

        for (HOLDERTYPE holderType : HOLDERTYPE.values()) {
            if (holderType.name().equalsIgnoreCase(payloadRequestEntity.getCheckType())) {
                holdertype = holderType.getHolderType();
                break;
            }
        }
        return holdertype;
    }

    /**
     * To get the transaction ID from the merchant account code and the current time.
     *
     * @param payloadRequestEntity entity which contains client data.
     *        MAC merchant account code
     * @return transaction ID.
     */
    private String getTransId(PayloadRequestEntity payloadRequestEntity, String MAC) {

        // Example: code "123" yields "123" followed by the 14-digit yyyyMMddHHmmss stamp. Two
        // requests for the same code within the same second get the same ID. A new
        // SimpleDateFormat is created per call, so no formatter instance is shared between
        // threads.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());

        return MAC + timeStamp;
    }

    /**
     * To convert response amounts from cents to dollars.
     *
     * @param payloadResponseEntity response which holds amounts in cents.
     * @return payloadResponseEntity.
     */
    private PayloadResponseEntity responseConvertAmount(PayloadResponseEntity payloadResponseEntity) {
        // Only these three amounts are converted; null or "" pass through. Example: authorized
        // "1000" becomes "10.00".
        payloadResponseEntity.setAuthorizedAmount(centToDollar(payloadResponseEntity.getAuthorizedAmount()));
        payloadResponseEntity.setOriginalAmount(centToDollar(payloadResponseEntity.getOriginalAmount()));

        payloadResponseEntity.setRemainingAmount(centToDollar(payloadResponseEntity.getRemainingAmount()));
        return payloadResponseEntity;
    }

    /**
     * To convert request amounts from dollars to cents.
     *
     * @param payloadRequestEntity entity which contains client data.
     * @return payloadRequestEntity.
     */
    @SuppressWarnings("checkstyle:MethodLength")
    private PayloadRequestEntity requestConvertAmount(PayloadRequestEntity payloadRequestEntity) {
        // Converts in place and returns the same entity. A second call would multiply by 100
        // again, so each transaction method calls it once and pairs it with
        // requestConvertBackAmount.
        payloadRequestEntity.setAmount(dollarToCent(payloadRequestEntity.getAmount()));
        payloadRequestEntity.setTaxAmount(dollarToCent(payloadRequestEntity.getTaxAmount()));
        payloadRequestEntity.setSureChargeAmt(dollarToCent(payloadRequestEntity.getSureChargeAmt()));
        payloadRequestEntity.setTipAmount(dollarToCent(payloadRequestEntity.getTipAmount()));
        payloadRequestEntity.setConvenienceFee(dollarToCent(payloadRequestEntity.getConvenienceFee()));
        payloadRequestEntity.setCashBackAmt(dollarToCent(payloadRequestEntity.getCashBackAmt()));
        payloadRequestEntity.setShippingAmt(dollarToCent(payloadRequestEntity.getShippingAmt()));
        String healthCareAmt = payloadRequestEntity.getHealthCareAmt();
        // The six health care fields are converted only when the overall health care amount is
        // present. For example, a transit amount sent without a health care amount stays in
        // dollars.
        if (healthCareAmt != null && !healthCareAmt.isEmpty()) {
            payloadRequestEntity.setHealthCareAmt(dollarToCent(payloadRequestEntity.getHealthCareAmt()));
            payloadRequestEntity.setTransitAmt(dollarToCent(payloadRequestEntity.getTransitAmt()));
            payloadRequestEntity.setPrescriptionAmt(dollarToCent(payloadRequestEntity.getPrescriptionAmt()));
            payloadRequestEntity.setVisionAmt(dollarToCent(payloadRequestEntity.getVisionAmt()));
            payloadRequestEntity.setDentalAmt(dollarToCent(payloadRequestEntity.getDentalAmt()));
            payloadRequestEntity.setClinicAmt(dollarToCent(payloadRequestEntity.getClinicAmt()));
        }
        String lodgingChargeType = payloadRequestEntity.getLodgingChargeType();
        // Lodging amounts are converted only when a lodging charge type is present, which matches
        // the test in requestConvertBackAmount.
        if (lodgingChargeType != null && !lodgingChargeType.isEmpty()) {
            payloadRequestEntity.setRoomRateAmount(dollarToCent(payloadRequestEntity.getRoomRateAmount()));
            payloadRequestEntity.setRoomTaxAmount(dollarToCent(payloadRequestEntity.getRoomTaxAmount()));
            payloadRequestEntity.setDepartureAdjAmount(dollarToCent(payloadRequestEntity.getDepartureAdjAmount()));
        }
        return payloadRequestEntity;
    }

    /**
     * To convert request back into its original amount.
     *
     * @param payloadRequestEntity entity which contains client data.
     * @return payloadRequestEntity.
     */
    @SuppressWarnings("checkstyle:MethodLength")
    private PayloadRequestEntity requestConvertBackAmount(PayloadRequestEntity payloadRequestEntity) {
        // These fields, the health care group and the lodging group go back to dollars.
        payloadRequestEntity.setAmount(centToDollar(payloadRequestEntity.getAmount()));
        payloadRequestEntity.setTaxAmount(centToDollar(payloadRequestEntity.getTaxAmount()));
        payloadRequestEntity.setSureChargeAmt(centToDollar(payloadRequestEntity.getSureChargeAmt()));
        payloadRequestEntity.setTipAmount(centToDollar(payloadRequestEntity.getTipAmount()));
        payloadRequestEntity.setConvenienceFee(centToDollar(payloadRequestEntity.getConvenienceFee()));
        payloadRequestEntity.setCashBackAmt(centToDollar(payloadRequestEntity.getCashBackAmt()));
        payloadRequestEntity.setShippingAmt(centToDollar(payloadRequestEntity.getShippingAmt()));

        String healthCareAmt = payloadRequestEntity.getHealthCareAmt();
        // This test reads the cent value, which is non-empty exactly when the dollar value was, so
        // the same fields convert back.
        if (healthCareAmt != null && !healthCareAmt.isEmpty()) {
            payloadRequestEntity.setHealthCareAmt(centToDollar(payloadRequestEntity.getHealthCareAmt()));
            payloadRequestEntity.setTransitAmt(centToDollar(payloadRequestEntity.getTransitAmt()));
            payloadRequestEntity.setPrescriptionAmt(centToDollar(payloadRequestEntity.getPrescriptionAmt()));
            payloadRequestEntity.setVisionAmt(centToDollar(payloadRequestEntity.getVisionAmt()));
            payloadRequestEntity.setDentalAmt(centToDollar(payloadRequestEntity.getDentalAmt()));
            payloadRequestEntity.setClinicAmt(centToDollar(payloadRequestEntity.getClinicAmt()));
        }
        String lodgingChargeType = payloadRequestEntity.getLodgingChargeType();
        if (lodgingChargeType != null && !lodgingChargeType.isEmpty()) {
            // Each lodging amount goes back from cents to dollars.
            payloadRequestEntity.setRoomRateAmount(centToDollar(payloadRequestEntity.getRoomRateAmount()));
            payloadRequestEntity.setRoomTaxAmount(centToDollar(payloadRequestEntity.getRoomTaxAmount()));
            payloadRequestEntity.setDepartureAdjAmount(centToDollar(payloadRequestEntity.getDepartureAdjAmount()));
        }
        return payloadRequestEntity;
    }

    /**
     * To convert an amount from cents to dollars.
     *
     * @param amount holds bridge comm amout.
     * @return String value to amount.
     */
    private String centToDollar(String amount) {
        if (amount != null && !amount.isEmpty()) {
            // Non-numeric input throws NumberFormatException here, because nothing catches it.
            // Null and "" pass through unchanged.
            Double amountTemp = Double.parseDouble(amount);
            amountTemp = amountTemp / 100;
            // Formats with at least one integer digit and exactly two decimals: "1235" gives
            // "12.35", "5" gives "0.05", and "-250" gives "-2.50".
            DecimalFormat decimalFormat = new DecimalFormat("#0.00");
            return String.valueOf(decimalFormat.format(amountTemp));
        } else {
            return amount;
        }
    }

    /**
     * To change amount from dollar to cents.
     *
     * @param amount holds bridge comm amout.
     * @return String value to amount.
     */
    public String dollarToCent(String amount) {
        // Counterpart of centToDollar; null and "" are returned unchanged. Round trip example:
        // "7.5" goes to "750" and back to "7.50".
        if (amount != null && !amount.isEmpty()) {
            try {
                Double amountTemp = Double.parseDouble(amount);
                // Multiplies by 100 and rounds half up: "12.345" becomes "1235" and "10" becomes
                // "1000". Math.round gives a long, and the int cast wraps for amounts above
                // 21474836.47. Input that does not parse refuses the request.
                Integer roundedAmount = (int) Math.round(amountTemp * 100);

                return String.valueOf(roundedAmount);
            } catch (Exception ex) {
                ErrorMessage errorMessage = new ErrorMessage();
                errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.INVALID_INPUITS));
                throw new BadRequestException(errorMessage);
            }
        } else {
            return amount;
        }
    }

    /**
     * To get the merchant account based on the request header.
     *
     * @param payloadRequestHeader holds request.
     *        requiredAll flag to check for MCC,MC details is sent or not
     * @return PayloadRequestHeader.
     */
    private PayloadRequestHeader getMerchantAccount(PayloadRequestHeader payloadRequestHeader, boolean requiredAll) {
        // Lookup order: a non-blank user name finds the account by name, ignoring case, after
        // trimming. Otherwise, only when the header has no merchant account code, the account with
        // token DEFAULT is used. Otherwise no account is loaded and the header's own codes are
        // relied on.
        MerchantAccountEntity merchantAccount = null;
        String userName = payloadRequestHeader.getUser();

        if (!StringUtils.isBlank(userName)) {
            merchantAccount = merchantAccountRepo.findByUsernameIgnoreCase(userName.trim());
        } else if (payloadRequestHeader.getRequestMessage().getMerchantAccountCode() == null) {
            merchantAccount = merchantAccountRepo
                    .findByTokenIgnoreCase("DEFAULT");
        }
        // Logs the codes as they arrive, before the account's custom fields can replace them.
        LOG.info("MCC is: " + payloadRequestHeader.getRequestMessage().getMerchantAccountCode());
        LOG.info("MC is: " + payloadRequestHeader.getRequestMessage().getMerchantCode());

        // Fails with ACCOUNT_NOT_FOUND when no account was found and either code is missing. With
        // both codes on the header, a missing account is accepted.
        if (merchantAccount == null && (payloadRequestHeader.getRequestMessage().getMerchantAccountCode() == null
                || payloadRequestHeader.getRequestMessage().getMerchantCode() == null)) {
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.ACCOUNT_NOT_FOUND));
            throw new BadRequestException(errorMessage);
        } else {
            payloadRequestHeader.setClientIdentifier("SOAP");
            if (merchantAccount != null) {
                try {
                    // The stored password is decrypted through UserUtil. A
                    // NoSuchAlgorithmException does not stop the request: a single space is sent
                    // as the password and an audit entry is written.
                    payloadRequestHeader.setPassword(userUtil.decryptPassword(merchantAccount.getPassword()));

                } catch (NoSuchAlgorithmException ex) {
                    payloadRequestHeader.setPassword(" ");
                    LOG.debug("Error: password dencryption failed");
                    ErrorMessage errorMessage = new ErrorMessage();
                    errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.INVALID_ENCRYPTED_INPUT));

                    auditLogService.logAuditInfo(BridgeCOMMPaymentServiceImpl.class,
                            errorMessage.getCompleteMessage() + " [ " + ex.getMessage() + " ]",
                            Constants.EVENT.TRANSACTION.toString());

                }

                // The header user is replaced by the stored user name, so it carries the account's
                // own spelling even when the lookup matched a padded or differently cased name.
                payloadRequestHeader.setUser(merchantAccount.getUsername());
            }

            if (requiredAll) {
                if (merchantAccount != null) {
                    List<MACustomFieldEntity> mACustomFieldEntityList = merchantAccount.getMaCustomFields();
                    // Custom field values replace any codes already on the header. Example: a
                    // field with the merchant code name and value "42" sets MerchantCode to 42. A
                    // non-numeric value makes Integer.parseInt throw NumberFormatException.
                    for (MACustomFieldEntity maCustomFieldEntity : mACustomFieldEntityList) {
                        if (maCustomFieldEntity.getmACustomFieldName().equals(BridgeCommField.BCMA_MERCHANTCODE.getName())) {
                            payloadRequestHeader.getRequestMessage().setMerchantCode(Integer.parseInt(maCustomFieldEntity.getmACustomFieldValue()));
                        } else if (maCustomFieldEntity.getmACustomFieldName()
                                .equals(BridgeCommField.BCMA_MERCHANTACCOUNT_CODE.getName())) {
                            payloadRequestHeader.getRequestMessage()
                                    .setMerchantAccountCode(Integer.parseInt(maCustomFieldEntity.getmACustomFieldValue()));
                        }
                    }
                }

                // Applied whenever requiredAll is true, even without an account, so
                // header-supplied codes still get the time, industry, category, currency and
                // holder defaults.
                payloadRequestHeader.setRequestDateTime(LocalDateTime.now() + "");
                payloadRequestHeader.getRequestMessage().setTransIndustryType(getIndustryType(payloadRequestHeader));
                // Category "H" when a health care amount is present, otherwise "".
                if (payloadRequestHeader.getRequestMessage().getHealthCareAmt() != null
                        && !payloadRequestHeader.getRequestMessage().getHealthCareAmt().isEmpty())
                    payloadRequestHeader.getRequestMessage().setTransCatCode("H");
                else
                    payloadRequestHeader.getRequestMessage().setTransCatCode("");
                payloadRequestHeader.getRequestMessage().setCurrencyCode("USD");
                payloadRequestHeader.getRequestMessage().setHolderType("P");
                // Requires a non-null transaction type. The callers' later underscore replacement
                // and capture test read this lowercase value.
                payloadRequestHeader.getRequestMessage()
                        .setTransactionType(payloadRequestHeader.getRequestMessage().getTransactionType().toLowerCase());
            }
            return payloadRequestHeader;

        }
    }

    /**
     * To clear the card data when the request comes from an iSC480 P2PE device.
     *
     * @param payloadRequestEntity entity which contains client data.
     * @return PayloadRequestEntity.
     */
    private PayloadRequestEntity setP2PESettings(PayloadRequestEntity payloadRequestEntity) {
        // When the P2PE value contains the device marker checked here, the card number, account
        // number and expiry are cleared on the entity itself. They are therefore not mapped into
        // the header and stay cleared on the caller's object.
        if (payloadRequestEntity.getP2pe() != null && payloadRequestEntity.getP2pe().contains("iSC480")) {
            payloadRequestEntity.setAccountNum(null);
            payloadRequestEntity.setCardNum(null);
            payloadRequestEntity.setExpDate(null);
        }
        return payloadRequestEntity;
    }

    /**
     * To map the lodging items of the request onto the request header.
     *
     * @param payloadRequestHeader holds request header.
     *        payloadRequestEntity entity which contains client data.
     * @return PayloadRequestHeader.
     */
    @SuppressWarnings("checkstyle:MagicNumber")
    private PayloadRequestHeader mapLodgingItem(PayloadRequestHeader payloadRequestHeader,
            PayloadRequestEntity payloadRequestEntity) {
        String lodgingItemTag = "<LodgingItem>";
        List<PayloadRequestLodgingItem> lodgingItemList = new ArrayList<>();

        if (payloadRequestEntity.getLodgingItem() != null) {

            // Example: "<LodgingItem>a</LodgingItem><LodgingItem>b</LodgingItem>" splits into "",
            // "a</LodgingItem>" and "b</LodgingItem>". The empty leading part is skipped and the
            // others get the opening tag back, which gives two items. Text without the tag becomes
            // a single item.
            String[] lodgingItems = payloadRequestEntity.getLodgingItem().split(lodgingItemTag);
            for (String lodgingItem : lodgingItems) {
                if (lodgingItem != null && !lodgingItem.isEmpty()) {
                    lodgingItem = lodgingItemTag + lodgingItem;

                    PayloadRequestLodgingItem payloadRequestLodgingItem = new PayloadRequestLodgingItem();
                    lodgingItemList.add(XmlParserUtil.mapLodgingItem(lodgingItem, payloadRequestLodgingItem));
                }
            }
            // Replaces any lodging items the mapper set on the header. This happens only when the
            // entity has lodging text.
            payloadRequestHeader.getRequestMessage().setLodgingItem(lodgingItemList);
        }
        return payloadRequestHeader;
    }

    /**
     * To get the default hardware by category type.
     *
     * @param category type as parameter
     * @return the selected hardware of the category
     */
    public HardwareDTO getDefaultHardwareByCategory(String category) {
        // Finds the hardware marked as selected in the category. The callers in this class check
        // the result for null before using it.
        HardwareEntity hardwareEntity = hardwareRepo.findByIsSelectedAndCategory(true, category);
        return beanMapper.map(hardwareEntity, HardwareDTO.class);

    }

    /**
     * To get the hardware setting by hardware Id.
     *
     * @param hardwareId and isSystemHardareValuesNeeded
     * @return Hardware Setting collection.
     */
    public HardwareSettingListDTO getHardwareSettingByHardwareId(final Integer hardwareId,
            final boolean isSystemHardareValuesNeeded) {
        if (hardwareId == null) {
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.NO_DATA_AVILABLE_HARDWARE_SETTING));
            throw new BadRequestException(errorMessage);
        }
        List<HardwareSettingEntity> hardwareSettingEntity = hardwareSettingRepo
                .findHardwareSettingByHardwareId(hardwareId);
        // The hardware is read from the first setting row, so at least one row must exist for the
        // ID. The callers here ensure this by checking the reader's settings list first.
        final HardwareDTO hardware = beanMapper
                .map(hardwareSettingEntity.iterator().next().getHardware(), HardwareDTO.class);
        List<HardwareSettingDTO> hwSettingList = beanMapper.map(hardwareSettingEntity,
                HardwareSettingDTO.class);
        // System values from HardwareUtil are appended only when requested. The callers in this
        // class pass false.
        if (isSystemHardareValuesNeeded) {
            final List<HardwareSettingDTO> systemHardwareSettingList = HardwareUtil
                    .getSystemValuesForHardware(hardware);
            if (!systemHardwareSettingList.isEmpty()) {
                systemHardwareSettingList.forEach(h -> hwSettingList.add(h));
            }
        }

        // Sorting orders the flat list, but Collectors.groupingBy builds a HashMap, so keys are
        // visited in hash order below. Entries within one key keep their list order.
        hwSettingList.sort((hs1, hs2) -> hs1.getKey().compareTo(hs2.getKey()));
        Map<String, List<HardwareSettingDTO>> hwSettingByKey = hwSettingList
                .stream().collect(Collectors.groupingBy(HardwareSettingDTO::getKey));
        HardwareSettingListDTO hardwareSettingListDTO = new HardwareSettingListDTO();
        // Each setting key is matched ignoring case. Device bus, device name, baud rate, parity,
        // data bits, stop bits and the copy counts take the setting's ID. Ports, timeouts,
        // printer, template paths and IP address take its value, and the print, Emv and rfid flags
        // take isSelected. Keys that differ only in case form separate groups, and the last one
        // visited wins.
        hwSettingByKey.forEach((k, v) -> {
            v.forEach(hwSetting -> {
                hardwareSettingListDTO.setHardwareId(hardwareId.toString());
                if ("deviceBus".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setDeviceType(hwSetting.getId().toString());
                }
                if ("deviceName".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setDeviceName(hwSetting.getId().toString());
                }
                if ("portName".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setCompPort(hwSetting.getValue());
                }
                if ("Port".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setPort(hwSetting.getValue());
                }
                if ("baudRate".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setBaudRate(hwSetting.getId().toString());
                }
                if ("Parity".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setParityRate(hwSetting.getId().toString());
                }
                if ("DataBits".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setDataBits(hwSetting.getId().toString());
                }
                if ("stopBits".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setStopBits(hwSetting.getId().toString());
                }
                if ("pinTimeout".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setPinTimeout(hwSetting.getValue());
                }
                if ("ReadTimeout".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setReadTimeout(hwSetting.getValue());
                }
                if ("Select Printer".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setSelectPrinter(hwSetting.getValue());
                }
                if ("CustomerCopyTemplate".equalsIgnoreCase(hwSetting.getKey())) {
                    // Replaces the stored value with HardwareUtil's template path on the DTO
                    // itself, so the returned map shows the path too.
                    hwSetting.setValue(HardwareUtil.getTemplatePath(hwSetting).getValue());
                    hardwareSettingListDTO.setCustomerCopyTemplate(hwSetting.getValue());
                }
                if ("CustomerTemplateCopies".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setCustomerTemplateCopies(hwSetting.getId().toString());
                }
                if ("MerchantCopyTemplate".equalsIgnoreCase(hwSetting.getKey())) {
                    hwSetting.setValue(HardwareUtil.getTemplatePath(hwSetting).getValue());
                    hardwareSettingListDTO.setMerchantCopyTemplate(hwSetting.getValue());
                }
                if ("MerchantTemplateCopies".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setMerchantTemplateCopies(hwSetting.getId().toString());
                }
                if ("Print on Decline".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setPrintOnDecline(hwSetting.getIsSelected());
                }
                if ("Print on Approval".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setPrintOnApproval(hwSetting.getIsSelected());
                }
                if ("Print on Checks Only".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setPrintOnCheckOnly(hwSetting.getIsSelected());
                }

                if ("Emv".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setEmvEnable(hwSetting.getIsSelected());
                }

                if ("rfid".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setRfid(hwSetting.getIsSelected());
                }
                if ("ipAddress".equalsIgnoreCase(hwSetting.getKey())) {
                    hardwareSettingListDTO.setIpAddress(hwSetting.getValue());
                }

            });
        });
        // The grouped map is returned alongside the named fields, so settings without a named
        // field stay reachable.
        hardwareSettingListDTO.setHardwareSettingMap(hwSettingByKey);
        return hardwareSettingListDTO;
    }

    /**
     * Fills the header from the general admin settings, the selected device and the first payment
     * gateway row, then normalises the integration method and track 1. It expects a non-null
     * payment account number object on the header and at least one payment gateway row.
     */
    private PayloadRequestHeader setBillingInfo(PayloadRequestHeader payloadRequestHeader, HardwareDTO hardwareDto, String tenderType) {

        LOG.debug("TimeLine billing");

        LOG.info("PayGuardian Version Number " + com.pelreria.paylink.service.util.Version.getVersion());

        List<AdminSettingsDTO> adminSettingsDTOList = adminSettingService.getAdminSettingsByCategory("Settings_General");

        // The transaction code is set only for requests with an account number value. Card Present
        // is checked first and Card Not Present second, so when both are "true" the code ends up
        // "N".
        if (payloadRequestHeader.getRequestMessage().getPaymentAccountNumber().getValue() != null) {
            for (AdminSettingsDTO dto : adminSettingsDTOList) {
                if ("Card Present Default".equalsIgnoreCase(dto.getKey())) { //sets the transaction code if the current setting is Card Present Default
                    if ("true".equalsIgnoreCase(dto.getValue())) {
                        payloadRequestHeader.getRequestMessage().setTransactionCode("P");
                    }
                    break;
                }
            }
            for (AdminSettingsDTO dto : adminSettingsDTOList) {
                if ("Card Not Present Default".equalsIgnoreCase(dto.getKey())) { //sets the transaction code if the current setting is Card Not Present Default
                    if ("true".equalsIgnoreCase(dto.getValue())) {
                        payloadRequestHeader.getRequestMessage().setTransactionCode("N");
                    }
                    break;
                }
            }
        }
        // The partial loops only raise the flag to "True"; a "false" setting leaves the request's
        // own flag. Each loop reads tenderType only after its key matches, and then needs it
        // non-null. Example: tender "gift" with "Gift Partial Enabled" set to "TRUE" gives "True".
        for (AdminSettingsDTO dto : adminSettingsDTOList) {
            if ("Debit Partial Enabled".equalsIgnoreCase(dto.getKey()) //enables partial authorization for debit if configured
                    && tenderType.toUpperCase().equals("DEBIT")) { 
                if ("true".equalsIgnoreCase(dto.getValue())) {

                    payloadRequestHeader.getRequestMessage().setPartialAuthorization("True");
                }
                break;
            }
        }
        for (AdminSettingsDTO dto : adminSettingsDTOList) { //enables partial authorization for gift if configured
            if ("Gift Partial Enabled".equalsIgnoreCase(dto.getKey()) 
                    && tenderType.toUpperCase().equals("GIFT")) {
                if ("true".equalsIgnoreCase(dto.getValue())) {
                    payloadRequestHeader.getRequestMessage().setPartialAuthorization("True");
                }
                break;
            }
        }

        for (AdminSettingsDTO dto : adminSettingsDTOList) { //enables partial authorization for credit if configured
            if ("Credit Partial Enabled".equalsIgnoreCase(dto.getKey())
                    && tenderType.toUpperCase().equals("CREDIT")) {
                if ("true".equalsIgnoreCase(dto.getValue())) {
                    payloadRequestHeader.getRequestMessage().setPartialAuthorization("True");
                }
                break;
            }
        }

        if (hardwareDto != null) {
            payloadRequestHeader.getRequestMessage().setDeviceMake(hardwareDto.getName());
            payloadRequestHeader.getRequestMessage().setDeviceModel(hardwareDto.getLogicalName());
            payloadRequestHeader.getRequestMessage().setDeviceFirmware(hardwareDto.getFirmware());
            payloadRequestHeader.getRequestMessage().setDeviceSerial(hardwareDto.getDeviceSerial());

        }
        List<PaymentGatewayEntity> paymentGatewayEntities = paymentGatewayRepo.findAll();

        payloadRequestHeader.getRequestMessage().setAppHostMachineID(MachineIdUtil.getUniqueID(""));
        // Only the first gateway row's license key is used, and get(0) needs at least one row.
        payloadRequestHeader.getRequestMessage().setResellerRegistrationKey(paymentGatewayEntities.get(0).getLicenseKey());

        // A method containing "dll" in any case is reduced to "DLL", so "MyDll v2" becomes "DLL".
        // Null or "" becomes "VT".
        if (payloadRequestHeader.getRequestMessage().getIntegrationMethod() != null
                && payloadRequestHeader.getRequestMessage().getIntegrationMethod().toUpperCase().contains("DLL")) {
            LOG.debug("DLL Version IS " + payloadRequestHeader.getRequestMessage().getIntegrationMethod());
            payloadRequestHeader.getRequestMessage().setIntegrationMethod("DLL");
        }
        if (payloadRequestHeader.getRequestMessage().getIntegrationMethod() == null
                || payloadRequestHeader.getRequestMessage().getIntegrationMethod().isEmpty()) {
            payloadRequestHeader.getRequestMessage().setIntegrationMethod("VT");
        }

        // Both case forms of the "%M" marker are replaced anywhere in track 1. For example,
        // "%M1234^" becomes "%B1234^".
        if (payloadRequestHeader.getRequestMessage().getTrack1() != null) {
            payloadRequestHeader.getRequestMessage()
                    .setTrack1(payloadRequestHeader.getRequestMessage().getTrack1().replace("%M", "%B"));
            payloadRequestHeader.getRequestMessage()
                    .setTrack1(payloadRequestHeader.getRequestMessage().getTrack1().replace("%m", "%b"));
        }

        return payloadRequestHeader;
    }

    /**
     * Gateway request type codes keyed by transaction name, which getRequestType matches ignoring
     * case. Several names share a code: SALE, CREDIT, SALE_AUTH, CREDIT_AUTH, INCREMENT and
     * ADJUSTMENT are all "004", and TOKENADD and TOKEN_ADD are both "001".
     */
    public enum REQTYPE {
        SALE("004"), CREDIT("004"), SALE_AUTH("004"), CREDIT_AUTH("004"), REFUND("012"), VOID("012"), REVERSAL(
                "012"), CAPTURE("019"), CAPTURE_ALL("020"), TOKENADD("001"), TOKEN_ADD("001"), TOKENMOD(
                        "000"), TOKEN_SECURITY_CODE(
                                "002"), MERCHANT_INFO("011"), CHANGE_PASSWORD("007"), PASSWORD_EXPIRATION("006"),
        INCREMENT("004"), ACTIVATE("014"), DEACTIVATE("014"), REACTIVATE("014"), BALANCEINQUIRY("015"), ADJUSTMENT(
                "004");

        private String requestType;

        REQTYPE(String type) {
            requestType = type;
        }

        public String getRequestType() {
            return requestType;
        }
    }

    /**
     * Account type codes by tender name; CREDIT and DEBIT share "R". getAccType matches tender
     * names, processCheck uses SAVING directly, and the EBT paths use their constants directly.
     */
    public enum ACCTYPE {
        CREDIT("R"), DEBIT("R"), GIFT("G"), CHECK("C"), SAVING("S"), EBT_FOODSTAMP("F"), EBT_CASHBENEFIT("H"), LOYALTY(
                "L");

        private String accType;

        ACCTYPE(String type) {
            accType = type;
        }

        public String getAccType() {
            return accType;
        }
    }

    /**
     * Industry codes. Each code is two letters, within the three-character limit that
     * getIndustryType uses to tell a code from a name.
     */
    public enum TRANSINDUSTRYTYPE {
        RETAIL("RE"), RESTAURANT("RS"), ECOMMERCE("EC"), LODGING("LD"), HEALTHCARE("HC"), DIRECT_MARKETING("DM"), CAR_RENTAL(
                "CR");

        private String transIndustryType;

        TRANSINDUSTRYTYPE(String type) {
            transIndustryType = type;
        }

        public String getTransIndustryType() {
            return transIndustryType;
        }
    }

    /**
     * SOAP action strings per transaction name. Sale, sale auth, capture and capture all share one
     * action; refund, void and reversal share another; token add and merchant info each have their
     * own.
     */
    public enum SOAPAction {
        SALE("http://bridgepaynetsecuretx.com/requesthandler/IRequestHandler/ProcessRequest"),
        SALE_AUTH("http://bridgepaynetsecuretx.com/requesthandler/IRequestHandler/ProcessRequest"), REFUND(
                "http://bridgepaynetsecuretx.com/requesthandler/IRequestHandler/ProcessWebLinkVoidRefund"), VOID(
                        "http://bridgepaynetsecuretx.com/requesthandler/IRequestHandler/ProcessWebLinkVoidRefund"),
        REVERSAL("http://bridgepaynetsecuretx.com/requesthandler/IRequestHandler/ProcessWebLinkVoidRefund"), CAPTURE(
                "http://bridgepaynetsecuretx.com/requesthandler/IRequestHandler/ProcessRequest"), CAPTURE_ALL(
                        "http://bridgepaynetsecuretx.com/requesthandler/IRequestHandler/ProcessRequest"), TOKENADD(
                                "http://bridgepaynetsecuretx.com/requesthandler/IRequestHandler/GetToken"), MERCHANT_INFO(
                                        "http://bridgepaynetsecuretx.com/requesthandler/IRequestHandler/GetMerchantInfo");

        private String action;

        SOAPAction(String action) {
            this.action = action;
        }

        public String getSOAPAction() {
            return action;
        }
    }

    /**
     * Reply tag texts that getSOAPResponseTag renames to "Auth". SALE, CREDIT, CREDIT_AUTH,
     * SALE_AUTH and REVERSAL already use "Auth". Names absent here, such as the gift types,
     * INCREMENT and ADJUSTMENT, leave replies untouched.
     */
    public enum RESPONSEHEADER {
        SALE("Auth"), CREDIT("Auth"), CREDIT_AUTH("Auth"), SALE_AUTH("Auth"), REFUND("VoidRefund"), VOID(
                "VoidRefund"), REVERSAL("Auth"), CAPTURE("Capture"), CAPTURE_ALL("CloseCycle"), TOKENMOD(
                        "GetTokenExtended"), MERCHANT_INFO("MerchantInfo"), CHANGE_PASSWORD("UpdatePassword"), PASSWORD_EXPIRATION(
                                "CheckPasswordExpiration"), TOKENADD("GetToken"), TOKEN_ADD("GetToken"), TOKEN_SECURITY_CODE(
                                        "WalletSecurityCode");

        private String tag;

        RESPONSEHEADER(String tag) {
            this.tag = tag;
        }

        public String getResponseHeaderTag() {
            return tag;
        }
    }

    /**
     * Check holder codes. The mixed-case names match check types ignoring case, and Corporate and
     * Government share "O".
     */
    public enum HOLDERTYPE {
        Personal("P"), Corporate("O"), Government("O");

        private String holderType;

        HOLDERTYPE(String holderType) {
            this.holderType = holderType;
        }

        public String getHolderType() {
            return holderType;
        }
    }

}
