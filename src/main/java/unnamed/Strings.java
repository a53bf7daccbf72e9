package unnamed;

import java.util.Objects;

public final class Strings {
	/** Null-safe equality: two nulls are equal. */
	public static boolean areEqual(Object first, Object second) {
		return Objects.equals(first, second);
	}
}
