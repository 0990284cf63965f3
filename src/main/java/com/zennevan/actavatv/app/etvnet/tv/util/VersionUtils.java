/*
 * Compares dot-separated version strings part by part, treating each part as an integer.
 */
package com.zennevan.actavatv.app.etvnet.tv.util;

public class VersionUtils {
	public static int compareVersions (String ver1, String ver2) {
		String[] vals1 = ver1.split("\\.");
		String[] vals2 = ver2.split("\\.");
		int i=0;
		while(i<vals1.length&&i<vals2.length&&vals1[i].equals(vals2[i])) {
		  i++;
		}

		
		// The first differing part decides numerically: "1.10" against "1.9" gives 1. If one
		// string is a prefix of the other, the longer one is greater: "1.2" against "1.2.0" gives
		// -1.
		if (i<vals1.length&&i<vals2.length) {
		    int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
		    return diff<0?-1:diff==0?0:1;
		} else {
		    return vals1.length<vals2.length?-1:vals1.length==vals2.length?0:1;
		}
	}

	public static boolean isOlderThan(String ver1, String ver2) {
	    return compareVersions(ver1, ver2) < 0;
	}
}
