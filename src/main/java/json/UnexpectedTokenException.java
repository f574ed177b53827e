package json;

/**
 * Thrown when the next token is valid JSON but not the kind the caller asked for; line and column
 * are the 1-based position where it was found.
 */
public class UnexpectedTokenException extends JsonReaderException
{
	public UnexpectedTokenException(final String message, final int line, final int column) {
		super(message, line, column);
	}
}
