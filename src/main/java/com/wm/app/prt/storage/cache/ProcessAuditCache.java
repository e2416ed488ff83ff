package com.wm.app.prt.storage.cache;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.resources.logging.JL;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

/**
 * Static holder for the "ProcessAudit" cache. Audits go to the cache when it exists and straight
 * to the database otherwise.
 */
public class ProcessAuditCache extends BaseCache{

   private static Cache cache = null;
   private static final String CACHE_NAME     = "ProcessAudit";

   private ProcessAuditCache() {
   }

   /**
    * Initializes the Cache class. Must be called before any cache operations.
    * Presumes that base configuration of cache framework has already occurred.
    */
   public static void init() {

      //Without the cache, audits are written directly to the database.
      cache = getCache(CACHE_NAME);
   }

   /**
    *
    * @return boolean indicating whether the cache has been properly created and in the correct state
    */
   public static boolean checkCacheStatus() {
      return checkCacheStatus(cache);
   }

   public static void put(BaseAudit auditElement) {
      if (cache != null) {
         try{
            Element element = new Element(auditElement.getKey(), auditElement);
            // putWithWriter also passes the element to the cache's configured writer. Cache
            // failures are rethrown unchecked instead of falling back to the database.
            cache.putWithWriter(element);
         } catch (net.sf.ehcache.CacheException e) {
                    throw new ISRuntimeException(e);
            } catch (java.lang.IllegalArgumentException e) {
                    throw new ISRuntimeException(e);
            } catch (java.lang.IllegalStateException e) {
                    throw new ISRuntimeException(e);
            }
      } else {
         //No Cache available, write directly to database
         Connection conn = ProcessAuditStorage.getConnection();
         if (conn == null) {
            // No connection could be had; the audit is kept in the failed-audit cache.
            FailedProcessAuditCache.put(auditElement);
            return;
         }
         try {
            // Autocommit is turned off so the write and commit form one unit that can be rolled
            // back on failure.
            conn.setAutoCommit(false);
            auditElement.writeToDatabase(conn);
            conn.commit();
         } catch (SQLException e) {
            try {
               conn.rollback();
            } catch (SQLException rollbackException) {
               //ignored
            }
            JL.logGeneral(1, 45, new Object[] {e.getLocalizedMessage()});

            // After a failed write and rollback, the audit is handed to the failed-audit cache so
            // it is kept rather than lost.
            FailedProcessAuditCache.put(auditElement);

         } finally {
            ProcessAuditStorage.releaseConnection(conn);
         }
      }
   }

   /**
    * Debug helper that prints every cached audit to stdout; it loads all keys at once.
    */
   private static void printCache() {
         if (cache != null) {
                try {

                    @SuppressWarnings("unchecked")
               Map<Object, Element> cacheContents = cache.getAll(cache.getKeys());

                    System.out.println("ProcessAudit Cache:");
                    for (Element cacheElement: cacheContents.values()) {
                        System.out.println(cacheElement.getObjectValue().toString());
                    }
                } catch (net.sf.ehcache.CacheException e) {
                   throw new ISRuntimeException(e);
                } catch (java.lang.IllegalArgumentException e) {
                   throw new ISRuntimeException(e);
                } catch (java.lang.IllegalStateException e) {
                   throw new ISRuntimeException(e);
                }

         }
   }
}
