/*
 * Checks that a ProcessStepAudit survives Java serialization with its key and pipeline values. It
 * also checks that a pipeline which cannot be encoded is dropped, rather than failing the whole
 * audit.
 */
package com.wm.app.prt.storage.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.wm.data.IDataFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class ProcessStepAuditTest {

   @Test
   public void serializationKeepsThePipeline() throws Exception {
      ProcessStepAudit audit = new ProcessStepAudit("inst", 1, "s1", 1, AuditStatus.ENDED, 0, null,
            IDataFactory.create(new Object[][] {{"order", "42"}, {"qty", 3}}), "ext");
      ProcessStepAudit copy = roundTrip(audit);

      assertEquals(audit.getKey(), copy.getKey());
      assertEquals("42", copy.getPipeline().get("order"));
      assertEquals(3, copy.getPipeline().get("qty"));
   }

   @Test
   public void unencodablePipelineStillSerializesTheFields() throws Exception {
      // A plain Object is not Serializable, so the pipeline cannot be written. The copy is still
      // expected to keep its key and to have a null pipeline.
      ProcessStepAudit audit = new ProcessStepAudit("inst", 1, "s1", 1, AuditStatus.ENDED, 0, null,
            IDataFactory.create(new Object[][] {{"lock", new Object()}}), "ext");
      ProcessStepAudit copy = roundTrip(audit);

      assertEquals(audit.getKey(), copy.getKey());
      assertNull(copy.getPipeline());
   }

   /**
    * Serializes the audit into a byte array and deserializes it, so the returned instance is built
    * only from the written form.
    */
   private static ProcessStepAudit roundTrip(ProcessStepAudit audit) throws Exception {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
         out.writeObject(audit);
      }
      return (ProcessStepAudit) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
   }
}
