/*
 * Exercises the path where each put goes to the database at once. Each test puts audits for its
 * own instance id and reads them back by instance and iteration. The checks cover the fields, the
 * labels added to codes, null handling and timestamps. Two tests make the write fail, one with an
 * oversized value and one with a refused connection, and check that the audit lands in the
 * FailedProcessAudit cache instead of a row.
 */
package com.wm.app.prt.storage.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Test;

/**
 * Audits put while ProcessAuditCache has no cache go straight to MariaDB.
 */
public class DirectAuditTest {

   /**
    * JUnit builds a new test object for each test method, so every test gets a fresh id and never
    * sees rows from another test or run.
    */
   private final String inst = "inst-" + UUID.randomUUID();

   @Test
   public void writesAndReadsEachKind() throws Exception {
      // Given a pipeline, this row is expected back with pipelineFlag 1 and the pipeline decoded.
      // The next row has no pipeline, so it is expected with flag 0 and a null pipeline.
      ProcessAuditCache.put(new ProcessStepAudit(inst, 1, "s1", 1, AuditStatus.STARTED, 0, null,
            IDataFactory.create(new Object[][] {{"order", "42"}}), "ext"));
      // The audit timestamp is fixed in the constructor, so the pause makes the second step audit
      // later than the first; the assertions expect the rows back in that order.
      Thread.sleep(5);
      ProcessAuditCache.put(new ProcessStepAudit(inst, 1, "s1", 1, AuditStatus.ENDED, 1, "sub", null, null));
      ProcessAuditCache.put(new ErrorAudit(inst, 1, "s1", 2, "boom", "trace", "svc"));
      ProcessAuditCache.put(new ProcessCustomAudit(inst, "order-42"));
      ProcessAuditCache.put(new StepLoggedFieldAudit(inst, 1, "s1", 1, "doc", "f", "alias", "text", true));
      ProcessAuditCache.put(new StepLoopLoggedFieldAudit(inst, 1, "s1", 1, 3, "doc", "f", "alias", "text", false));
      ProcessAuditCache.put(new StepMessageAudit(inst, 1, "s1", 1, 3, "brief", "full"));

      IData[] steps = ProcessStepAudit.readFromDatabase(inst, 1);
      assertEquals(2, steps.length);
      assertEquals("1 (Started)", steps[0].get("status"));
      assertEquals(1, steps[0].get("pipelineFlag"));
      assertEquals("42", ((IData) steps[0].get("pipeline")).get("order"));
      assertEquals("2 (Completed)", steps[1].get("status"));
      assertEquals(0, steps[1].get("pipelineFlag"));
      assertNull(steps[1].get("pipeline"));
      assertEquals("sub", steps[1].get("subprocessKey"));

      IData error = ErrorAudit.readFromDatabase(inst, 1)[0];
      assertEquals("s1", error.get("stepId"));
      assertEquals(2, error.get("stepIteration"));
      assertEquals("boom", error.get("errorMessage"));
      assertEquals("trace", error.get("errorStackTrace"));
      assertEquals("svc", error.get("serviceName"));
      // The server id is the static local host name, so any audit, here a new custom one, gives
      // the expected value.
      assertEquals(new ProcessCustomAudit(inst, "x").getServerId(), error.get("serverId"));

      assertEquals("order-42", ProcessCustomAudit.readFromDatabase(inst)[0].get("customId"));

      IData field = StepLoggedFieldAudit.readFromDatabase(inst, 1)[0];
      assertEquals("text", field.get("stringValue"));
      assertEquals("1 (Input)", field.get("inputField"));

      IData loop = StepLoopLoggedFieldAudit.readFromDatabase(inst, 1)[0];
      assertEquals(3, loop.get("loopIteration"));
      assertEquals("0 (Output)", loop.get("inputField"));

      IData message = StepMessageAudit.readFromDatabase(inst, 1)[0];
      assertEquals("3 (Warning)", message.get("entryType"));
      assertEquals("full", message.get("fullMessage"));
   }

   @Test
   public void errorWithoutStepIdStoresNoStep() {
      // With a null step id, the step iteration of 5 is expected to be dropped as well.
      ProcessAuditCache.put(new ErrorAudit(inst, 1, null, 5, "boom", null, null));
      IData error = ErrorAudit.readFromDatabase(inst, 1)[0];
      assertNull(error.get("stepId"));
      assertNull(error.get("stepIteration"));
   }

   @Test
   public void loggedFieldKeepsOnlyItsOwnForm() {
      // Any fixed instant works, because dateValue is compared with Timestamp.toString of the same
      // milliseconds.
      Date date = new Date(1700000000000L);
      // The second arguments differ (1, 2 and 3), so each read with that number finds just its own
      // row. A Double fills only numberValue and a Date fills only dateValue; the other value
      // columns stay null.
      ProcessAuditCache.put(new StepLoggedFieldAudit(inst, 1, "s1", 1, "doc", "n", null, 0.1, false));
      ProcessAuditCache.put(new StepLoggedFieldAudit(inst, 2, "s1", 1, "doc", "d", null, date, false));
      ProcessAuditCache.put(new StepLoopLoggedFieldAudit(inst, 3, "s1", 1, 1, "doc", "n", null, 0.1, true));

      IData number = StepLoggedFieldAudit.readFromDatabase(inst, 1)[0];
      assertEquals(0.1, number.get("numberValue"));
      assertNull(number.get("stringValue"));
      assertNull(number.get("dateValue"));
      IData dated = StepLoggedFieldAudit.readFromDatabase(inst, 2)[0];
      // A date reads back as the string form of a java.sql.Timestamp in the JVM's default zone.
      assertEquals(new Timestamp(date.getTime()).toString(), dated.get("dateValue"));
      assertNull(dated.get("numberValue"));
      assertEquals(0.1, StepLoopLoggedFieldAudit.readFromDatabase(inst, 3)[0].get("numberValue"));
   }

