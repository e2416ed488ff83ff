package com.wm.app.prt.storage.cache;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

/**
 * Static holder for the "FailedProcessAudit" cache, which keeps the audits that could not be
 * written to the database.
 */
public class FailedProcessAuditCache extends BaseCache {

   /**
    * Null until init(), so puts made before it are dropped.
    */
   private static Cache cache = null;
   private static final String CACHE_NAME = "FailedProcessAudit";

   private FailedProcessAuditCache() {
   }

   /**
    * Initializes the Cache class. Must be called before any cache operations.
    */
   public static void init() {
      // Null when ehcache.xml has no cache of this name; every put is then dropped.
      cache = getCache(CACHE_NAME);
   }

   /**
    * Keeps the audit under its key; without the cache there is nowhere to keep it.
    */
   public static void put(BaseAudit auditElement) {
      if (cache != null) {
         cache.put(new Element(auditElement.getKey(), auditElement));
      }
   }
}
