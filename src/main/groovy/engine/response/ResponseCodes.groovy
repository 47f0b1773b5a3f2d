/*
 * Names the API's integer result codes as public static constants, so callers can compare a
 * returned code by name instead of by number.
 */
package engine.response

//Each method of the API will return an integer code as return zero (0) to indicate no error, or any other
// value to indicate certain error
class ResponseCodes {
    public static final int OPERATION_OK = 0
    public static final int INPUT_ERROR = 1
    public static final int SESSION_NOT_INITIALIZED_ERROR = 2
    public static final int TICKET_VALIDATION_ERROR = 3
    /**
     * Pending transaction sits at 9001, apart from the 2000s session and evaluation block.
     */
    public static final int PENDING_TRANSACTION = 9001
    public static final int EVALUATION_ERROR = 2001
    public static final int NOT_VALID_ENGINE_ERROR = 2002
    public static final int SESSION_BUSY_ERROR = 2003
    public static final int SESSION_ERROR = 2004
    public static final int SESSION_TIME_OUT = 2005
    public static final int CONFIGURATION_ERROR = 4001
    /**
     * The loyalty codes count down from 8299 to 8296, just below PRICES_ERROR at 8300.
     */
    public static final int LOYALTY_ERROR = 8299
    public static final int LOYALTY_NOT_ORIGINAL_TRANSACTION = 8298
    public static final int LOYALTY_MESSAGE_EMPTY = 8297
    public static final int LOYALTY_EXTENDED_ERROR = 8296
    public static final int PRICES_ERROR = 8300

    /**
     * Stands alone at 8399, outside the 8296–8299 loyalty block.
     */
    public static final int LOYALTY_AUTO_ERROR = 8399
}
