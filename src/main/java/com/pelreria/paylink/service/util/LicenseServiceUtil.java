/*
 * Calls a remote licensing web service over HTTP POST to activate, update, validate and query
 * licenses, and to add, update and remove gateway user accounts. Each public operation builds a
 * list of name/value pairs and form-encodes it with HttpConnectionUtil.getQuery. It posts the
 * result through invoke to the base URL from the RegURL property plus an operation suffix. It then
 * strips a fixed default XML namespace declaration from the reply and unmarshals it with
 * XmlParserUtil into LicenseOutDTO or GatewayAccountResponseDTO. Failures surface as
 * ServerErrorException with a SERVER_ERROR code, and the activate and validate paths also write
 * audit entries.
 */
package com.pelreria.paylink.service.util;

import com.pelreria.paylink.persist.repo.MerchantAccountRepo;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.dto.LicenseInDTO;
import com.pelreria.paylink.service.dto.LicenseOutDTO;
import com.pelreria.paylink.service.dto.MerchantAccountInDTO;
import com.pelreria.paylink.service.dto.ext.GatewayAccountResponseDTO;
import com.pelreria.paylink.service.dto.ext.NameValuePair;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.exception.ServerErrorException;
import com.pelreria.paylink.service.impl.AuditLogServiceImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Class to activate license.
 */
@Component
public class LicenseServiceUtil {
	@Autowired
    private MerchantAccountRepo merchantAccountRepo;
    private static final Logger LOG = LoggerFactory.getLogger(LicenseServiceUtil.class);
    /**
     * Read once when the class is initialized, so LICENSE_URL keeps the value present at that
     * moment for the life of the class.
     */
    private static Properties property = PropertyUtil.getInstance().getProperties();
    /**
     * Each operation appends its name straight onto this value, e.g. base plus "Activate", so any
     * separator before the operation name has to be part of the configured value.
     */
    private static final String  LICENSE_URL = property.getProperty("RegURL");
    /**
     * Constructed with new rather than injected by Spring, and shared by every method of this
     * instance.
     */
    AuditLogService auditLogService = new AuditLogServiceImpl();

