/*
 * Groups static helpers for text checks, text styling, hashing and pausing. The only state kept is
 * the character set that containSpecialChars fills on its first call.
 */
package com.bravenix.hfresistancenetwork.util;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

public class CommonUtil {
	
	static String mSpecialCharacters = " @#$%^&*()+-:;.,\"'?/\\|`><";
	static Set<Character> mSpecialCharSet = new HashSet<Character>();
	
	public static boolean containSpecialChars(String str){
		
		// The set is filled once, from mSpecialCharacters plus braces, brackets and tilde. "abc1"
		// returns false; "a b" returns true because space is in the set.
		if(mSpecialCharSet.isEmpty()){
			for(int index=0; index<mSpecialCharacters.length();index++){
				mSpecialCharSet.add(mSpecialCharacters.charAt(index));
			}
			mSpecialCharSet.add('{');
			mSpecialCharSet.add('}');
			mSpecialCharSet.add('[');
			mSpecialCharSet.add(']');
			mSpecialCharSet.add('~');
		}
		
		for(int index=0; index < str.length(); index++){
			if(mSpecialCharSet.contains(str.charAt(index))){
				return true;
			}
		}
		return false;
	}
	
	public static void sleep(int interval) {
		try {
			// The interval is in milliseconds. An interrupt is swallowed, so the call just returns
			// early.
			Thread.sleep(interval);
		} catch (Exception ex) {
		}
	}
	
	public static SpannableString createSpannableText(String tempString, String token, StyleSpan styleSpan){
		SpannableString str;
		int index1 = tempString.indexOf(token);
		// Equal indexes mean the token occurs at most once (both are -1 when it is absent). In
		// that case the text is returned unstyled, with any token left in place.
		if(index1 == tempString.lastIndexOf(token)){
			str = new SpannableString(tempString);
		}
		else{
			int index2 = tempString.lastIndexOf(token);
			SpannableStringBuilder spanString = new SpannableStringBuilder();
			spanString.append(tempString.substring(0, index1));
			spanString.append(tempString.substring(index1 + token.length(), index2));
			// Example: "Hi *Bob* now" with token "*" gives index1 3 and index2 7. After "Hi " and
			// "Bob" are appended, the span covers 3 to 6, and its exclusive end keeps the appended
			// " now" unstyled. The first and last tokens are dropped; any between them stay.
			spanString.setSpan(styleSpan, index1, spanString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			spanString.append(tempString.substring(index2 + token.length()));
			str = SpannableString.valueOf(spanString);
		}
		return str;
	}
	
    public final static String md5(final String s) {
        try {  
            // Create MD5 Hash  
            MessageDigest digest =   
                    java.security.MessageDigest.getInstance("MD5");  
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            digest.update(s.getBytes());  
            byte messageDigest[] = digest.digest();  
  
            // Create Hex String  
            StringBuilder hexString = new StringBuilder();  
            for (byte aMessageDigest : messageDigest) {  
                // Masking with 0xFF makes the byte unsigned, and the loop pads to two digits (byte
                // 0x0A gives "0a"), so the result has 32 hex chars.
                String h = Integer.toHexString(0xFF & aMessageDigest);  
                while (h.length() < 2)  
                    h = "0" + h;  
                hexString.append(h);  
            }  
            return hexString.toString();  
    
        } catch (NoSuchAlgorithmException e) {  
            e.printStackTrace();  
        }  
        // Reached only when MD5 is unavailable.
        return "";  
    }  
}
