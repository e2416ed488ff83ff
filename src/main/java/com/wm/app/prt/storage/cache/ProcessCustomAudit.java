/*
 * Records a custom identifier attached to a process instance and stores it in, or reads it from,
 * the PRA_PROCESS_CUSTOM table. The constructor trims the custom id to 512 UTF-8 bytes.
 * writeToDatabase inserts one row with the audit time, the current time and the server id from
 * BaseAudit. The static readFromDatabase returns every custom id row for an instance in ascending
 * audit time as IData maps, or null when there are none.
 */
package com.wm.app.prt.storage.cache;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedList;
import java.util.List;

public class ProcessCustomAudit extends BaseAudit {
   private static final long serialVersionUID = -2933831936425422549L;
   private final String instanceId;
   private final String customId;

   public ProcessCustomAudit(String instanceId, String customId) {
      this.instanceId = instanceId;
      // Byte-based trim: 600 ASCII characters keep the first 512, while 300 three-byte characters
      // (900 bytes) keep 170 characters (510 bytes), because a 171st would reach 513.
      this.customId = AuditUtil.trimField(customId, CUSTOM_ID_FIELD_LENGTH);
   }

   public String getInstanceId() {
      return instanceId;
   }

   public String getCustomId() {
      return customId;
   }

	@Override
	public String getKey() {
		// The key is instanceId.customId.millis, so different custom ids for one instance in the
		// same millisecond stay distinct, but the same id recorded twice in one millisecond gives
		// the same key.
		return instanceId + "." + customId + "." + getAuditTimestamp().getTime();
	}

   @Override
   public void writeToDatabase(Connection conn) throws SQLException {
      // Both timestamps are bound through a GMT calendar, and the insert time is taken at write
      // time, so it can trail the audit time. The caller is responsible for committing.
      PreparedStatement stmt = ProcessAuditStorage.getStatement(conn, PROCESS_CUSTOM_INS, "PROCESS_CUSTOM_INS");
      stmt.setTimestamp(1, new Timestamp(getAuditTimestamp().getTime()), AuditUtil.getGMTCalendar());
      stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()), AuditUtil.getGMTCalendar());
      stmt.setString(3, getServerId());
      stmt.setString(4, instanceId);
      stmt.setString(5, customId);

      stmt.executeUpdate();
   }

   /**
    * Has only an instance id parameter, with no iteration filter, and uses its own connection,
    * which is released in finally.
    */
   public static IData[] readFromDatabase(String instId) {
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet set = null;
      List returnRows = new LinkedList();
      try {
         conn = ProcessAuditStorage.getConnection();
         stmt = ProcessAuditStorage.getStatement(conn, PROCESS_CUSTOM_SEL, "PROCESS_CUSTOM_SEL");
         stmt.setString(1, instId);
         set = stmt.executeQuery();

         while (set.next()) {
            Timestamp auditTimestamp = set.getTimestamp(1, AuditUtil.getGMTCalendar());
            Timestamp insertTimestamp = set.getTimestamp(2, AuditUtil.getGMTCalendar());
            String serverId = set.getString(3);
            String customId = set.getString(4);

            IData rowData = IDataFactory.create(new Object[][]{
               {"customId", customId},
               {"auditTimestamp", auditTimestamp.toString()},
               {"insertTimestamp", insertTimestamp.toString()},
               {"serverId", serverId}});

            returnRows.add(rowData);
         }
      } catch (SQLException e) {
         // Any rows read before the failure stay in returnRows and are handed over with the
         // exception.
         handleDatabaseReadException(returnRows, e);
      } finally {
         ProcessAuditStorage.releaseConnection(conn);
      }

      // No rows, including after a failed read, yields null instead of an empty array.
      if (returnRows.isEmpty()) {
         return null;
      } else {
         IData[] returnData = new IData[returnRows.size()];
         returnRows.toArray(returnData);
         return returnData;
      }
   }

   public static final String TABLE_NAME = "PRA_Process_Custom";
   /**
    * Byte limit, counted in UTF-8, that trimField applies to the custom id in the constructor.
    */
   public static final int CUSTOM_ID_FIELD_LENGTH = 512;
   //The numbers here are the indices of the query substitutions in the following order
   //<AUDITTIMESTAMP,INSERTTIMESTAMP,SERVERID,INSTANCEID,CUSTOMID>
	private static final String PROCESS_CUSTOM_INS = "insert into PRA_PROCESS_CUSTOM (AUDITTIMESTAMP,INSERTTIMESTAMP,SERVERID,INSTANCEID,CUSTOMID)" + " values (?,?,?,?,?)";

   //The numbers here are the indices of the query substitutions in the following order
   //<INSTANCEID>
	private static final String PROCESS_CUSTOM_SEL =
	    "select AUDITTIMESTAMP,INSERTTIMESTAMP,SERVERID,CUSTOMID"
	    + " from PRA_PROCESS_CUSTOM where INSTANCEID = ? order by AUDITTIMESTAMP ASC";
}
