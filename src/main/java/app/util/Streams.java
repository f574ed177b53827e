package app.util;

import java.io.Closeable;
import java.io.IOException;

public abstract class Streams {
	/**
	 * Closes the stream if there is one and ignores an error in closing.
	 */
	public static void closeQuietly(Closeable stream) {
		if (stream == null)
			return;
		try {
			stream.close();
		}
		catch (IOException e) {
			// nothing left to do with a stream that will not close
		}
	}
}
