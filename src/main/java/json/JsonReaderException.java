/*
 * Carries the line and column where a syntax error was found, alongside its message.
 */
package json;

import java.io.IOException;

public class JsonReaderException extends IOException
{
	public final int line;
	public final int column;
	
	public JsonReaderException(final String message, final int line, final int column) {
		super(message);
		this.line = line;
		this.column = column;
	}
}
