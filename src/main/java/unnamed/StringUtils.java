package unnamed;

public final class StringUtils {
	public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
		return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
	}

	/** The base-10 long that text spells, or null. */
	public static Long toLongOrNull(String text) {
		try {
			return Long.valueOf(Long.parseLong(text));
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
