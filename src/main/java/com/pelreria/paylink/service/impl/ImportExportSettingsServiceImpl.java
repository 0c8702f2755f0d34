/*
 * Moves the application's configuration between the database and one XML document, in both
 * directions. Export reads admin settings of one category, hardware, hardware settings, tender
 * types, merchant accounts with the first payment gateway, active users of type 0 and user
 * permissions. It maps them into a PayLinkSettings tree with BeanMapper, marshals it with JAXB,
 * appends the root of pg.root/Config/jpos.xml, zips the result and returns a download URL. Import
 * runs the other way: an uploaded file is copied to a temp file and parsed into a DOM, its
 * JposEntries element is split off and written to jpos.xml, and the rest is unmarshalled and
 * written section by section to the repositories. Handled failures of the public entry points are
 * audited and then thrown as BadRequestException with an ErrorCode, while the jpos and licReg
 * helpers only log and return.
 */
package com.pelreria.paylink.service.impl;

import com.pelreria.paylink.persist.entity.AdminSettingEntity;
import com.pelreria.paylink.persist.entity.HardwareEntity;
import com.pelreria.paylink.persist.entity.HardwareSettingEntity;
import com.pelreria.paylink.persist.entity.MACustomFieldEntity;
import com.pelreria.paylink.persist.entity.MerchantAccountEntity;
import com.pelreria.paylink.persist.entity.PaymentGatewayEntity;
import com.pelreria.paylink.persist.entity.PermissionEntity;
import com.pelreria.paylink.persist.entity.RoleEntity;
import com.pelreria.paylink.persist.entity.TenderTypeEntity;
import com.pelreria.paylink.persist.entity.UserEntity;
import com.pelreria.paylink.persist.entity.UserPermissionEntity;
import com.pelreria.paylink.persist.entity.UserRoleEntity;
import com.pelreria.paylink.persist.repo.AdminSettingRepo;
import com.pelreria.paylink.persist.repo.HardwareRepo;
import com.pelreria.paylink.persist.repo.HardwareSettingRepo;
import com.pelreria.paylink.persist.repo.MACustomFieldRepo;
import com.pelreria.paylink.persist.repo.MerchantAccountRepo;
import com.pelreria.paylink.persist.repo.PaymentGatewayRepo;
import com.pelreria.paylink.persist.repo.PermissionRepo;
import com.pelreria.paylink.persist.repo.TenderTypeRepo;
import com.pelreria.paylink.persist.repo.UserPermissionRepo;
import com.pelreria.paylink.persist.repo.UserRepo;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.ImportExportSettingsService;
import com.pelreria.paylink.service.RolesService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.exception.BadRequestException;
import com.pelreria.paylink.service.exception.Error;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.exception.ErrorMessage;
import com.pelreria.paylink.service.jaxb.Account;
import com.pelreria.paylink.service.jaxb.AdminSettings;
import com.pelreria.paylink.service.jaxb.AdminSettingsDTO;
import com.pelreria.paylink.service.jaxb.Hardware;
import com.pelreria.paylink.service.jaxb.HardwareSetting;
import com.pelreria.paylink.service.jaxb.HardwareSettings;
import com.pelreria.paylink.service.jaxb.HardwareTab;
import com.pelreria.paylink.service.jaxb.MerchantAccounts;
import com.pelreria.paylink.service.jaxb.PayLinkSettings;
import com.pelreria.paylink.service.jaxb.TenderTypeDTO;
import com.pelreria.paylink.service.jaxb.TenderTypes;
import com.pelreria.paylink.service.jaxb.User;
import com.pelreria.paylink.service.jaxb.UserAccounts;
import com.pelreria.paylink.service.jaxb.UserPermission;
import com.pelreria.paylink.service.util.Constants;
import com.pelreria.paylink.service.util.FileUtils;
import com.pelreria.paylink.service.util.UserUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.multipart.MultipartFile;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Import Export Settings service implementation
 *
 */
@BusinessService
public class ImportExportSettingsServiceImpl implements ImportExportSettingsService {

    private static final Logger LOG = LoggerFactory.getLogger(ImportExportSettingsServiceImpl.class);
    /**
     * Name of the temp copy of an uploaded file, and the name handed to FileUtils for the exported
     * XML file.
     */
    private static final String SETTINGS_XML = "Settings.xml";

    /**
     * File names resolved under the Config directory of the pg.root system property by getJposXML
     * and getLicRegXMLFile.
     */
    private static final String JPOS_XML = "jpos.xml";
    private static final String LIC_REG_XML = "licReg.xml";

    @Autowired
    private AdminSettingRepo settingsRepo;

    @Autowired
    private HardwareRepo hardwareRepo;

    @Autowired
    private MerchantAccountRepo merchantAccountRepo;

    @Autowired
    private HardwareSettingRepo hardwareSettingRepo;

    @Autowired
    private TenderTypeRepo tenderTypeRepo;

    @Autowired
    private UserRepo userRepo;

    /**
     * Supplies the current user for the audit stamps on every imported row, and the encrypt and
     * decrypt calls applied to imported merchant passwords.
     */
    @Autowired
    private UserUtil userUtil;

