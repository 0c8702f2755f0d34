/*
 * Shared string constants for audit rows, ObjectMapper date output and database connection
 * defaults.
 */
package com.pelreria.paylink.persist.util;

public class PersistenceConstants {
    /**
     * AuditLogUtil's old value for a first audit row and new value for a deletion.
     */
    public static final String EMPTY = "";

    public static final String DEFAULT_SCHEMA = "PAYLINK";

    public static final String DEFAULT_USER = "SA";

    public static final String DEFAULT_PASSWORD = "";

    public static final String DEFAULT_DATABASE_URL = "jdbc:hsqldb:hsql://localhost:9001/paylink";

    public static final String STAGE = "production";

    public static final String CHANGE_LOG_FILE_PATH = "C:/Source/PayGuardian/persistence-jpa/src/test/resources/liquibase/master.xml";

    public static final String DEFAULT_CATALOG = "PUBLIC";
    
    public static final String STATIC_USER = "payguardian";

    public static final String STATIC_PASSWORD = "<STATIC_PASSWORD>";

    /**
     * AuditLogUtil compares operations to this value with exact case.
     */
    public static final String DELETE = "DELETE";
    
    public static final String ALL = "ALL";
    
    /**
     * Modifier recorded by insertAuditLog when no session user id exists.
     */
    public static final String DEFAULT_MODIFIED_USER = "PaylinkSystem";
    
    /**
     * Date-only pattern, so a java.util.Date serializes without its time of day.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd";

    public static final String REQUEST = "Request";

    public static final String RESPONSE = "Response";

    public static final String SAVE = "SAVE";
    
    
    
}
