package com.android.vending.billing;

/**
 * {@link Exception} exception class for Google Play billing
 */
public class GooglePlayBillingException extends Exception {

   /** serialVersionUID */
   private static final long serialVersionUID = 1L;

   /**
    * Default exception error codes.
    */
   public static final int ERR_SERVICE_UNAVAILABLE = -101;
   public static final int ERR_SERVICE_ERROR = -102;
   public static final int ERR_REMOTE_EXCEPTION = -103;
   public static final int ERR_BAD_RESPONSE = -104;
   public static final int ERR_VERIFICATION_FAILED = -105;
   public static final int ERR_SEND_INTENT_FAILED = -106;
   public static final int ERR_USER_CANCELLED = -107;
   public static final int ERR_UNKNOWN_ERROR = -108;
   /**
    * Each constant is a case label in getErrorCodeDescription, so a new code needs distinct value
    * and its own case there, or it falls to the default text.
    */
   public static final int ERR_SUBSCRIPTIONS_NOT_AVAILABLE = -109;   

   /**
    * Assigned only in the constructors, so the code never changes after construction.
    */
   private int code;

   /**
    * Constructor
    *
    * @param code error code {@link #ERR_SERVICE_UNAVAILABLE all error code
    *        values are defined here}.
    * @param message error message
    * @param cause cause of this error
    */
   public GooglePlayBillingException(int code, String message, Throwable cause) {
      // A null cause is accepted and means no cause is known.
      super(message, cause);
      this.code = code;
   }

   /**
    * Constructor
    *
    * @param code error code {@link #ERR_SERVICE_UNAVAILABLE all error code
    *        values are defined here}.
    * @param message error message
    */
   public GooglePlayBillingException(int code, String message) {
      // The cause stays uninitialised here, so initCause can still attach one later, once.
      super(message);
      this.code = code;
   }


   /**
    * @return the error code
    */
   public int getErrorCode() {
      return code;
   }

   /**
    * @return the description of this error's error code
    */
   public String getErrorCodeDescription() {
      String errorCodeDescription;
      switch (code) {
         case ERR_BAD_RESPONSE:
            errorCodeDescription = "Bad response received";
            break;

         case ERR_REMOTE_EXCEPTION:
            errorCodeDescription = "System communication error";
            break;

         case ERR_SERVICE_ERROR:
            errorCodeDescription = "Error while communicating with Google Play";
            break;

         case ERR_SERVICE_UNAVAILABLE:
            errorCodeDescription = "Google Play is out of service";
            break;

         case ERR_VERIFICATION_FAILED:
            errorCodeDescription = "Malformed response received";
            break;

         case ERR_SEND_INTENT_FAILED:
            errorCodeDescription = "Internal system error";
            break;

         case ERR_USER_CANCELLED:
            errorCodeDescription = "Operation is cancelled";
            break;

         case ERR_UNKNOWN_ERROR:
            errorCodeDescription = "An unexpected error is occurred";
            break;

         case ERR_SUBSCRIPTIONS_NOT_AVAILABLE:
            errorCodeDescription = "Subscriptions not available";
            break;
                        
         // Any code outside -101 to -109, including positive values, lands here, so the result is
         // never null; for example -110 gives "Unknown error code -110".
         default:
            errorCodeDescription = "Unknown error code " + code;
            break;
      }

      return errorCodeDescription;
   }
}
