/*
 * Represents one error record for a step of a process instance and writes it to, or reads it back
 * from, the PRA_ERROR table. The constructor fixes all fields and trims the message and stack
 * trace to their byte limits, so writeToDatabase can bind them unchanged in the column order of
 * ERROR_INS. The audit timestamp and server id come from the BaseAudit parent. The static
 * readFromDatabase queries by instance id and iteration and turns each row into an IData map.
 */
package com.wm.app.prt.storage.cache;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;

public class ErrorAudit extends BaseAudit {
   private static final long serialVersionUID = -400577091486299066L;
   private final String instanceId;
   /**
    * Unboxed when bound in writeToDatabase, so it must be non-null by then.
    */
   private final Integer instanceIter;
   private final String stepId;
   /**
    * May be null; writeToDatabase then binds SQL NULL for the step iteration.
    */
   private final Integer stepIter;
   private final String errorMessage;
   private final String errorStackTrace;
   private final String serviceName;

   public ErrorAudit(String instanceId, Integer instanceIter, String stepId,
                     Integer stepIter, String errorMessage, String stackTrace, String serviceName) {
      this.instanceId = instanceId;
      this.instanceIter = instanceIter;
      this.stepId = stepId;
      this.stepIter = stepIter;
      // Trimmed here by UTF-8 byte count to 4000 bytes; for example 3000 two-byte characters (6000
      // bytes) keep their first 2000 characters. A null message stays null.
      this.errorMessage = AuditUtil.trimField(errorMessage, ERROR_MESSAGE_FIELD_LENGTH);
      this.errorStackTrace = AuditUtil.trimField(stackTrace, ERROR_STACK_TRACE_FIELD_LENGTH);
      this.serviceName = serviceName;
   }

   public String getInstanceId() {
      return instanceId;
   }

   public Integer getInstanceIter() {
      return instanceIter;
   }

   public String getStepId() {
      return stepId;
   }

   public Integer getStepIter() {
      return stepIter;
   }

   public String getErrorMessage() {
      return errorMessage;
   }

   public String getErrorStackTrace() {
      return errorStackTrace;
   }

   public String getServiceName() {
      return serviceName;
   }

	@Override
	public String getKey() {
		// Joins the fields with dots and ends with the audit time in milliseconds; a null step
		// prints as the text null, so instance A, iteration 1, no step and time 5000 give
		// A.1.null.null.5000. ProcessAuditCache.put uses this as the cache element key.
		return instanceId + "." + instanceIter + "." + stepId + "." + stepIter + "." + getAuditTimestamp().getTime();
	}

