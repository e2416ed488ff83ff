package com.wm.data;

/**
 * Stand-in for the host server's data document: ordered key/value pairs. Only what the audit
 * classes, their tests and the example use is here.
 */
public interface IData {

   /** Returns the value of the first pair with this key, or null. */
   Object get(String key);

   /** Returns the pairs in order, each as {key, value}. */
   Object[][] getPairs();
}
