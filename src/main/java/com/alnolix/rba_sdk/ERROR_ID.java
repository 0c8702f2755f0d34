package com.alnolix.rba_sdk;

/**
 * Result code - Error ID,  An error enum value that should be return for any error cause.
 */
public enum ERROR_ID {

    /// The operation completed successfully, the input value of this result is 0
    RESULT_SUCCESS,

    /// The requested operation cannot be completed, an error occurred.
    RESULT_ERROR, //-1

    /// The requested operation cannot be completed, the specified function is not available.
    RESULT_ERROR_NOT_AVAILABLE,

    /// The requested operation cannot be completed, the specified parameter is not supported
    RESULT_ERROR_UNSUPPORTED,

    /// The requested parameter must be initialized before.
    RESULT_ERROR_NOT_INITIALIZED,

    /// Input/Output En/Decoder errors.
    RESULT_ERROR_IO_COMMUNICATION,

    /// Used for operations that may fail due to timeout exceeds.
    RESULT_ERROR_TIMEOUT,

    ///Paired session is not active (session finished or not started).
    RESULT_ERROR_NOT_PAIRED,

    /// Not connected to a terminal. Operation cannot be performed
    RESULT_ERROR_NOT_CONNECTED,

    /// Currently connected to a terminal.
    RESULT_ERROR_ALREADY_CONNECTED,

    /// Invalid terminal response. This error is returned when the message is packed correctly, though the value is not recognized by the SDK parsing table.
    RESULT_ERROR_INVALID_RESPONSE,

    /// Inter process communication library: buffer size too small.
    RESULT_ERROR_BUFFER_SIZE,

    /// Invalid method parameter.
    RESULT_ERROR_PARAMETER,

    /// Terminal is in locked state.
    RESULT_ERROR_TERMINAL_LOCKED,

    /// Given parameter length is wrong.
    RESULT_ERROR_PARAMETER_LEN,

    /// Memory allocation error
    RESULT_ERROR_MEMORY,

    /// File open/read/write error
    RESULT_ERROR_FILE_OPERATION,

    /// JNI error
    RESULT_ERROR_JVM;

    /**
     * Maps a numeric result code to its enum constant. The codes are sparse negative groups, so
     * ordinal() cannot stand in for this table. For example, -101 is a timeout and -152 is a bad
     * parameter. Unknown codes, including positive values other than 0, return
     * RESULT_ERROR_UNSUPPORTED rather than null. That keeps callers null-free, but the original
     * number is lost and cannot be recovered with toInteger.
     */
    static ERROR_ID fromInteger(int i) {
        switch (i) {
            case 0:
                return RESULT_SUCCESS;
            case -1:
                return RESULT_ERROR;
            case -2:
                return RESULT_ERROR_NOT_AVAILABLE;
            case -3:
                return RESULT_ERROR_UNSUPPORTED;
            // Codes are grouped in bands: 0 to -3 are general, -50 is initialization, -100s are
            // connection and I/O, -150s are message and parameter, -200s are resources, and -250
            // is JNI. A new code should keep its band and be added to both switches.
            case -50:
                return RESULT_ERROR_NOT_INITIALIZED;
            case -100:
                return RESULT_ERROR_IO_COMMUNICATION;
            case -101:
                return RESULT_ERROR_TIMEOUT;
            case -102:
                return RESULT_ERROR_NOT_PAIRED;
            case -103:
                return RESULT_ERROR_NOT_CONNECTED;
            case -104:
                return RESULT_ERROR_ALREADY_CONNECTED;
            case -150:
                return RESULT_ERROR_INVALID_RESPONSE;
            case -151:
                return RESULT_ERROR_BUFFER_SIZE;
            case -152:
                return RESULT_ERROR_PARAMETER;
            case -153:
                return RESULT_ERROR_TERMINAL_LOCKED;
            case -154:
                return RESULT_ERROR_PARAMETER_LEN;
            case -200:
                return RESULT_ERROR_MEMORY;
            case -201:
                return RESULT_ERROR_FILE_OPERATION;
            case -250:
                return RESULT_ERROR_JVM;
            // An unknown code comes back as -3 if it is converted back, not as its original value.
            default:
                return RESULT_ERROR_UNSUPPORTED;
        }
    }

    /**
     * Inverse of fromInteger for every constant. Each value appears once, so the mapping is one to
     * one. A null argument throws NullPointerException at the switch.
     */
    static int toInteger(ERROR_ID me) {
        switch (me) {
            case RESULT_SUCCESS:
                return 0;

            case RESULT_ERROR:
                return -1;

            case RESULT_ERROR_NOT_AVAILABLE:
                return -2;

            case RESULT_ERROR_UNSUPPORTED:
                return -3;

            case RESULT_ERROR_NOT_INITIALIZED:
                return -50;

            case RESULT_ERROR_IO_COMMUNICATION:
                return -100;

            case RESULT_ERROR_TIMEOUT:
                return -101;

            case RESULT_ERROR_NOT_PAIRED:
                return -102;

            case RESULT_ERROR_NOT_CONNECTED:
                return -103;

            case RESULT_ERROR_ALREADY_CONNECTED:
                return -104;

            case RESULT_ERROR_INVALID_RESPONSE:
                return -150;

            case RESULT_ERROR_BUFFER_SIZE:
                return -151;

            case RESULT_ERROR_PARAMETER:
                return -152;

            case RESULT_ERROR_TERMINAL_LOCKED:
                return -153;

            case RESULT_ERROR_PARAMETER_LEN:
                return -154;

            case RESULT_ERROR_MEMORY:
                return -200;

            case RESULT_ERROR_FILE_OPERATION:
                return -201;

            case RESULT_ERROR_JVM:
                return -250;

            // Unreachable while every constant has a case. It would report a generic error (-1)
            // for a constant added without a matching case.
            default:
                return -1;
        }

    }

}
