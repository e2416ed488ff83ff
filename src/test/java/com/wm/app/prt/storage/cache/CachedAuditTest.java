/*
 * Runs the cached path end to end. After ProcessAuditCache.init the cache must report alive. One
 * audit of each kind is put and read back from the database. Two failing writes are expected to
 * surface from put as ISRuntimeException.
 */
package com.wm.app.prt.storage.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.ISRuntimeException;

import java.util.UUID;

import org.junit.Test;

/**
 * After init(), audits are put in the ProcessAudit cache and its writer writes them to MariaDB.
 */
public class CachedAuditTest {

   @Test
   public void putWritesThroughTheCache() throws Exception {
      String inst = "inst-" + UUID.randomUUID();
      // Expects the cache not to be live before init is called in this run.
      assertFalse(ProcessAuditCache.checkCacheStatus());
      ProcessAuditCache.init();
      assertTrue(ProcessAuditCache.checkCacheStatus());

      ProcessAuditCache.put(new ProcessStepAudit(inst, 1, "s1", 1, AuditStatus.ENDED, 0, null, null, null));
      ProcessAuditCache.put(new ErrorAudit(inst, 1, "s1", 1, "boom", null, null));
      ProcessAuditCache.put(new ProcessCustomAudit(inst, "order-42"));
      ProcessAuditCache.put(new StepLoggedFieldAudit(inst, 1, "s1", 1, "doc", "f", null, "text", true));
      ProcessAuditCache.put(new StepLoopLoggedFieldAudit(inst, 1, "s1", 1, 2, "doc", "f", null, "text", true));
      ProcessAuditCache.put(new StepMessageAudit(inst, 1, "s1", 1, 2, "brief", null));

      // Reading right after the puts expects the rows to be written already by the time put
      // returns.
      assertEquals("2 (Completed)", ProcessStepAudit.readFromDatabase(inst, 1)[0].get("status"));
      assertEquals("boom", ErrorAudit.readFromDatabase(inst, 1)[0].get("errorMessage"));
      assertEquals("order-42", ProcessCustomAudit.readFromDatabase(inst)[0].get("customId"));
      assertEquals("text", StepLoggedFieldAudit.readFromDatabase(inst, 1)[0].get("stringValue"));
      assertEquals(2, StepLoopLoggedFieldAudit.readFromDatabase(inst, 1)[0].get("loopIteration"));
      assertEquals("2 (Message)", StepMessageAudit.readFromDatabase(inst, 1)[0].get("entryType"));

      try {
         // A 200-character step id is expected to be refused by the database; the writer's
         // CacheException is expected to reach the caller as ISRuntimeException.
         ProcessAuditCache.put(new ErrorAudit(inst, 2, "s".repeat(200), 1, "boom", null, null));
         fail("refused write");
      } catch (ISRuntimeException expected) {
      }

      try {
         // With a wrong password, ProcessAuditStorage.getConnection returns null and the writer
         // throws CacheException, which is again expected as ISRuntimeException.
         DirectAuditTest.putWithWrongPassword(new ErrorAudit(inst, 3, "s1", 1, "boom", null, null));
         fail("no connection");
      } catch (ISRuntimeException expected) {
      }
   }
}
