/*
 * Defines the integer status codes that audit records carry, each paired with a boxed Integer
 * copy, and maps a code to a readable label. codeToString is a plain lookup by exact value over
 * the named constants plus several further literal codes that have labels but no constant here.
 */
package com.wm.app.prt.storage.cache;

public final class AuditStatus {
  /**
   * Private because the class holds only static members and is never instantiated.
   */
  private AuditStatus()
  {
  }

   public static final int STARTED              = 0x00000001;
   /**
    * Each *_INT field boxes its int partner once through Integer.valueOf, so callers that need an
    * Integer object can share the constant instead of boxing again.
    */
   public static final Integer STARTED_INT      = Integer.valueOf(STARTED);
   public static final int WAITING              = 0x00000010;
   public static final Integer WAITING_INT      = Integer.valueOf(WAITING);
   public static final int EXPIRED              = 0x00000040;
   public static final Integer EXPIRED_INT      = Integer.valueOf(EXPIRED);

   public static final int FAILED               = 0x00000004;
   public static final Integer FAILED_INT       = Integer.valueOf(FAILED);
   /**
    * 0x8106 has several bits set, so this code is matched as a whole value, as codeToString does,
    * rather than as one flag bit.
    */
   public static final int FAILED_ESCALATED     = 0x00008106;
   public static final Integer FAILED_ESCALATED_INT = Integer.valueOf(FAILED_ESCALATED);
   public static final int TOO_MANY_TRIES       = 0x00000200;
   public static final Integer TOO_MANY_TRIES_INT = Integer.valueOf(TOO_MANY_TRIES);
   public static final int ENDED                = 0x00000002;
   public static final Integer ENDED_INT        = Integer.valueOf(ENDED);
   public static final int CANCELLED            = 0x00000400;
   public static final Integer CANCELLED_INT    = Integer.valueOf(CANCELLED);
   public static final int SUSPENDED            = 0x00000008;
   public static final Integer SUSPENDED_INT    = Integer.valueOf(SUSPENDED);
   public static final int RESUMED              = 0x00000800;
   public static final Integer RESUMED_INT      = Integer.valueOf(RESUMED);

   public static final int VERSION_CHANGED      = 0x00003000;
   public static final Integer VERSION_CHANGED_INT = Integer.valueOf(VERSION_CHANGED);

   /**
    * Evaluates to 0x300, the sum of TOO_MANY_TRIES (0x200) and the 0x100 code that codeToString
    * labels "User data"; because those bits do not overlap, the sum equals their bitwise OR.
    */
   public static final int UNSATISFIED_JOIN     = 0x00000200 + 0x00000100;
   public static final Integer UNSATISFIED_JOIN_INT = Integer.valueOf(UNSATISFIED_JOIN);

   public static final int ACTIVITY             = 0x00008008;
   public static final Integer ACTIVITY_INT     = Integer.valueOf(ACTIVITY);

   /**
    * Evaluates to 0x308, which is UNSATISFIED_JOIN (0x300) plus the SUSPENDED bit (0x8).
    */
   public static final int INTERRUPTED          = 0x00000300 + 0x00000008;
   public static final Integer INTERRUPTED_INT  = Integer.valueOf( INTERRUPTED );


   public static final int RESUBMITTED          = 0x00008000;
   public static final Integer RESUBMITTED_INT  = Integer.valueOf(RESUBMITTED);


   public static final int EXTERNAL_ID          = 0x00008109;
   public static final Integer EXTERNAL_ID_INT  = Integer.valueOf(EXTERNAL_ID);

   /**
    * Looks the code up by exact value; since Java rejects duplicate case labels, every constant
    * and literal below is distinct. A combined value matches nothing: STARTED | ENDED is 3, which
    * has no case, so the method returns null and callers must handle null.
    */
   public static String codeToString(int statusRetryCode) {
      switch (statusRetryCode) {
         case STARTED:            return "Started";
         case ENDED:              return "Completed";
         case FAILED:             return "Failed";
         case SUSPENDED:          return "Suspended";
         case WAITING:            return "Waiting";
         case EXPIRED:            return "Expired";
         case TOO_MANY_TRIES:     return "Retries Exceeded";
         case CANCELLED:          return "Stopped";
         case RESUMED:            return "Resumed";
         case VERSION_CHANGED:    return "Revised";
         case UNSATISFIED_JOIN:   return "Unsatisfied join";
         case INTERRUPTED:        return "Interrupted";
         case RESUBMITTED:        return "Resubmitted";
         case ACTIVITY:           return "Activity";
         case EXTERNAL_ID:        return "External Id";
         case FAILED_ESCALATED:   return "Failed - Escalated";
         // The cases from here on have no named constant in this class and are labelled by their
         // literal value only.
         case 0x00000020:         return "Cached";
         case 0x00000080:         return "Message";
         case 0x00000100:         return "User data";
         case 0x00001000:         return "Activated";
         case 0x00002000:         return "Requeued";
         case 0x00004000:         return "Reassigned";
         case 0x00008001:         return "Rejected";
         case 0x00008002:         return "In doubt";
         case 0x00008004:         return "Retried";
         case 0x00008009:         return "Resubmitted - ErrorOnly";
         case 0x00008100:         return "Task Queued";
         case 0x00008101:         return "Task Accepted";
         case 0x00008102:         return "Task Completed";
      }
      // Reached only when no case matched, including for negative or zero input.
      return null;
   }
}
