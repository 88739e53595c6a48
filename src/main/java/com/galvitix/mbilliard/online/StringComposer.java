/*
 * Encodes text for sending by prefixing an MD5 digest of the text plus the current source alphabet
 * and a '#'. Each character of the result is then swapped for the target character at the same
 * index as its first match in source, characters not in source pass through, and the output starts
 * with "mbgp:".
 */
package com.galvitix.mbilliard.online;

import com.galvitix.mbilliard.MD5HashUtil;

public class StringComposer {
    /**
     * Both alphabets are public mutable statics; reassigning source changes the digest as well as
     * the substitution.
     */
    public static String source = "456SDF:;-#GVB>NEC=eROlyxcTZpb1QH23YMPAJvfwioaK<789nm0\"LsdXrtzukUIjqghW";
    public static String target = "wcCDEVFRya1MJUKlo0pYnh7zmj8uAQXOPqxs2>BdN<HS:;-#WGI3ev4fr5bgt6=TLZki9\"";

    public String encodeStr(String text) {
        final String item = getDigest(text) + "#" + text;
        final StringBuilder sb = new StringBuilder();

        for (int i=0; i<item.length(); i++) {
            final char ch = item.charAt(i);
            final int pos = source.indexOf(ch);
            if (pos >= 0) {
                final char ch2 = target.charAt(pos);
                sb.append(ch2);
            } else {
                sb.append(ch);
            }
        }
        return "mbgp:" + sb.toString();
    }

    String getDigest(String s) {
        final String hash = MD5HashUtil.getMD5Hash(s + source);
        return hash;
    }
}
