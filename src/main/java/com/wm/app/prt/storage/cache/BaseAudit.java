package com.wm.app.prt.storage.cache;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Base of the audit records: each is kept under its key in the cache and written as one row of
 * its table.
 */
public abstract class BaseAudit implements Serializable {
   /**
    * Audits are Serializable cache values; changing this number makes instances serialized under
    * the old one unreadable.
    */
   private static final long serialVersionUID = 5179011260473312387L;
   /**
    * Resolved once per class load and shared by every audit; an unresolvable host gives
    * "localhost".
    */
   private static final String SERVER_ID = localHostName();

   // fixed when the audit is made, not when it is written
   private final Date auditTimestamp = new Date();

   /**
    * The caches keep an audit under this key, so a later put with an equal key replaces the
    * earlier audit.
    */
   public abstract String getKey();

   public abstract void writeToDatabase(Connection conn) throws SQLException;

   public Date getAuditTimestamp() {
      return auditTimestamp;
   }

   /**
    * @return the id of this server, its local host name
    */
   public String getServerId() {
      return SERVER_ID;
   }

   /**
    * Logs a failed read; the rows read before the failure are left as they are.
    */
   protected static void handleDatabaseReadException(List returnRows, SQLException e) {
      e.printStackTrace();
   }

   private static String localHostName() {
      try {
         return InetAddress.getLocalHost().getHostName();
      } catch (UnknownHostException e) {
         return "localhost";
      }
   }
}
