/*
 * Initializes the ProcessAudit and FailedProcessAudit caches, records six kinds of audit for one
 * made-up process instance through ProcessAuditCache.put, then reads each kind back from the
 * database by instance and prints every row. The init calls come before any put, as the
 * FailedProcessAuditCache holder requires.
 */
import com.wm.app.prt.storage.cache.ErrorAudit;
import com.wm.app.prt.storage.cache.FailedProcessAuditCache;
import com.wm.app.prt.storage.cache.ProcessAuditCache;
import com.wm.app.prt.storage.cache.ProcessCustomAudit;
import com.wm.app.prt.storage.cache.ProcessStepAudit;
import com.wm.app.prt.storage.cache.StepLoggedFieldAudit;
import com.wm.app.prt.storage.cache.StepLoopLoggedFieldAudit;
import com.wm.app.prt.storage.cache.StepMessageAudit;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * Records the audit trail of one made-up process instance through the ProcessAudit cache, then
 * reads it back from the database and prints the rows.
 */
public class AuditExample {

   public static void main(String[] args) {
      ProcessAuditCache.init();
      FailedProcessAuditCache.init();

      // A millisecond timestamp makes the instance id differ between runs, so the reads below find
      // only this run's rows.
      String instance = "order-" + System.currentTimeMillis();
      IData pipeline = IDataFactory.create(new Object[][] {{"orderId", "A-1001"}, {"quantity", 3}});
      // Status 2 is the code the tests read back as "2 (Completed)".
      ProcessAuditCache.put(new ProcessStepAudit(instance, 1, "ReceiveOrder", 1, 2, 0, null, pipeline, null));
      // A last argument of true is read back as "1 (Input)" in the tests, and false as "0
      // (Output)".
      ProcessAuditCache.put(new StepLoggedFieldAudit(instance, 1, "ReceiveOrder", 1, "order", "orderId", "id", "A-1001", true));
      ProcessAuditCache.put(new StepLoopLoggedFieldAudit(instance, 1, "ShipItems", 1, 2, "item", "weight", null, 1.5, false));
      // Entry type 3 is read back as "3 (Warning)" in the tests.
      ProcessAuditCache.put(new StepMessageAudit(instance, 1, "ShipItems", 1, 3, "Carrier slow", "Carrier answered after 30 s"));
      ProcessAuditCache.put(new ErrorAudit(instance, 1, "Invoice", 1, "Invoice service failed", "at Invoice.send", "billing:send"));
      ProcessAuditCache.put(new ProcessCustomAudit(instance, "customer-77"));

      System.out.println("Audit trail of " + instance);
      // Each read takes the instance and, except for the custom id, the same 1 that was given
      // second to every constructor above.
      print("step", ProcessStepAudit.readFromDatabase(instance, 1));
      print("logged field", StepLoggedFieldAudit.readFromDatabase(instance, 1));
      print("loop logged field", StepLoopLoggedFieldAudit.readFromDatabase(instance, 1));
      print("step message", StepMessageAudit.readFromDatabase(instance, 1));
      print("error", ErrorAudit.readFromDatabase(instance, 1));
      print("custom id", ProcessCustomAudit.readFromDatabase(instance));
   }

   /**
    * Prints one line per row: the kind label, then the row's own string form.
    */
   private static void print(String kind, IData[] rows) {
      for (IData row : rows) {
         System.out.println(kind + ": " + row);
      }
   }
}