    /**
     * Method to activate license.
     * @param licenseRequestDTO
     * @return LicenseOutDTO
     */
    public LicenseOutDTO activateLicense(LicenseInDTO licenseRequestDTO) {
        // The product version is fixed at 1 and the country at US; the product ID defaults to 1
        // and becomes 6 only when the jnlp.pg.web system property equals "true", ignoring case.
        String activateLicense =  LICENSE_URL + "Activate";
        String userName = null;
        String machineName = null;
        String machineID = null;
        String productId = "1";
        String isPgweb = System.getProperty("jnlp.pg.web");
        if ("true".equalsIgnoreCase(isPgweb)) {
          productId = "6";
        }
        String productVersion = "1";
        String countryId = "US";

        // Machine identity is gathered before the request; if the local host name cannot be
        // resolved, all three values fall back to placeholder strings so the activation request is
        // still sent.
        try {
            userName = System.getProperty("user.name");
            InetAddress localMachine = InetAddress.getLocalHost();
            machineName = localMachine.getHostName();
            machineID = MachineIdUtil.getUniqueID("");
        } catch (UnknownHostException e) {
            LOG.error("Host is unknown...", e);
            userName = "unknownUser";
            machineName = "unknownName";
            machineID = "unknownID";
        }

        String responseData = "";
        try {
            // Customer details come straight from the request DTO, and ExtData is always sent as
            // an empty string.
            List<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("RegistrationKey", licenseRequestDTO.getLicenseKey()));
            params.add(new NameValuePair("ProductID", productId + ""));
            params.add(new NameValuePair("ProductVersionID", productVersion));
            params.add(new NameValuePair("MachineID", machineID));
            params.add(new NameValuePair("MachineName", machineName));
            params.add(new NameValuePair("OwnerName", licenseRequestDTO.getOwnerName()));
            params.add(new NameValuePair("Email", licenseRequestDTO.getEmail()));
            params.add(new NameValuePair("Phone", licenseRequestDTO.getPhone()));
            params.add(new NameValuePair("CompanyName", licenseRequestDTO.getCompanyName()));
            params.add(new NameValuePair("UserName", userName));
            params.add(new NameValuePair("Address", licenseRequestDTO.getAddress()));
            params.add(new NameValuePair("Address2", licenseRequestDTO.getAddress2()));
            params.add(new NameValuePair("Address3", licenseRequestDTO.getAddress3()));
            params.add(new NameValuePair("City", licenseRequestDTO.getCity()));
            params.add(new NameValuePair("State", licenseRequestDTO.getState()));
            params.add(new NameValuePair("PostalCode", licenseRequestDTO.getPostalCode()));
            params.add(new NameValuePair("CountryID", countryId));
            params.add(new NameValuePair("ExtData", ""));

            // invoke turns any I/O failure into ServerErrorException itself, so only the encoding
            // failure declared by the helpers reaches the catch below.
            responseData = invoke(activateLicense, HttpConnectionUtil.getQuery(params));
            // Removes the service's default namespace declaration from the reply text before it is
            // parsed into the DTO.
            responseData = responseData.replace("xmlns=\"http://license-vendor.example/\"", "");
            if(responseData != null){
            	return XmlParserUtil.parseXmlResponse(responseData,LicenseOutDTO.class);
            }
        } catch (UnsupportedEncodingException e) {
            // An encoding failure is reported as a generic SERVER_ERROR; the audit entry stores
            // the complete error message under the ACTIVATE event before the exception is thrown.
            LOG.error("license activate Internal server error" + e.getMessage());
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.SERVER_ERROR));
            auditLogService.logAuditInfo(LicenseServiceUtil.class, errorMessage.getCompleteMessage(), Constants.EVENT.ACTIVATE.toString());
            throw new ServerErrorException(errorMessage);
        }
        // Final failure path: it logs, audits under ACTIVATE and throws, so the method ends by
        // either returning the parser's result or throwing.
        LOG.error("license activate Internal server error");
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.SERVER_ERROR));
        auditLogService.logAuditInfo(LicenseServiceUtil.class, errorMessage.getCompleteMessage(), Constants.EVENT.ACTIVATE.toString());
        throw new ServerErrorException(errorMessage);

    }

    /**
     * Method to update the license key.
     * @param licenseRequestDTO
     * @param productId
     * @param ProductVersionId
     * @param merchantAccountCode
     * @return LicenseOutDTO
     */
    public LicenseOutDTO updateLicense(LicenseInDTO licenseRequestDTO, int productId, String ProductVersionId, String merchantAccountCode) {
        // Uses the same request shape as activation but targets UpdateCustInfo. The caller
        // supplies the product ID and version, and an extra Merchant_Account_Code field is sent.
        // The int productId becomes text by concatenation, e.g. 6 becomes "6".
        String updateLicense = LICENSE_URL + "UpdateCustInfo";
        String userName = null;
        String machineName = null;
        String machineID = null;
        String countryId = "US";

        // Uses the same host-lookup fallback as activation, so an unresolvable host still sends
        // placeholder identity values.
        try {
            userName = System.getProperty("user.name");
            InetAddress localMachine = InetAddress.getLocalHost();
            machineName = localMachine.getHostName();
            machineID = MachineIdUtil.getUniqueID("");
        } catch (UnknownHostException e) {
            LOG.error("Host is unknown...", e);
            userName = "unknownUser";
            machineName = "unknownName";
            machineID = "unknownID";
        }

        String responseData = "";
        try {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("RegistrationKey", licenseRequestDTO.getLicenseKey()));
            params.add(new NameValuePair("ProductID", productId + ""));
            params.add(new NameValuePair("ProductVersionID", ProductVersionId));
            params.add(new NameValuePair("MachineID", machineID));
            params.add(new NameValuePair("MachineName", machineName));
            params.add(new NameValuePair("OwnerName", licenseRequestDTO.getOwnerName()));
            params.add(new NameValuePair("Email", licenseRequestDTO.getEmail()));
            params.add(new NameValuePair("Phone", licenseRequestDTO.getPhone()));
            params.add(new NameValuePair("CompanyName", licenseRequestDTO.getCompanyName()));
            params.add(new NameValuePair("UserName", userName));
            params.add(new NameValuePair("Address", licenseRequestDTO.getAddress()));
            params.add(new NameValuePair("Address2", licenseRequestDTO.getAddress2()));
            params.add(new NameValuePair("Address3", licenseRequestDTO.getAddress3()));
            params.add(new NameValuePair("City", licenseRequestDTO.getCity()));
            params.add(new NameValuePair("State", licenseRequestDTO.getState()));
            params.add(new NameValuePair("PostalCode", licenseRequestDTO.getPostalCode()));
            params.add(new NameValuePair("CountryID", countryId));
            params.add(new NameValuePair("Merchant_Account_Code", merchantAccountCode));
            params.add(new NameValuePair("ExtData", ""));

            // Posts to UpdateCustInfo and parses the namespace-stripped reply exactly as
            // activation does.
            responseData = invoke(updateLicense, HttpConnectionUtil.getQuery(params));
            responseData = responseData.replace("xmlns=\"http://license-vendor.example/\"", "");
            if(responseData != null){
            	return XmlParserUtil.parseXmlResponse(responseData,LicenseOutDTO.class);
            }
        } catch (UnsupportedEncodingException e) {
            // Unlike activation, neither failure path in this method writes an audit entry; it
            // only logs and throws.
            LOG.error("license update Internal server error" + e.getMessage());
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.SERVER_ERROR));
            throw new ServerErrorException(errorMessage);
        }
        LOG.error("license update Internal server error");
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.SERVER_ERROR));
        throw new ServerErrorException(errorMessage);

    }

    /**
     * Method to validate license details.
     * @param licenseKey
     * @param productId
     * @param productVersionId
     * @return LicenseOutDTO
     */
    public LicenseOutDTO validateLicense(String licenseKey, int productId, String productVersionId) {

        // Sends only the key, product, version, machine identity and user name, with no customer
        // contact details.
        String validateLicense = LICENSE_URL + "ValidateRegistration";
        String userName = null;
        String machineName = null;
        String machineID = null;

        // Applies the same placeholder fallback for user, host and machine ID when the host name
        // cannot be resolved.
        try {
            userName = System.getProperty("user.name");
            InetAddress localMachine = InetAddress.getLocalHost();
            machineName = localMachine.getHostName();
            machineID = MachineIdUtil.getUniqueID("");
        } catch (UnknownHostException e) {
            LOG.error("Host is unknown...", e);
            userName = "unknownUser";
            machineName = "unknownName";
            machineID = "unknownID";
        }

        String responseData = "";
        try {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("RegistrationKey", licenseKey));
            params.add(new NameValuePair("ProductID", productId + ""));
            params.add(new NameValuePair("ProductVersionID", productVersionId));
            params.add(new NameValuePair("MachineID", machineID));
            params.add(new NameValuePair("MachineName", machineName));
            params.add(new NameValuePair("UserName", userName));
            params.add(new NameValuePair("ExtData", ""));

            responseData = invoke(validateLicense, HttpConnectionUtil.getQuery(params));
            responseData = responseData.replace("xmlns=\"http://license-vendor.example/\"", "");
            if(responseData != null){
            	LicenseOutDTO licenseResponseDTO = XmlParserUtil.parseXmlResponse(responseData,LicenseOutDTO.class);
            	licenseResponseDTO.getExtData();
            	// A successful parse is audited under the ACTIVATE event code, the same code used
            	// by activation.
            	auditLogService.logAuditInfo(LicenseServiceUtil.class, "Successfully validated License.", Constants.EVENT.ACTIVATE.toString());
            	return licenseResponseDTO;
            }
        } catch (UnsupportedEncodingException e) {
            // Encoding failures are logged, audited under ACTIVATE and rethrown as SERVER_ERROR,
            // like the final fallback below.
            LOG.error("license validate Internal server error" + e.getMessage());
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.SERVER_ERROR));
            auditLogService.logAuditInfo(LicenseServiceUtil.class, errorMessage.getCompleteMessage(), Constants.EVENT.ACTIVATE.toString());
            throw new ServerErrorException(errorMessage);
        }
        LOG.error("license validate Internal server error");
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.SERVER_ERROR));
        auditLogService.logAuditInfo(LicenseServiceUtil.class, errorMessage.getCompleteMessage(), Constants.EVENT.ACTIVATE.toString());
        throw new ServerErrorException(errorMessage);

    }

    /**
     * Method to get current version info of license.
     * @param productId
     * @param extData
     * @return LicenseOutDTO
     */
    public LicenseOutDTO getLicenseVersionInfo(String productId, String extData) {
        // Needs no machine identity: only the product ID and the caller's ExtData are posted to
        // GetVersionInfo. Here productId is a String, unlike the int used by update and validate.
        String versionInfo = LICENSE_URL + "GetVersionInfo";

        String responseData = "";
        try {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("ProductID", productId));
            params.add(new NameValuePair("ExtData", extData));

            responseData = invoke(versionInfo, HttpConnectionUtil.getQuery(params));
            responseData = responseData.replace("xmlns=\"http://license-vendor.example/\"", "");
            if(responseData != null){
            	return XmlParserUtil.parseXmlResponse(responseData,LicenseOutDTO.class);
            }
        } catch (UnsupportedEncodingException e) {
            // Failures in this method are logged and thrown without an audit entry.
            LOG.error("license current versioninfo Internal server error" + e.getMessage());
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.SERVER_ERROR));
            throw new ServerErrorException(errorMessage);
        }
        LOG.error("license current versioninfo Internal server error");
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.SERVER_ERROR));
        throw new ServerErrorException(errorMessage);

    }

    /**
     * Method to add account.
     * @param request
     * @param licenseKey
     * @return GatewayAccountResponseDTO
     */
    public GatewayAccountResponseDTO addAccount(MerchantAccountInDTO request, String licenseKey) {
        String responseData = "";
        
        // The machine ID is read before the try, with no host lookup and no placeholder fallback
        // in this method.
        String machineID = MachineIdUtil.getUniqueID("");
        try {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("RegistrationKey", licenseKey));
            params.add(new NameValuePair("UserID", request.getUsername()));
            // The account password is posted as a plain form field in the request body.
            params.add(new NameValuePair("Password", request.getPassword()));
            params.add(new NameValuePair("MachineID", machineID));
            params.add(new NameValuePair("ExtData", ""));
            String addMerchantUrl = LICENSE_URL + "AddUser";

            responseData = invoke(addMerchantUrl, HttpConnectionUtil.getQuery(params));
            responseData = responseData.replace("xmlns=\"http://license-vendor.example/\"", "");
            // The parsed GatewayAccountResponseDTO is returned directly, without the null check
            // used by the license methods.
            return XmlParserUtil.parseXmlResponse(responseData,GatewayAccountResponseDTO.class);
        } catch(UnsupportedEncodingException e){
            LOG.error("add merchant account Internal server error" + e.getMessage());
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.SERVER_ERROR));
            throw new ServerErrorException(errorMessage);
        }


    }

    /**
     * Method to update merchant account.
     * @param request
     * @param licenseKey
     * @param oldUserName
     * @return GatewayAccountResponseDTO
     */
    public GatewayAccountResponseDTO updateAccount(MerchantAccountInDTO request, String licenseKey,String oldUserName){
        String responseData = "";
       
        // Like addAccount, this method takes the machine ID outside the try and applies no
        // fallback.
        String machineID = MachineIdUtil.getUniqueID("");
        try {
            List<NameValuePair> params = new ArrayList<>();
            params.add(new NameValuePair("RegistrationKey", licenseKey));
            // NewUserID comes from the request DTO and OldUserID from the oldUserName argument;
            // the password is sent along with both.
            params.add(new NameValuePair("NewUserID", request.getUsername()));
            params.add(new NameValuePair("OldUserID",oldUserName));
            params.add(new NameValuePair("Password", request.getPassword()));
            params.add(new NameValuePair("MachineID", machineID));
            params.add(new NameValuePair("ExtData", ""));
            String updateMerchantUrl = LICENSE_URL + "UpdateUser";
            responseData = invoke(updateMerchantUrl, HttpConnectionUtil.getQuery(params));
            responseData = responseData.replace("xmlns=\"http://license-vendor.example/\"", "");
            return XmlParserUtil.parseXmlResponse(responseData,GatewayAccountResponseDTO.class);
        } catch(UnsupportedEncodingException e){
            LOG.error("update merchant account Internal server error" + e.getMessage());
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.SERVER_ERROR));
            throw new ServerErrorException(errorMessage);
        }
    }

    /**
     * Method to delete account.
     * @param request
     * @param licenseKey
     * @return GatewayAccountResponseDTO
     */
    public GatewayAccountResponseDTO removeAccount(MerchantAccountInDTO request, String licenseKey) {
        String responseData = "";
        String machineID = MachineIdUtil.getUniqueID("");
        try {
            List<NameValuePair> params = new ArrayList<>();
            // Only the key, user ID, machine ID and an empty ExtData are sent; no password goes
            // with a removal.
            params.add(new NameValuePair("RegistrationKey", licenseKey));
            params.add(new NameValuePair("UserID", request.getUsername()));
            params.add(new NameValuePair("MachineID", machineID));
            params.add(new NameValuePair("ExtData", ""));

            String removeMerchantUrl = LICENSE_URL + "RemoveUser";
            responseData = invoke(removeMerchantUrl, HttpConnectionUtil.getQuery(params));
            responseData = responseData.replace("xmlns=\"http://license-vendor.example/\"", "");
            return XmlParserUtil.parseXmlResponse(responseData,GatewayAccountResponseDTO.class);
        } catch(UnsupportedEncodingException e){
            LOG.error("delete merchant account Internal server error" + e.getMessage());
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.SERVER_ERROR));
            throw new ServerErrorException(errorMessage);
        }
    }

    /**
     * Method to invoke the Request URL
     * @param requestUrl
     * @param requestInput
     * @return response from server
     * */
    public String invoke(String requestUrl, String requestInput){
        HttpURLConnection connection = null;
        try{
            // The URL is trimmed so surrounding whitespace, such as from the configured base URL,
            // does not end up in the request target.
            connection = HttpConnectionUtil.getHttpURLConnection(requestUrl.trim());

            // Set request method to POST.
            connection.setRequestMethod("POST");
            // Send POST output.
            connection.setDoOutput(true);
            // Output must be enabled before getOutputStream is called, or HttpURLConnection
            // refuses to give a stream; caching is off so each call reaches the server.
            connection.setDoInput(true);
            connection.setUseCaches(false);
            //set Request header
            connection.setRequestProperty("Content-Type",
            // Set content type.
                    "application/x-www-form-urlencoded");

            // The body is written in the platform default charset and flushed before the response
            // stream is requested, so the full form data is sent first.
            OutputStreamWriter wr = new OutputStreamWriter(
                    connection.getOutputStream());
            wr.write(requestInput);
            wr.flush();
            InputStream inputStream;

            // For HTTP error statuses, getInputStream throws IOException, which the catch below
            // turns into SERVER_ERROR.
            inputStream = connection.getInputStream();


            // Get Response
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuffer response = new StringBuffer();
            // readLine drops line terminators, so each line gets a carriage return appended; e.g.
            // lines "<a>" and "</a>" become "<a>\r</a>\r".
            while ((line = bufferedReader.readLine()) != null) {
                response.append(line);
                response.append('\r');
            }
            bufferedReader.close();
            return  response.toString();
        }catch(IOException e){
            LOG.error("Error"+e.getMessage());
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new com.pelreria.paylink.service.exception.Error(ErrorCode.SERVER_ERROR));
            throw new ServerErrorException(errorMessage);
        }finally {
            // Runs on both success and failure, after the response has been fully read.
            if(connection != null){
                connection.disconnect();
            }
        }
    }
}
