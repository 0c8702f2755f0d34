package com.alnolix.rba_sdk;

/**
 * Attribute ID definition. Attributes are centralized configurations, a way to change general communication configuration.
 *
 */
public enum ATTRIBUTE_ID {

    /// SSL Root certificate file name.
    SSL_ROOT_CERTIFICATE_FILE,

    /// SSL Certificate file 1
    SSL_CERTIFICATE_FILE_1,

    /// SSL Certificate file 2
    SSL_CERTIFICATE_FILE_2,

    /// SSL Certificate file 3
    SSL_CERTIFICATE_FILE_3,

    /// SSL Certificate file 4
    SSL_CERTIFICATE_FILE_4,

    /// SSL Local Certificate file.
    SSL_LOCAL_CERTIFICATE_FILE,

    /// SSL Local Certificate passphrase.
    SSL_LOCAL_CERTIFICATE_PASSPHRASE,

    /// SSL Private key file name.
    SSL_PRIVATE_KEY_FILE,

    /// SSL Secure protocol.
    SSL_SECURE_PROTOCOL,

    /// Sets whether or not to wait for the server handshake.
    SSL_SERVER_HANDSHAKE,

    /// Battery life monitor timer interval in minutes.
    BATTERY_TIMER_INTERVAL_MINUTES,

    /// Waiting Process Message timeout in seconds.
    PROCESS_MESSAGE_TIMEOUT_SEC,

    /// Discover service UDP port for listening.
    DISCOVER_SERVICE_UDP_PORT,

    /// The maximum number of times to ping the terminal when initiating a connection to the terminal
    MAX_NUMBER_OF_PINGING_DURING_CONNECT,

    /// Set the host name of the receiving tcp/ip terminal.
    TCP_HOST_NAME,

    /// Set strict validation for connectToDeviceByPort.
    VALIDATE_MULTI_INSTANCE_CONNECTION,

    /// Last attribute enum value, indicates last value of specified enumeration.
    ATTRIBUTE_LAST;

    /**
     * Maps a numeric attribute code to its enum constant. Codes run 0 to 16 in declaration order,
     * so 5 gives SSL_LOCAL_CERTIFICATE_FILE. Any other value, such as -1 or 17, returns null, so
     * callers must check the result before using it.
     */
    static ATTRIBUTE_ID fromInteger(int i) {
        switch (i) {
            case 0:
                return SSL_ROOT_CERTIFICATE_FILE;
            case 1:
                return SSL_CERTIFICATE_FILE_1;
            case 2:
                return SSL_CERTIFICATE_FILE_2;
            case 3:
                return SSL_CERTIFICATE_FILE_3;
            case 4:
                return SSL_CERTIFICATE_FILE_4;
            case 5:
                return SSL_LOCAL_CERTIFICATE_FILE;
            case 6:
                return SSL_LOCAL_CERTIFICATE_PASSPHRASE;
            case 7:
                return SSL_PRIVATE_KEY_FILE;
            case 8:
                return SSL_SECURE_PROTOCOL;
            case 9:
                return SSL_SERVER_HANDSHAKE;
            case 10:
                return BATTERY_TIMER_INTERVAL_MINUTES;
            case 11:
                return PROCESS_MESSAGE_TIMEOUT_SEC;
            case 12:
                return DISCOVER_SERVICE_UDP_PORT;
            case 13:
                return MAX_NUMBER_OF_PINGING_DURING_CONNECT;
            case 14:
                return TCP_HOST_NAME;
            case 15:
                return VALIDATE_MULTI_INSTANCE_CONNECTION;
            // ATTRIBUTE_LAST is a valid code (16) and marks the end of the range, so the count of
            // real attributes is 16.
            case 16:
                return ATTRIBUTE_LAST;
            default:
                return null;

        }
    }

    /**
     * Inverse of fromInteger. Each constant maps to its declaration position, and
     * fromInteger(toInteger(x)) == x holds for every constant. Inserting or reordering constants
     * without updating both switches breaks that round trip. A null argument throws
     * NullPointerException at the switch, not -1.
     */
    static int toInteger(ATTRIBUTE_ID me) {
        switch (me) {
            case SSL_ROOT_CERTIFICATE_FILE:
                return 0;
            case SSL_CERTIFICATE_FILE_1:
                return 1;
            case SSL_CERTIFICATE_FILE_2:
                return 2;
            case SSL_CERTIFICATE_FILE_3:
                return 3;
            case SSL_CERTIFICATE_FILE_4:
                return 4;
            case SSL_LOCAL_CERTIFICATE_FILE:
                return 5;
            case SSL_LOCAL_CERTIFICATE_PASSPHRASE:
                return 6;
            case SSL_PRIVATE_KEY_FILE:
                return 7;
            case SSL_SECURE_PROTOCOL:
                return 8;
            case SSL_SERVER_HANDSHAKE:
                return 9;
            case BATTERY_TIMER_INTERVAL_MINUTES:
                return 10;
            case PROCESS_MESSAGE_TIMEOUT_SEC:
                return 11;
            case DISCOVER_SERVICE_UDP_PORT:
                return 12;
            case MAX_NUMBER_OF_PINGING_DURING_CONNECT:
                return 13;
            case TCP_HOST_NAME:
                return 14;
            case VALIDATE_MULTI_INSTANCE_CONNECTION:
                return 15;
            case ATTRIBUTE_LAST:
                return 16;
            // Unreachable while every constant has a case. The compiler still requires a return
            // here.
            default:
                return -1;
        }
    }

}
