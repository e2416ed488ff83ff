package com.wm.app.prt.resources.logging;

import java.util.Arrays;

/**
 * Logs numbered general messages of the process runtime, one line each on standard error: the
 * facility and message numbers followed by the message arguments.
 */
public final class JL {

   private JL() {
   }

   /**
    * A line begins "JL facility.messageId ", which DirectAuditTest matches as "JL 1.45 ".
    */
   public static void logGeneral(int facility, int messageId, Object[] args) {
      System.err.println("JL " + facility + "." + messageId + " " + Arrays.toString(args));
   }
}
