package com.wm.app.prt.storage.cache;

import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Calendar;
import java.util.TimeZone;

public final class AuditUtil {

	private AuditUtil()
	{
	}

	/**
	 * Returns a copy of the static GMT Calendar, so that no two callers share one. JDBC timestamp
	 * setters and getters use it to interpret values in GMT rather than the JVM default zone.
	 */
	public static Calendar getGMTCalendar(){
		return (Calendar) calendar.clone();
	}

	/**
    * Trim the input audit field to the maximum number of bytes specified by maxFieldLength. The byte count is
    * calculated using the UTF-8 encoding.
    *
    * @param field field value, may be null
    * @param maxFieldLength maximum number of bytes allowed for the field
    * @return trimmed or the original string depending on the length of the input field
    */
   public static String trimField(String field, int maxFieldLength) {
      // A non-positive limit means no limit; null passes through unchanged.
      if (maxFieldLength <= 0 || field == null) {
         return field;
      }

      // process requires different handling depending on the encoding used.
      // cannot use the String.length() since it returns the number of chars
      // instead of number of bytes which is what we need after encoding.
      // NOTE: this won't work if there are byte order marks in the string

      return trimBytes(field, null, maxFieldLength);
   }

   /** 
    * Trim string to be exactly in the maxicum number of bytes passed to it
    * .
    * @param text - string to trim
    * @param encoding - code of character set to do trimming in
    * @param max - maximum length trimmed string should include
    * @return a new string trimmed to being at maximum length of max
    */
   public static String trimBytes( String text, final String encoding, final int max ){
      
      // A null or unsupported encoding falls back to UTF-8.
      if (text == null) return null;
      
      String workingEncoding = encoding;
      if (workingEncoding == null) {
         workingEncoding = UTF_8;
      }
      
      byte[] bytearray = null;
      try {
         bytearray = text.getBytes(workingEncoding);
      } catch (UnsupportedEncodingException e) {               
         // an unsupported encoding was given, fall back and default to UTF-8
         try {
            workingEncoding = UTF_8;
            bytearray = text.getBytes(workingEncoding);
         } catch (UnsupportedEncodingException unexpected) {
            
         }
      }
      // If the field value is shorter than the maximum length
      // then no need to truncate the string.
      if (bytearray.length < max) {
         return text;
      } else if (bytearray.length == text.length()) {
         // if byte array length is same as the string size then
         // no special character or multi-byte character is present
         return text.substring(0, max);
      } else {
         
         // walk the characters so that high-surrogates/low-surrogates are kept together
         CharacterIterator itr = new StringCharacterIterator(text);
         
         StringBuilder strb = new StringBuilder();
         int cur_index = 0;
         for(char ch = itr.first(); ch != CharacterIterator.DONE; ch = itr.next()) {
            String s = new String(new char[] {ch});
            try {
               bytearray = s.getBytes(workingEncoding);
            } catch(UnsupportedEncodingException e) {}
            
            
            // if character is a high surrogate, then combine it with the low surrogate and count it as being one char
            if (Character.isHighSurrogate(ch)) {
               char high = ch;
               ch = itr.next();
               // if there's no low surrogate to pair with its high surrogate, then ignore it and just end the string
               if (ch == CharacterIterator.DONE) {
                  break;
               }
               try {
                  s = new String(new char[] {high,ch});
                  bytearray = s.getBytes(workingEncoding);
               }catch (UnsupportedEncodingException unexpected) {
                  
               }
            }
            
            // For example, with max 5, "aé€" in UTF-8 costs 1+2+3 bytes, so only "aé" (3 bytes) is
            // kept.
            if (cur_index+bytearray.length > max) {
               break;
            }
            cur_index += bytearray.length;
            strb.append(s);
         }
         
         return strb.toString();
      }
   }
   
   private static TimeZone tz = TimeZone.getTimeZone("GMT");
   private static Calendar calendar = Calendar.getInstance(tz);

   private static final String UTF_8   = "UTF-8";
   
}