    /**
     * Converts lists between entity and JAXB types in both directions; the private import replaces
     * it with a new instance when it is null.
     */
    @Autowired
    private BeanMapper beanMapper;

    @Autowired
    private RolesService rolesService;

    @Autowired
    private MACustomFieldRepo mACustomFieldRepo;

    @Autowired
    private PaymentGatewayRepo paymentGatewayRepo;

    @Autowired
    private AuditLogService auditLogService;

    @Autowired
    private UserPermissionRepo userPermissionRepo;

    @Autowired
    private PermissionRepo permissionRepo;

    /**
     * This method imports settings as .xml file into the application and
     * imports into Database.
     */
    @Override
    public void importSettings(InputStream inStream) {

        // The stream is parsed once into a DOM so the jpos block can be cut out before JAXB reads
        // the rest; the finally block closes the stream on every path, including when a
        // BadRequestException leaves.
        try {
            LOG.warn("loading Configuration Settings");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            dbFactory.setNamespaceAware(true);
            // These three features stop the parser from expanding external general or parameter
            // entities and from loading an external DTD, so parsing an uploaded file reads only
            // the content of that file.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(inStream);

            // normalize() merges adjacent text nodes and drops empty ones throughout the tree, so
            // the DOM that JAXB later reads holds one text node per run of text.
            doc.getDocumentElement().normalize();

            Node jposNode = null;
            LOG.warn("loading jpos.xml");
            // item(0) returns null when no JposEntries element exists, which leaves jposNode null
            // and skips the jpos write; when several exist, only the first is taken.
            try {
                jposNode = doc.getDocumentElement().getElementsByTagName("JposEntries").item(0);
            } catch (Exception e) {
                LOG.error("jpos xml not found");
            }
            if (jposNode != null) {
                // Detaching the node here, before unmarshalling at the end of the try block, means
                // the DOM passed to JAXB no longer contains the jpos block.
                jposNode.getParentNode().removeChild(jposNode);

                dbFactory = DocumentBuilderFactory.newInstance();
                dbFactory.setNamespaceAware(true);

                // A node from one DOM document cannot be appended to another, so it is first
                // copied into the fresh document with a deep importNode that keeps all its
                // descendants.
                Document jposDom = dbFactory.newDocumentBuilder().newDocument();
                Node importedJposNode = jposDom.importNode(jposNode, true);
                jposDom.appendChild(importedJposNode);

                String pgRoot = System.getProperty("pg.root");
                // Same path that getJposXML builds, so export reads back what import writes here;
                // an existing file at that path is overwritten.
                String jposXmlFilename = pgRoot + File.separator + "Config" + File.separator + "jpos.xml";

                // A transformer made without a stylesheet performs an identity copy, so the jpos
                // DOM is serialised unchanged to the file.
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                Result output = new StreamResult(new File(jposXmlFilename));
                Source input = new DOMSource(jposDom);
                transformer.transform(input, output);
            }

            // A new JAXBContext is built on each call; the unmarshaller reads straight from the
            // DOM, and the typed result goes to the private overload that writes the database.
            JAXBContext jaxbContext = JAXBContext.newInstance(PayLinkSettings.class);
            Unmarshaller unMarshaller = jaxbContext.createUnmarshaller();
            PayLinkSettings settings = (PayLinkSettings) unMarshaller.unmarshal(doc);
            LOG.warn("loading configuration settings.");
            importSettings(settings);

        } catch (IOException e) {
            // An I/O failure while parsing the upload or writing jpos.xml is audited and reported
            // as FILE_NOT_VALID.
            LOG.info("Error occured while reading settings info from uploaded file", e.getMessage());
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new Error(ErrorCode.FILE_NOT_VALID));
            auditLogService.logAuditInfo(ImportExportSettingsServiceImpl.class, errorMessage.getCompleteMessage(),
                    Constants.EVENT.SAVE.toString());
            throw new BadRequestException(errorMessage);
        } catch (JAXBException e) {
            // A JAXB failure, whether building the context or unmarshalling the DOM, is audited
            // and reported as NO_DATA_TO_IMPORT.
            LOG.error("Error while instantiating JAXBContext for PayLinkSettings", e);
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new Error(ErrorCode.NO_DATA_TO_IMPORT));
            auditLogService.logAuditInfo(ImportExportSettingsServiceImpl.class, errorMessage.getCompleteMessage(),
                    Constants.EVENT.SAVE.toString());
            throw new BadRequestException(errorMessage);
        } catch (SAXException ex) {
            // Parser, parser-configuration and transform failures go to java.util.logging and then
            // share invalidFileError, which audits and reports FILE_NOT_VALID.
            java.util.logging.Logger.getLogger(ImportExportSettingsServiceImpl.class.getName())
                    .log(Level.SEVERE, null, ex);
            throw invalidFileError();
        } catch (ParserConfigurationException ex) {
            java.util.logging.Logger.getLogger(ImportExportSettingsServiceImpl.class.getName())
                    .log(Level.SEVERE, null, ex);
            throw invalidFileError();
        } catch (TransformerException ex) {
            java.util.logging.Logger.getLogger(ImportExportSettingsServiceImpl.class.getName())
                    .log(Level.SEVERE, null, ex);
            throw invalidFileError();
        } finally {
            // Close errors are swallowed so they cannot replace an exception that is already
            // leaving the method.
            if (inStream != null) {
                try {
                    inStream.close();
                    inStream = null;
                } catch (Exception e) {
                }
            }
        }
        LOG.warn("file successfully loaded: {}");
    }

    @Override
    public void importSettings(final MultipartFile file) {
        // An empty upload is rejected with FILE_EMPTY before anything is written to disk.
        if (!file.isEmpty()) {
            try {
                byte[] bytes = file.getBytes();
                // Creating the directory to store file
                File serverFile = getSettingsXML();
                // Create the file on server
                BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(serverFile));
                stream.write(bytes);
                stream.close();
                // The stream opened here is closed by the finally block of the InputStream
                // overload; a BadRequestException from that overload is not caught here and passes
                // straight to the caller.
                InputStream is = new FileInputStream(serverFile);
                importSettings(is);
            } catch (IOException e) {
                LOG.info("Error occured while reading settings info from uploaded file", e.getMessage());
                ErrorMessage errorMessage = new ErrorMessage();
                errorMessage.addError(new Error(ErrorCode.FILE_NOT_VALID));
                auditLogService.logAuditInfo(ImportExportSettingsServiceImpl.class, errorMessage.getCompleteMessage(),
                        Constants.EVENT.SAVE.toString());
                throw new BadRequestException(errorMessage);
            }
            LOG.warn("file successfully loaded: {}");
        } else {
            LOG.info("You failed to import settings because the file was empty.");
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new Error(ErrorCode.FILE_EMPTY));
            auditLogService.logAuditInfo(ImportExportSettingsServiceImpl.class, errorMessage.getCompleteMessage(),
                    Constants.EVENT.SAVE.toString());
            throw new BadRequestException(errorMessage);
        }
    }

    /**
     * Writes each section of the unmarshalled tree in a fixed order: admin settings, hardware,
     * hardware settings, tender types, payment gateway, merchant accounts, users, then user
     * permissions. The first four sections are skipped when absent or empty, while the gateway
     * step runs on every call with a non-null tree. A null tree is audited and rejected as
     * NO_DATA_TO_IMPORT.
     */
    private void importSettings(final PayLinkSettings settings) {
        if (settings != null) {
            if (settings.getAdminSettings() != null && !settings.getAdminSettings().getAdminSetting().isEmpty()) {
                List<AdminSettingsDTO> settingsDTO = settings.getAdminSettings().getAdminSetting();
                // Falls back to a locally built mapper when the field was not injected; every
                // section after this one reuses the same field.
                if (beanMapper == null) {
                    beanMapper = new BeanMapper();
                }
                List<com.pelreria.paylink.persist.entity.AdminSettingEntity> settingEntity = beanMapper.map(settingsDTO,
                        com.pelreria.paylink.persist.entity.AdminSettingEntity.class);
                // Admin settings receive only a modification time, with no modifying user
                // recorded.
                for (com.pelreria.paylink.persist.entity.AdminSettingEntity entity : settingEntity) {
                    entity.setLastModifiedTime(LocalDateTime.now());
                }
                settingsRepo.saveAll(settingEntity);
                auditLogService.logAuditInfo(ImportExportSettingsServiceImpl.class,
                        "Successfully imported Admin settings", Constants.EVENT.SAVE.toString());
                LOG.warn("Successfully imported Admin settings");
            }

            if (settings.getHardwareTab() != null && !settings.getHardwareTab().getHardware().isEmpty()) {

                List<Hardware> hardwareDTO = settings.getHardwareTab().getHardware();
                // Hardware rows are stamped with the current time and the logged-in user, then the
                // whole list goes to one saveAll.
                List<com.pelreria.paylink.persist.entity.HardwareEntity> hardwareEntities = beanMapper.map(hardwareDTO,
                        com.pelreria.paylink.persist.entity.HardwareEntity.class);
                for (com.pelreria.paylink.persist.entity.HardwareEntity hardwareEntity : hardwareEntities) {
                    hardwareEntity.setLastModifiedTime(LocalDateTime.now());
                    hardwareEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
                }
                hardwareRepo.saveAll(hardwareEntities);
                auditLogService.logAuditInfo(ImportExportSettingsServiceImpl.class,
                        "Successfully imported hardware settings", Constants.EVENT.SAVE.toString());
                LOG.warn(" \"Successfully imported Hardware\"");
            }

            if (settings.getHardwareSettings() != null
                    && !settings.getHardwareSettings().gethardwareSetting().isEmpty()) {
                List<HardwareSetting> hardwareSettingDto = settings.getHardwareSettings().gethardwareSetting();
                List<com.pelreria.paylink.persist.entity.HardwareSettingEntity> hardwareSettingEntities = beanMapper
                        .map(hardwareSettingDto, com.pelreria.paylink.persist.entity.HardwareSettingEntity.class);
                HardwareSettingServiceImpl hardwaresetservice = new HardwareSettingServiceImpl();

                for (com.pelreria.paylink.persist.entity.HardwareSettingEntity hardwareSettingEntity : hardwareSettingEntities) {
                    hardwareSettingEntity.setLastModifiedTime(LocalDateTime.now());
                    hardwareSettingEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
                }
                // Hardware settings are stamped like hardware and saved in one batch.
                hardwareSettingRepo.saveAll(hardwareSettingEntities);
                LOG.warn(" \"Successfully imported hardware settings\"");
                auditLogService.logAuditInfo(ImportExportSettingsServiceImpl.class,
                        "Successfully imported hardware advanced settings", Constants.EVENT.SAVE.toString());
            }

            if (settings.getTenderTypes() != null && !settings.getTenderTypes().getTenderType().isEmpty()) {
                List<TenderTypeDTO> tenderTypeDto = settings.getTenderTypes().getTenderType();
                List<com.pelreria.paylink.persist.entity.TenderTypeEntity> tenderTypeEntities = beanMapper.map(tenderTypeDto,
                        com.pelreria.paylink.persist.entity.TenderTypeEntity.class);
                // Tender types are stamped as created rather than modified.
                for (com.pelreria.paylink.persist.entity.TenderTypeEntity tenderTypeEntity : tenderTypeEntities) {
                    tenderTypeEntity.setCreatedTime(LocalDateTime.now());
                    tenderTypeEntity.setCreatedBy(userUtil.getCurrentLoggedUser());
                }
                tenderTypeRepo.saveAll(tenderTypeEntities);
                LOG.warn(" \"Successfully imported Tender Types\"");
                auditLogService.logAuditInfo(ImportExportSettingsServiceImpl.class,
                        "Successfully imported tender type settings", Constants.EVENT.SAVE.toString());
            }

            LOG.warn("Importing Gateway License Key");
            // the accounts already here are moved over to the imported gateway below
            List<MerchantAccountEntity> existingAccounts = merchantAccountRepo.findAll();
            // All gateway rows are removed and one new row is built from the merchantAccounts
            // element of the document; getMerchantAccounts() is read here without a null check, so
            // the document must carry that element.
            paymentGatewayRepo.deleteAll();
            PaymentGatewayEntity pge = new PaymentGatewayEntity();
            pge.setCreatedTime(LocalDateTime.now());
            pge.setCreatedBy(userUtil.getCurrentLoggedUser());
            pge.setLastModifiedTime(LocalDateTime.now());
            pge.setLastModifiedBy(userUtil.getCurrentLoggedUser());
            pge.setFailOverUrl(settings.getMerchantAccounts().getFailOverUrl());
            pge.setLicenseKey(settings.getMerchantAccounts().getLicenseKey());
            pge.setName(settings.getMerchantAccounts().getName());
            pge.setPrimaryUrl(settings.getMerchantAccounts().getPrimaryUrl());
            pge.setProductId(settings.getMerchantAccounts().getProductId());
            pge.setProductVersionId(settings.getMerchantAccounts().getProductVersionId());
            // The version name defaults to 0.0.0 when the document leaves it out; the other
            // gateway fields are copied as they are, nulls included.
            String versionName = "0.0.0";
            if (settings.getMerchantAccounts().getProductVersionName() != null) {
                versionName = settings.getMerchantAccounts().getProductVersionName();
            }
            pge.setProductVersionName(versionName);
            paymentGatewayRepo.save(pge);

            LOG.warn("Importing Merchant Accounts");
            // Since every gateway was deleted just before, the first row returned is the one saved
            // above.
            if (paymentGatewayRepo != null && paymentGatewayRepo.count() > 0) {
                paymentGatewayRepo.findAll();
                PaymentGatewayEntity paymentGatewayEntity = paymentGatewayRepo.findAll().get(0);
                // Accounts read before the delete are repointed at the new gateway and saved one
                // by one.
                for (MerchantAccountEntity account : existingAccounts) {
                    account.setPaymentGateway(paymentGatewayEntity);
                    merchantAccountRepo.save(account);
                }
                // Imported accounts are mapped from the document, and only those whose username,
                // compared without case, is not yet stored are inserted; accounts already stored
                // are left as they are.
                List<com.pelreria.paylink.persist.entity.MerchantAccountEntity> accountsEntity = beanMapper
                        .map(settings.getMerchantAccounts().getAccount(), MerchantAccountEntity.class);

                for (com.pelreria.paylink.persist.entity.MerchantAccountEntity merchantAccountEntity : accountsEntity) {
                    if (merchantAccountRepo.findByUsernameIgnoreCase(merchantAccountEntity.getUsername()) == null) {
                        merchantAccountEntity.setPaymentGateway(paymentGatewayEntity);
                        merchantAccountEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
                        merchantAccountEntity.setLastModifiedTime(LocalDateTime.now());
                        merchantAccountEntity.setCreatedBy(userUtil.getCurrentLoggedUser());
                        merchantAccountEntity.setCreatedTime(LocalDateTime.now());

                        // A password that decrypts is taken as already encrypted and kept; one
                        // whose decryption throws is treated as plain text and encrypted. If
                        // encryption throws as well, two audit entries are written under
                        // MerchantAccountServiceImpl and the method returns, so the remaining
                        // accounts, users and permissions of this import are not written.
                        String tempPassword = merchantAccountEntity.getPassword();
                        try {
                            userUtil.decryptPassword(tempPassword); // Check if already encrypted
                        } catch (Exception e) {
                            try {
                                merchantAccountEntity
                                .setPassword(userUtil.encryptPassword(merchantAccountEntity.getPassword()));
                            } catch (Exception ex) {
                                auditLogService.logAuditInfo(MerchantAccountServiceImpl.class,
                                        "Responseupdate encrypted password failed, the merchant account ("
                                                + merchantAccountEntity.getUsername()
                                                + ") current password has problems, please check it",
                                                Constants.EVENT.UPDATE.toString());
                                auditLogService.logAuditInfo(MerchantAccountServiceImpl.class,
                                        "Responseerror: " + ex.getMessage(), Constants.EVENT.UPDATE.toString());
                                return;
                            }
                        }

                        // The account is saved first so the returned entity can own the custom
                        // field rows built below.
                        MerchantAccountEntity account = merchantAccountRepo.save(merchantAccountEntity);
                        // Custom fields are reduced to a name-to-value map, so a repeated name
                        // keeps its last value. For fields (A,1), (A,2), (B,3) the map is {A=2,
                        // B=3} and saveCustomFields writes two rows.
                        Map<String, String> customMap = new HashMap<>();
                        for (MACustomFieldEntity fieldEntity : merchantAccountEntity.getMaCustomFields()) {
                            fieldEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
                            fieldEntity.setLastModifiedTime(LocalDateTime.now());
                            fieldEntity.setCreatedBy(userUtil.getCurrentLoggedUser());
                            fieldEntity.setCreatedTime(LocalDateTime.now());
                            customMap.put(fieldEntity.getmACustomFieldName(), fieldEntity.getmACustomFieldValue());
                        }

                        saveCustomFields(customMap, account);
                    }
                }
                LOG.warn("Successfully Imported Merchant Accounts");
            }

            // A user is inserted only when the username, ignoring case, is not yet stored; each
            // new user starts active and unlocked, with no failed attempts, type 0, and
            // password-change and login times set to now.
            if (settings.getUserAccounts() != null && !settings.getUserAccounts().getUser().isEmpty()) {
                List<User> userList = settings.getUserAccounts().getUser();
                List<com.pelreria.paylink.persist.entity.UserEntity> userEntity = beanMapper.map(userList,
                        com.pelreria.paylink.persist.entity.UserEntity.class);
                for (com.pelreria.paylink.persist.entity.UserEntity entity : userEntity) {
                    if (userRepo.findByUsernameIgnoreCase(entity.getUsername()) == null) {
                        entity.setLastModifiedTime(LocalDateTime.now());
                        entity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
                        entity.setFailAttempts(0);
                        entity.setLastPasswordChangeTime(LocalDateTime.now());
                        entity.setLastLoginAttemptTime(LocalDateTime.now());
                        entity.setIsActive(true);
                        entity.setIsLocked(false);
                        entity.setUserType(0);
                        // Only the first imported role is kept
                        RoleEntity roleEntity = rolesService
                                .getRole(entity.getUserRoles().get(0).getRole().getRoleId());
                        // get(0) above needs at least one role on the mapped user; that role is
                        // reloaded by id through RolesService and the list is rebuilt with a
                        // single UserRoleEntity linking it to this user.
                        entity.getUserRoles().clear();
                        entity.getUserRoles().add(new UserRoleEntity(roleEntity, entity));
                        userRepo.save(entity);
                        // One audit entry is written per inserted user.
                        auditLogService.logAuditInfo(ImportExportSettingsServiceImpl.class,
                                "Successfully imported user settings", Constants.EVENT.SAVE.toString());
                    }
                }
                LOG.warn(" \"Successfully imported Users/Accounts \"");
            }

            // Permissions are replaced rather than merged: all stored rows are deleted first and
            // then one row is created per document entry, so an empty list clears them all.
            if (settings.getUserPermissions() != null) {
                userPermissionRepo.deleteAll();
                for (com.pelreria.paylink.service.jaxb.UserPermission up : settings.getUserPermissions()) {

                    UserPermissionEntity upe = new UserPermissionEntity();
                    // The permission is looked up by the permission id carried in the document.
                    PermissionEntity pe = permissionRepo.findByPermissionId(up.getPermissionId());
                    // the document's user of that id, found by name: imported users get new ids
                    UserEntity ue = settings.getUserAccounts().getUser().stream().filter(u -> up.getUserId().equals(u.getUserId()))
                            .findFirst().map(u -> userRepo.findByUsernameIgnoreCase(u.getUsername())).orElse(null);

                    // For example, an entry with userId 7, where the document's user 7 is named
                    // clerk1 and clerk1 is stored with id 12, links to user 12. When no document
                    // user has that id, or that name is not stored, the user reference is saved as
                    // null. Reading getUserAccounts() here needs that element present.
                    upe.setPermission(pe);
                    upe.setUser(ue);

                    userPermissionRepo.save(upe);
                }
            }

        } else {
            // A null tree is audited and rejected as NO_DATA_TO_IMPORT.
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new Error(ErrorCode.NO_DATA_TO_IMPORT));
            auditLogService.logAuditInfo(ImportExportSettingsServiceImpl.class, errorMessage.getCompleteMessage(),
                    Constants.EVENT.SAVE.toString());
            throw new BadRequestException(errorMessage);
        }
    }

    /**
     * Builds the export in three stages: read and map every section from the repositories, marshal
     * the tree to Settings.xml and append the jpos root, then zip that file. Returns the base URL
     * of the request followed by /downloads/ and the zip's file name.
     */
    @Override
    public String exportSettings(final HttpServletRequest request) {

        // Only admin settings of category BCPG are exported.
        List<com.pelreria.paylink.persist.entity.AdminSettingEntity> settingsEntity = settingsRepo.getByCategory("BCPG");
        List<AdminSettingsDTO> settingsDTO = beanMapper.map(settingsEntity, AdminSettingsDTO.class);

        List<com.pelreria.paylink.persist.entity.HardwareEntity> hardwareEntity = hardwareRepo.findAll();
        List<Hardware> hardwareDto = beanMapper.map(hardwareEntity, Hardware.class);

        List<com.pelreria.paylink.persist.entity.HardwareSettingEntity> hardwareSettingEntity = hardwareSettingRepo
                .findAll();
        List<HardwareSetting> hardwareSettingDto = beanMapper.map(hardwareSettingEntity, HardwareSetting.class);
        // export user permissions
        List<UserPermissionEntity> userPermissionEntities = userPermissionRepo.findAll();
        List<com.pelreria.paylink.service.jaxb.UserPermission> userPermissions = new ArrayList<>();

        // Permissions are copied by hand, keeping the raw ids; import resolves each user id
        // through the exported user list, so a permission whose user is not exported below is
        // re-imported with no user.
        for (UserPermissionEntity u : userPermissionEntities) {
            com.pelreria.paylink.service.jaxb.UserPermission up = new com.pelreria.paylink.service.jaxb.UserPermission();

            up.setPermissionId(u.getPermission().getPermissionId());
            up.setUserId(u.getUser().getUserId());
            up.setUserPermissionId(u.getUserPermissionId());
            userPermissions.add(up);
        }

        // Only the first gateway is exported; when none exists, the gateway fields of
        // merchantAccounts stay unset.
        PaymentGatewayEntity paymentGateway = null;
        List<PaymentGatewayEntity> paymentGateways = paymentGatewayRepo.findAll();
        if (paymentGateways != null && paymentGateways.size() > 0) {
            paymentGateway = paymentGateways.get(0);
        }

        List<com.pelreria.paylink.persist.entity.MerchantAccountEntity> accountsEntity = merchantAccountRepo.findAll();
        List<Account> accountDto = beanMapper.map(accountsEntity, Account.class);

        List<com.pelreria.paylink.persist.entity.TenderTypeEntity> tenderTypeEntity = tenderTypeRepo.findAll();
        List<TenderTypeDTO> tenderTypeDto = beanMapper.map(tenderTypeEntity, TenderTypeDTO.class);
        // Only active users of type 0 are exported, the same type that import assigns to new
        // users.
        List<com.pelreria.paylink.persist.entity.UserEntity> userEntity = userRepo.findByIsActiveAndUserType(true, 0);
        List<User> userDto = beanMapper.map(userEntity, User.class);

        // Both files come from FileUtils for this request; the XML is written first and the zip
        // then wraps it.
        File settingsXML = FileUtils.getDownloadFilePath(request, SETTINGS_XML);
        File settingXMLZip = FileUtils.getDownloadFilePath(request, "setting.zip");
        FileOutputStream fout = null;
        ZipOutputStream zipOutput = null;
        try {
            fout = new FileOutputStream(settingXMLZip);

            zipOutput = new ZipOutputStream(fout);
            PayLinkSettings payLinkSettings = new PayLinkSettings();
            AdminSettings adminSettings = new AdminSettings();
            adminSettings.getAdminSetting().addAll(settingsDTO);

            payLinkSettings.setAdminSettings(adminSettings);

            HardwareTab hardwareTab = new HardwareTab();
            hardwareTab.getHardware().addAll(hardwareDto);

            payLinkSettings.setHardwareTab(hardwareTab);
            HardwareSettings hardwareSettings = new HardwareSettings();
            hardwareSettings.gethardwareSetting().addAll(hardwareSettingDto);

            payLinkSettings.setHardwareSettings(hardwareSettings);

            MerchantAccounts merchantAccounts = new MerchantAccounts();
            merchantAccounts.getAccount().addAll(accountDto);

            if (paymentGateway != null) {
                merchantAccounts.setFailOverUrl(paymentGateway.getFailOverUrl());
                merchantAccounts.setLicenseKey(paymentGateway.getLicenseKey());
                merchantAccounts.setName(paymentGateway.getName());
                merchantAccounts.setPaymentGatewayId(paymentGateway.getPaymentGatewayId());
                merchantAccounts.setPrimaryUrl(paymentGateway.getPrimaryUrl());
                merchantAccounts.setProductId(paymentGateway.getProductId());
                merchantAccounts.setProductVersionId(paymentGateway.getProductVersionId());
                merchantAccounts.setProductVersionName(paymentGateway.getProductVersionName());
            }

            payLinkSettings.setMerchantAccounts(merchantAccounts);

            payLinkSettings.setUserPermissions(userPermissions);
            TenderTypes tendertTypes = new TenderTypes();
            tendertTypes.getTenderType().addAll(tenderTypeDto);

            payLinkSettings.setTenderTypes(tendertTypes);
            UserAccounts userAccounts = new UserAccounts();
            userAccounts.getUser().addAll(userDto);

            payLinkSettings.setUserAccounts(userAccounts);

            JAXBContext paylinkSettingsContext = JAXBContext.newInstance(PayLinkSettings.class);
            Marshaller marshaller = paylinkSettingsContext.createMarshaller();
            // Formatted output indents the XML, and the marshaller writes the file directly.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

            marshaller.marshal(payLinkSettings, settingsXML);

            // Rewrites Settings.xml with the root of jpos.xml appended as the last child of the
            // settings root; its errors are only logged, so the zip may hold the file without the
            // jpos block.
            setJposSettingsConfigXML(settingsXML);

            // Copies the XML into a single zip entry named after the file, 1024 bytes at a time;
            // closing the ZipOutputStream writes the central directory of the zip, which the
            // download needs in order to be read.
            FileInputStream fin = new FileInputStream(settingsXML);
            zipOutput.putNextEntry(new ZipEntry(settingsXML.getName()));
            byte[] buffer = new byte[1024];
            int bytesRead = -1;
            while ((bytesRead = fin.read(buffer)) != -1) {
                zipOutput.write(buffer, 0, bytesRead);
            }
            fin.close();
            zipOutput.flush();
            zipOutput.closeEntry();

            zipOutput.close();
            fout.close();
        } catch (JAXBException e) {
            // JAXB failures become JAXB_INSTANTIATION_FAILED and I/O failures become
            // FAILED_TO_DOWNLOAD_FILE, each audited before the BadRequestException is thrown.
            LOG.error("Error while instantiating JAXBContext for PayLinkSettings {}", e.getMessage());
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new Error(ErrorCode.JAXB_INSTANTIATION_FAILED));
            auditLogService.logAuditInfo(ImportExportSettingsServiceImpl.class, errorMessage.getCompleteMessage(),
                    Constants.EVENT.SAVE.toString());
            throw new BadRequestException(errorMessage);
        } catch (IOException e) {
            LOG.error("Error In Downloading the file [ " + SETTINGS_XML + " ]: {}" + e.getMessage());
            ErrorMessage errorMessage = new ErrorMessage();
            errorMessage.addError(new Error(ErrorCode.FAILED_TO_DOWNLOAD_FILE));
            auditLogService.logAuditInfo(ImportExportSettingsServiceImpl.class, errorMessage.getCompleteMessage(),
                    Constants.EVENT.SAVE.toString());
            throw new BadRequestException(errorMessage);
        }

        // The success audit is reached only when both files were written.
        auditLogService.logAuditInfo(ImportExportSettingsServiceImpl.class, "Successfully exported settings",
                Constants.EVENT.SAVE.toString());

        return FileUtils.getBaseURL(request) + "/downloads/" + settingXMLZip.getName();
    }

    /**
     * Resolves user.dir/tmpFiles/Settings.xml, creating the directory when missing; the file
     * itself is created by the writer that opens it.
     */
    private File getSettingsXML() {
        String rootPath = System.getProperty("user.dir");
        File dir = new File(rootPath + File.separator + "tmpFiles");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir.getAbsolutePath(), SETTINGS_XML);
    }

    /**
     * Builds, audits and returns the FILE_NOT_VALID exception instead of throwing it, so callers
     * write throw invalidFileError() and the compiler sees the catch block end there.
     */
    private BadRequestException invalidFileError() {
        ErrorMessage errorMessage = new ErrorMessage();
        errorMessage.addError(new Error(ErrorCode.FILE_NOT_VALID));
        auditLogService.logAuditInfo(ImportExportSettingsServiceImpl.class, errorMessage.getCompleteMessage(),
                Constants.EVENT.SAVE.toString());
        return new BadRequestException(errorMessage);
    }

    /**
     * Parses the file without validation or namespaces, imports the jpos root into it and writes
     * the merged tree back over the same file. Errors are logged and swallowed. The returned
     * document is null when the settings file fails to parse, and otherwise is the parsed tree,
     * merged or not. When getConfigJposXML returns null, reading its root throws, the general
     * catch logs it and the file stays as marshalled.
     */
    public Document setJposSettingsConfigXML(final File settingsXML) {

        Document config = null;
        InputStream inStream = null;

        LOG.info("retrieving settingsXML");

        try {

            inStream = new FileInputStream(settingsXML);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setValidating(false);
            docBuilderFactory.setNamespaceAware(false);

            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            LOG.info("parsing xml document to object");

            config = docBuilder.parse(inStream);

            Document jposDoc = getConfigJposXML();
            Node rootJposNode = jposDoc.getDocumentElement();

            // importNode copies the jpos root and all its descendants into this document, since a
            // node cannot be appended across documents.
            Node importedNode = config.importNode(rootJposNode, true);
            config.getDocumentElement().appendChild(importedNode);

            Result regoutput = new StreamResult(settingsXML);
            Source reginput = new DOMSource(config);

            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(reginput, regoutput);

        } catch (SAXException e) {
            LOG.error(e.getMessage());
        } catch (IOException io) {
            LOG.error("IO Error: {}", io);
        } catch (Exception e) {
            LOG.error("general exception: {}", e);
        } finally {
            // A close failure, including a stream that was never opened, is swallowed.
            try {
                inStream.close();
            } catch (Exception e) {
            }
        }
        return config;
    }

    /**
     * Resolves pg.root/Config/jpos.xml, creating the Config directory when missing; import writes
     * jpos.xml to the same path.
     */
    private File getJposXML() {
        String pgRoot = System.getProperty("pg.root");
        File dir = new File(pgRoot + File.separator + "Config");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir.getAbsolutePath(), JPOS_XML);
    }

    /**
     * Loads jpos.xml as a DOM and returns null on any failure after logging it; jpos_Loc is built
     * only for the log line, while the file actually opened comes from getJposXML.
     */
    public Document getConfigJposXML() {
        Document config = null;
        InputStream inStream = null;
        String pgRoot = System.getProperty("pg.root");
        String jpos_Loc = pgRoot + File.separator + "Config" + File.separator + "jpos.xml";
        LOG.info("retrieving jpos config: {}", jpos_Loc);

        try {

            inStream = new FileInputStream(getJposXML());
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setValidating(false);
            docBuilderFactory.setNamespaceAware(false);

            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            // Resolve the jcl.dtd reference to an empty document
            docBuilder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(final String publicId, final String systemId)
                        throws SAXException, IOException {
                    // A system id containing jcl.dtd gets an empty input, so the parser neither
                    // fetches nor applies that DTD; any other id returns null, which under the SAX
                    // contract lets the parser open the system id itself.
                    if (systemId.contains("jcl.dtd")) {
                        return new InputSource(new StringReader(""));
                    } else {
                        return null;
                    }
                }
            });
            LOG.info("parsing xml document to object");

            config = docBuilder.parse(inStream);
        } catch (Exception e) {
            LOG.error("general exception: {}", e);
        } finally {
            try {
                inStream.close();
            } catch (Exception e) {
            }
        }
        return config;
    }

    /**
     * Resolves pg.root/Config/licReg.xml the same way getJposXML resolves its file, creating the
     * directory when missing.
     */
    private File getLicRegXMLFile() {
        String pgRoot = System.getProperty("pg.root");
        File dir = new File(pgRoot + File.separator + "Config");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir.getAbsolutePath(), LIC_REG_XML);
    }

    /**
     * Parses licReg.xml as a DOM without validation or namespaces; any failure is logged and null
     * returned, and lic_Loc feeds the log line only.
     */
    public Document getLicRegXML() {
        Document config = null;
        InputStream inStream = null;
        String pgRoot = System.getProperty("pg.root");
        String lic_Loc = pgRoot + File.separator + "Config" + File.separator + "licReg.xml";
        LOG.info("retrieving license config: {}", lic_Loc);

        try {

            inStream = new FileInputStream(getLicRegXMLFile());
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setValidating(false);
            docBuilderFactory.setNamespaceAware(false);

            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            LOG.info("parsing xml document to object");

            config = docBuilder.parse(inStream);
        } catch (SAXException e) {
            LOG.error(e.getMessage());
        } catch (IOException io) {
            LOG.error("IO Error: {}", io);
        } catch (Exception e) {
            LOG.error("general exception: {}", e);
        } finally {
            try {
                inStream.close();
            } catch (Exception e) {
            }
        }
        return config;
    }

    /**
     * Creates one new MACustomFieldEntity per map entry, stamped with the current user and time
     * and linked to the given saved account, then writes them in one saveAll. An empty map saves
     * nothing but still writes the success audit entry, so one such entry appears per imported
     * account.
     */
    private void saveCustomFields(final Map<String, String> customFields,
            final com.pelreria.paylink.persist.entity.MerchantAccountEntity merchantAccountEntity) {

        List<MACustomFieldEntity> mACustomFieldEntityList = new ArrayList<>();

        for (Iterator<Map.Entry<String, String>> iterator = customFields.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, String> mapEntry = iterator.next();
            MACustomFieldEntity mACustomFieldEntity = new MACustomFieldEntity();
            mACustomFieldEntity.setLastModifiedBy(userUtil.getCurrentLoggedUser());
            mACustomFieldEntity.setLastModifiedTime(LocalDateTime.now());
            mACustomFieldEntity.setCreatedBy(userUtil.getCurrentLoggedUser());
            mACustomFieldEntity.setCreatedTime(LocalDateTime.now());

            mACustomFieldEntity.setmACustomFieldName(mapEntry.getKey());
            mACustomFieldEntity.setmACustomFieldValue(mapEntry.getValue());
            mACustomFieldEntity.setMerchantAccount(merchantAccountEntity);
            mACustomFieldEntityList.add(mACustomFieldEntity);
        }

        mACustomFieldRepo.saveAll(mACustomFieldEntityList);
        auditLogService.logAuditInfo(ImportExportSettingsServiceImpl.class, "Successfully imported merchant settings",
                Constants.EVENT.SAVE.toString());
    }

}
