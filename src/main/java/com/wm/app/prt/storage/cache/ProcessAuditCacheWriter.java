package com.wm.app.prt.storage.cache;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.AbstractCacheWriter;
import net.sf.ehcache.writer.CacheWriter;
import net.sf.ehcache.writer.CacheWriterFactory;

/**
 * Writer of the "ProcessAudit" cache: writes each audit put with the writer to the database, as
 * ProcessAuditCache does when there is no cache. ehcache.xml names its Factory.
 */
public class ProcessAuditCacheWriter extends AbstractCacheWriter {

   @Override
   public void write(Element element) throws CacheException {
      // Each write takes a new connection, and the finally below always closes it.
      Connection conn = ProcessAuditStorage.getConnection();
      if (conn == null) {
         throw new CacheException("no connection to the audit database");
      }
      try {
         // With autocommit off, the rows of one writeToDatabase commit together. A SQLException
         // skips the commit.
         conn.setAutoCommit(false);
         ((BaseAudit) element.getObjectValue()).writeToDatabase(conn);
         conn.commit();
      } catch (SQLException e) {
         // The failure is raised to the put rather than swallowed. CachedAuditTest sees it as
         // ISRuntimeException from ProcessAuditCache.put.
         throw new CacheException(e);
      } finally {
         ProcessAuditStorage.releaseConnection(conn);
      }
   }

   /**
    * ehcache.xml names this Factory, and it makes a new writer for each cache.
    */
   public static class Factory extends CacheWriterFactory {
      @Override
      public CacheWriter createCacheWriter(Ehcache cache, Properties properties) {
         return new ProcessAuditCacheWriter();
      }
   }
}
