package com.wm.app.prt.storage.cache;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

/**
 * JDBC access to the audit database, whose url, user and password are read from
 * processaudit.properties on the class path.
 */
public final class ProcessAuditStorage {

   /**
    * Read once at class init, then read again from this same object on every getConnection.
    * Changing a property therefore takes effect on the next connection, which putWithWrongPassword
    * relies on. An IOException here makes the class unusable for the rest of the JVM.
    */
   private static final Properties settings = loadSettings();

   private ProcessAuditStorage() {
   }

   /**
    * @return a new connection to the audit database, or null (logged) when none can be had
    */
   public static Connection getConnection() {
      try {
         // A missing property is passed on as null.
         return DriverManager.getConnection(settings.getProperty("url"),
               settings.getProperty("user"), settings.getProperty("password"));
      } catch (SQLException e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Prepares sql on conn; name tells which of the audit statements it is.
    */
   public static PreparedStatement getStatement(Connection conn, String sql, String name) throws SQLException {
      // name is ignored here; every call prepares the statement anew.
      return conn.prepareStatement(sql);
   }

   /**
    * Closes the connection, with the statements prepared on it; null is ignored.
    */
   public static void releaseConnection(Connection conn) {
      if (conn != null) {
         try {
            conn.close();
         } catch (SQLException e) {
            e.printStackTrace();
         }
      }
   }

   private static Properties loadSettings() {
      Properties props = new Properties();
      try (InputStream in = ProcessAuditStorage.class.getResourceAsStream("/processaudit.properties")) {
         props.load(in);
      } catch (IOException e) {
         throw new ExceptionInInitializerError(e);
      }
      return props;
   }
}
