package com.wm.app.prt.storage.cache;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Status;

/**
 * Base of the audit caches: they are named caches of the CacheManager configured by ehcache.xml
 * on the class path.
 */
public class BaseCache {

   protected BaseCache() {
   }

   /**
    * @return the named cache, or null when ehcache.xml configures none of that name
    */
   public static Cache getCache(String name) {
      // CacheManager.create() returns the one shared manager, built from ehcache.xml on the first
      // call only.
      return CacheManager.create().getCache(name);
   }

   public static boolean checkCacheStatus(Cache cache) {
      // A missing cache counts as unusable, as does one that is not alive.
      return cache != null && cache.getStatus() == Status.STATUS_ALIVE;
   }
}
