/*
 * Checks that AuditStatus.codeToString labels known status codes, including one given as a raw
 * number, and returns null for a code it has no label for.
 */
package com.wm.app.prt.storage.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AuditStatusTest {

   @Test
   public void labelsCodes() {
      assertEquals("Completed", AuditStatus.codeToString(AuditStatus.ENDED));
      assertEquals("Unsatisfied join", AuditStatus.codeToString(AuditStatus.UNSATISFIED_JOIN));
      assertEquals("Task Queued", AuditStatus.codeToString(0x00008100));
      assertNull(AuditStatus.codeToString(0x00000005));
   }
}
