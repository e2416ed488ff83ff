package com.wm.app.b2b.server;

/**
 * Stand-in for the host server's unchecked exception, made from the exception it reports.
 */
public class ISRuntimeException extends RuntimeException {

   public ISRuntimeException(Throwable cause) {
      super(cause);
   }
}
