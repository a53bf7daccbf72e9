package unnamed;

import java.util.regex.Pattern;

public final class NumberStrings {
	private static final Pattern DECIMAL = Pattern.compile("[+-]?([0-9]+([.][0-9]*)?|[.][0-9]+)([eE][+-]?[0-9]+)?");

	/** True for a plain decimal number: sign, digits, fraction, exponent. */
	public static boolean isValidDouble(String text) {
		return DECIMAL.matcher(text).matches();
	}
}
