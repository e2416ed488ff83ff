/*
 * Checks that AuditUtil.trimField cuts a string to at most a given number of UTF-8 bytes without
 * splitting a character.
 */
package com.wm.app.prt.storage.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AuditUtilTest {

   @Test
   public void trimsToUtf8Bytes() {
      assertEquals("abc", AuditUtil.trimField("abcdef", 3));
      assertEquals("abcdef", AuditUtil.trimField("abcdef", 7));
      // The characters a, é and € take 1, 2 and 3 bytes; with a limit of 5 the € would bring the
      // total to 6, so only "aé" (3 bytes) is kept.
      assertEquals("a\u00e9", AuditUtil.trimField("a\u00e9\u20ac", 5));
      assertEquals("a\u00e9\u20ac", AuditUtil.trimField("a\u00e9\u20ac", 6));
   }

   @Test
   public void keepsSurrogatePairsWhole() {
      String clef = "\uD834\uDD1E";
      // The clef is one surrogate pair of 4 UTF-8 bytes; 1 + 4 exceeds 4, so the whole pair goes
      // rather than half of it.
      assertEquals("a", AuditUtil.trimField("a" + clef, 4));
      assertEquals("a" + clef, AuditUtil.trimField("a" + clef + "b", 5));
   }

   @Test
   public void nullAndNonPositiveLimitPassThrough() {
      assertNull(AuditUtil.trimField(null, 5));
      assertEquals("abcdef", AuditUtil.trimField("abcdef", 0));
      assertEquals("abcdef", AuditUtil.trimField("abcdef", -1));
   }
}
