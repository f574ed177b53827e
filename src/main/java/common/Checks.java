package common;

public final class Checks {
	private Checks() {
	}

	/**
	 * Throws NullPointerException for null, otherwise returns the value.
	 */
	public static <T> T notNull(T value) {
		if (value == null)
			throw new NullPointerException();
		return value;
	}
}
