package com.wm.data;

import java.util.Arrays;

/**
 * Stand-in for the host server's factory of data documents.
 */
public final class IDataFactory {

   private IDataFactory() {
   }

   /** Makes a document holding the given {key, value} pairs in their order. */
   public static IData create(Object[][] pairs) {
      final Object[][] copy = new Object[pairs.length][];
      for (int i = 0; i < pairs.length; i++) {
         copy[i] = new Object[] {pairs[i][0], pairs[i][1]};
      }
      return new IData() {
         public Object get(String key) {
            for (Object[] pair : copy) {
               if (key.equals(pair[0])) {
                  return pair[1];
               }
            }
            return null;
         }

         public Object[][] getPairs() {
            return copy;
         }

         public String toString() {
            return Arrays.deepToString(copy);
         }
      };
   }
}