   @Override
   public void writeToDatabase(Connection conn) throws SQLException {
      // Binds all ten placeholders in ERROR_INS order but does not commit; in
      // ProcessAuditCache.put the caller turns auto-commit off and commits or rolls back around
      // this call.
      PreparedStatement stmt = ProcessAuditStorage.getStatement(conn, ERROR_INS, "ERROR_INS");
      // Both timestamps are stored in GMT via a GMT calendar. The insert time is taken at
      // write time, which can be later than the audit time if the write was cached.
      stmt.setTimestamp(1, new Timestamp(getAuditTimestamp().getTime()), AuditUtil.getGMTCalendar());
      stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()), AuditUtil.getGMTCalendar());
      stmt.setString(3, getServerId());
      stmt.setString(4, instanceId);
      // Auto-unboxing means a null instanceIter throws NullPointerException here.
      stmt.setInt(5, instanceIter);
      // A step iteration without a step is not stored: when stepId is null both step columns are
      // set to NULL even if stepIter has a value.
      if (stepId != null) {
         stmt.setString(6, stepId);
         if (stepIter != null)
            stmt.setInt(7, stepIter);
         else
            stmt.setNull(7, Types.SMALLINT);
      } else {
            stmt.setNull(6, Types.NCHAR);
            stmt.setNull(7, Types.SMALLINT);
      }
      stmt.setString(8, errorMessage);
      stmt.setString(9, errorStackTrace);
      stmt.setString(10, serviceName);

      stmt.executeUpdate();
   }

   /**
    * Opens its own connection and releases it in finally whether the query succeeds or fails; rows
    * arrive in ascending audit time.
    */
   public static IData[] readFromDatabase(String instId, Integer instIter) {
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet set = null;
      List returnRows = new LinkedList();
      try {
         conn = ProcessAuditStorage.getConnection();
         stmt = ProcessAuditStorage.getStatement(conn, ERROR_SEL, "ERROR_SEL");
         stmt.setString(1, instId);
         // instIter is unboxed, so a null value throws NullPointerException here.
         stmt.setInt(2, instIter);
         set = stmt.executeQuery();

         while (set.next()) {
            Timestamp auditTimestamp = set.getTimestamp(1, AuditUtil.getGMTCalendar());
            Timestamp insertTimestamp = set.getTimestamp(2, AuditUtil.getGMTCalendar());
            String serverId = set.getString(3);
            String stepId = set.getString(4);
            // getInt returns 0 for SQL NULL, so below any value of 0 or less becomes a null
            // stepIteration; a stored 0 cannot be told apart from a missing one.
            int stepIter = set.getInt(5);
            String errorMessage = set.getString(6);
            String errorStackTrace = set.getString(7);
            String serviceName = set.getString(8);

            // Timestamps are read through a GMT calendar to match how they were written, then
            // rendered with Timestamp.toString, which formats in the JVM default zone.
            IData rowData = IDataFactory.create(new Object[][]{
               {"stepId", stepId},
               {"stepIteration", stepIter > 0 ? Integer.valueOf(stepIter) : null},
               {"errorMessage", errorMessage},
               {"errorStackTrace", errorStackTrace},
               {"serviceName", serviceName},
               {"auditTimestamp", auditTimestamp.toString()},
               {"insertTimestamp", insertTimestamp.toString()},
               {"serverId", serverId}});

            returnRows.add(rowData);
         }
      } catch (SQLException e) {
         // Rows already collected stay in returnRows and are passed along with the exception;
         // whatever the list holds afterwards is what gets returned.
         handleDatabaseReadException(returnRows, e);
      } finally {
         ProcessAuditStorage.releaseConnection(conn);
      }

      // An empty result, whether no row matched or the read failed, returns null rather than an
      // empty array.
      if (returnRows.isEmpty()) {
         return null;
      } else {
         IData[] returnData = new IData[returnRows.size()];
         returnRows.toArray(returnData);
         return returnData;
      }
   }

   public static final String TABLE_NAME = "PRA_Error";
   /**
    * The limit is counted in UTF-8 bytes, not characters, and is applied by AuditUtil.trimField in
    * the constructor.
    */
   private static final int ERROR_MESSAGE_FIELD_LENGTH = 4000;
   private static final int ERROR_STACK_TRACE_FIELD_LENGTH = 4000;
   //The numbers here are the indices of the query substitutions in the following order
   //<AUDITTIMESTAMP,INSERTTIMESTAMP,SERVERID,INSTANCEID,INSTANCEITERATION,STEPID,STEPITERATION,ERRORMESSAGE,ERRORSTACKTRACE,SERVICENAME>
   private static final String ERROR_INS = "insert into PRA_ERROR (AUDITTIMESTAMP,INSERTTIMESTAMP,SERVERID,INSTANCEID,INSTANCEITERATION,STEPID,STEPITERATION,ERRORMESSAGE,ERRORSTACKTRACE,SERVICENAME) values (?,?,?,?,?,?,?,?,?,?)";

   //The numbers here are the indices of the query substitutions in the following order
   //<AUDITTIMESTAMP,INSERTTIMESTAMP,SERVERID,STEPID,STEPITERATION,ERRORMESSAGE,ERRORSTACKTRACE,SERVICENAME>
   //[instanceid,instanceiteration]
   private static final String ERROR_SEL =
       "select AUDITTIMESTAMP,INSERTTIMESTAMP,SERVERID,STEPID,STEPITERATION,ERRORMESSAGE,ERRORSTACKTRACE,SERVICENAME from PRA_ERROR where INSTANCEID = ? and INSTANCEITERATION = ? order by AUDITTIMESTAMP ASC";
}
