/*
 * Formats a long with three-digit grouping and a chosen separator, which is a space by default.
 */
package com.zennevan.actavatv.app.etvnet.tv.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class StringUtils {
	public static String formatThousands(long input) {
		return formatThousands(input, ' ');
	}
	
	public static String formatThousands(long input, char delimiter) {
		DecimalFormatSymbols symbols = new DecimalFormatSymbols(new Locale("en_US"));
		symbols.setGroupingSeparator(delimiter);
		// For example, 1234567 with a space becomes "1 234 567". No fraction part appears, because
		// the input is a long.
		DecimalFormat formatter = new DecimalFormat("###,###.##", symbols);
		return formatter.format(input);
		
	}
}