   @Test
   public void timestampsReadBackInAnyZone() {
      // The default zone is JVM-wide, so it is saved here and restored in finally; otherwise later
      // tests would run in New York time.
      TimeZone zone = TimeZone.getDefault();
      // A non-default zone checks that each written timestamp reads back as the same Timestamp
      // string in that zone.
      TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
      try {
         BaseAudit[] audits = {new ProcessStepAudit(inst, 1, "s1", 1, 1, 0, null, null, null),
               new ErrorAudit(inst, 1, "s1", 1, "boom", null, null), new ProcessCustomAudit(inst, "c"),
               new StepLoggedFieldAudit(inst, 1, "s1", 1, "doc", "f", null, "t", true),
               new StepLoopLoggedFieldAudit(inst, 1, "s1", 1, 1, "doc", "f", null, "t", true),
               new StepMessageAudit(inst, 1, "s1", 1, 1, "brief", null)};
         for (BaseAudit audit : audits) {
            ProcessAuditCache.put(audit);
         }
         // Rows are read in the same order as the audits array, so index i pairs each audit with
         // its own table.
         IData[][] rows = {ProcessStepAudit.readFromDatabase(inst, 1), ErrorAudit.readFromDatabase(inst, 1),
               ProcessCustomAudit.readFromDatabase(inst), StepLoggedFieldAudit.readFromDatabase(inst, 1),
               StepLoopLoggedFieldAudit.readFromDatabase(inst, 1), StepMessageAudit.readFromDatabase(inst, 1)};
         for (int i = 0; i < audits.length; i++) {
            assertEquals(new Timestamp(audits[i].getAuditTimestamp().getTime()).toString(),
                  rows[i][0].get("auditTimestamp"));
         }
      } finally {
         TimeZone.setDefault(zone);
      }
   }

   @Test
   public void unknownCodesAreLabelled() {
      // Status 5 has no label, so codeToString gives null and the status reads "5 (null)"; entry
      // type 9 is labelled "Unknown" instead.
      ProcessAuditCache.put(new ProcessStepAudit(inst, 1, "s1", 1, 5, 0, null, null, null));
      ProcessAuditCache.put(new StepMessageAudit(inst, 1, "s1", 1, 9, "brief", null));
      assertEquals("5 (null)", ProcessStepAudit.readFromDatabase(inst, 1)[0].get("status"));
      assertEquals("9 (Unknown)", StepMessageAudit.readFromDatabase(inst, 1)[0].get("entryType"));
   }

   @Test
   public void noRowsReadAsNull() {
      // An instance with no rows reads back as null, not as an empty array.
      assertNull(ErrorAudit.readFromDatabase(inst, 1));
      assertNull(ProcessCustomAudit.readFromDatabase(inst));
      assertNull(ProcessStepAudit.readFromDatabase(inst, 1));
      assertNull(StepLoggedFieldAudit.readFromDatabase(inst, 1));
      assertNull(StepLoopLoggedFieldAudit.readFromDatabase(inst, 1));
      assertNull(StepMessageAudit.readFromDatabase(inst, 1));
   }

   @Test
   public void refusedWriteIsRolledBackLoggedAndKept() {
      // The holder's init must come before the put, so that the refused audit has a cache to go
      // to.
      FailedProcessAuditCache.init();
      // The cache must not be live, so that put takes the direct path.
      assertFalse(ProcessAuditCache.checkCacheStatus());
      // A 200-character step id is expected to make the database refuse the insert.
      ErrorAudit refused = new ErrorAudit(inst, 1, "s".repeat(200), 1, "boom", null, null);

      // System.err is swapped to capture the JL log line, then restored in finally so later output
      // is not lost.
      PrintStream err = System.err;
      ByteArrayOutputStream log = new ByteArrayOutputStream();
      System.setErr(new PrintStream(log, true));
      try {
         ProcessAuditCache.put(refused);
      } finally {
         System.setErr(err);
      }

      // Three outcomes are expected: no row is left, the log line starts in JL's format for
      // facility 1 and message 45, and the very same object sits in FailedProcessAudit under its
      // key.
      assertNull(ErrorAudit.readFromDatabase(inst, 1));
      assertTrue(log.toString(), log.toString().startsWith("JL 1.45 "));
      assertSame(refused, BaseCache.getCache("FailedProcessAudit").get(refused.getKey()).getObjectValue());
   }

   @Test
   public void unreachableDatabaseKeepsTheAudit() throws Exception {
      FailedProcessAuditCache.init();
      ErrorAudit audit = new ErrorAudit(inst, 1, "s1", 1, "boom", null, null);
      putWithWrongPassword(audit);

      assertNull(ErrorAudit.readFromDatabase(inst, 1));
      // The unreachable database leaves no row, and the same audit instance is kept in the failed
      // cache.
      assertSame(audit, BaseCache.getCache("FailedProcessAudit").get(audit.getKey()).getObjectValue());
   }

   /** Puts the audit while the database refuses every new connection. */
   static void putWithWrongPassword(BaseAudit audit) throws Exception {
      // Reaches the private static settings that getConnection reads on every call, so changing
      // the password here makes each new connection fail.
      Field field = ProcessAuditStorage.class.getDeclaredField("settings");
      field.setAccessible(true);
      Properties settings = (Properties) field.get(null);
      String password = settings.getProperty("password");
      settings.setProperty("password", "wrong");
      try {
         ProcessAuditCache.put(audit);
      } finally {
         // The real password is put back in finally, so the reads after this call and the other
         // tests can connect again.
         settings.setProperty("password", password);
      }
   }
}
