package com.wm.app.prt.log;

import java.util.Arrays;

/**
 * Logs numbered messages about a process step, one line each on standard error: the process and
 * step, the message number, its arguments and the exception.
 */
public final class MessageLogger {

   private MessageLogger() {
   }

   /**
    * stepIter, e and args may be null; each then prints as "null".
    */
   public static void exceptionExecutionStep(String pid, String stepId, Integer stepIter,
                                             int messageId, Throwable e, Object[] args) {
      System.err.println("MessageLogger " + pid + " " + stepId + "." + stepIter + " " + messageId
            + " " + Arrays.toString(args) + " " + e);
   }
}
