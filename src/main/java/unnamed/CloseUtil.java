package unnamed;

public final class CloseUtil {
	/** Closes the resource after cause was thrown; a failure to close is added to cause, not thrown. */
	public static void closeFinally(AutoCloseable closeable, Throwable cause) {
		try {
			closeable.close();
		} catch (Throwable closeException) {
			cause.addSuppressed(closeException);
		}
	}
}
