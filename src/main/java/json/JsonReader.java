/*
 * Pulls JSON tokens one at a time from a Reader through a fixed 2048-char buffer. peek classifies
 * the next token by the scope state on top of stack, handing off to peekArray, peekObject or
 * consumeColon, which check separators and pass values to doPeek. The token code stays cached in
 * peeked until a next*, begin*, end* or skipValue call clears it with clearPeeked. The text of
 * strings, names and literals is held either as a slice of buffer or, once it crosses a refill or
 * holds escapes, in valueBuffer, and currentString reads whichever valueLength selects.
 * NameIterator and ValueIterator wrap one object or array for loop-style walking.
 */
package json;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;

public class JsonReader
{
	protected static final char[] structuralChars;
	protected static final char[] whitespaceChars;
	/**
	 * Indexed by the low 12 bits of a token code, so 12294 & 0xFFF = 6 names "string" and 983050 &
	 * 0xFFF = 10 names "EOF".
	 */
	protected static final String[] tokenNames;
	// Maps a character up to 'f' to its hex digit value, or '\uffff' if it is not a hex digit
	private static final char[] hexDigitValues;
	private final Reader reader;
	/**
	 * Index in buffer where the current text slice begins; it only has meaning while valueLength
	 * is 0 or more.
	 */
	private int valueStart;
	// -1 when the current value is held in valueBuffer instead of buffer
	private int valueLength;
	/**
	 * Index of the top scope in stack, not a count: slot 0 holds the top-level state and each open
	 * array or object adds one slot.
	 */
	private int stackSize;
	// Scope states: -1 closed, 0/1 top level, 2/4 array, 3/5/6 object
	private int[] stack;
	private final char[] buffer;
	/**
	 * Index of the next unread char; limit is one past the last valid char, so buffer[pos..limit)
	 * is unread input.
	 */
	private int pos;
	private int limit;
	/**
	 * lineNumber and columnNumber describe buffer[0], not pos. fillBuffer advances them over the
	 * chars it discards, and the error builders add the chars in buffer[0..pos).
	 */
	private int lineNumber;
	private int columnNumber;
	// Peeked token; the low 12 bits index tokenNames, 0x1000 marks strings and 0x2000 numbers
	private int peeked;
	private StringBuilder valueBuffer;
	/**
	 * Cleared by skipValue so scanned string text is not copied into valueBuffer.
	 */
	private boolean storeValues;
	
	static {
		whitespaceChars = new char[] { ' ', '\t', '\r', '\n' };
		structuralChars = new char[] { '[', '{', ']', '}', ':', ',' };
		tokenNames = new String[] { "Unknown", "begin-array", "begin-object", "end-array", "end-object", "name", "string", "number", "bool", "null", "EOF" };
		hexDigitValues = new char[103];
		for (char i = 0; i < 'a'; ++i) {
			JsonReader.hexDigitValues[i] = '\uffff';
		}
		for (char i = 'A'; i <= 'F'; ++i) {
			JsonReader.hexDigitValues[i] = (char)(i - 'A' + 10);
		}
		for (char i = 'a'; i <= 'f'; ++i) {
			JsonReader.hexDigitValues[i] = (char)(i - 'a' + 10);
		}
		for (char i = '0'; i <= '9'; ++i) {
			JsonReader.hexDigitValues[i] = (char)(i - '0');
		}
	}
	
	public JsonReader(final Reader in) {
		this.stack = new int[32];
		this.buffer = new char[2048];
		this.pos = 0;
		this.limit = 0;
		this.lineNumber = 1;
		this.columnNumber = 1;
		this.peeked = 0;
		this.valueBuffer = new StringBuilder(4096);
		this.storeValues = true;
		if (in == null) {
			throw new NullPointerException("in == null");
		}
		this.stackSize = 0;
		// State 0 in the bottom slot means no top-level value has been read yet; peek switches it
		// to 1 as it reads one.
		this.stack[this.stackSize] = 0;
		this.reader = in;
	}
	
	/**
	 * Entered from peek in state 6, right after a member name. Switching to 5 makes the peek after
	 * this member's value look for ',' or '}'. The value is peeked at once, so the colon is never
	 * returned as a token.
	 */
	protected int consumeColon() throws IOException {
		final int c = this.nextNonWhitespace();
		if (c != ':') {
			throw this.syntaxError("Expecting ':' after member name");
		}
		this.stack[this.stackSize] = 5;
		return this.doPeek();
	}
	
	/**
	 * Accepts any token with the 0x1000 bit. Strings (12294), numbers (12295) and both booleans
	 * (4104, 69640) all carry it, so a number or boolean comes back as its source text. A null
	 * token yields Java null.
	 */
	public String nextString() throws IOException {
		this.peek();
		String result;
		if (this.peeked == 9) {
			result = null;
		}
		else {
			if ((this.peeked & 0x1000) == 0x0) {
				throw this.expectationError(12294);
			}
			result = this.currentString();
		}
		this.clearPeeked();
		return result;
	}
	
	/**
	 * Reads the rest of a string whose opening quote was already consumed, leaving pos just past
	 * the terminator. valueLength 0 on entry means nothing is held yet. The result is either the
	 * slice at valueStart or, with valueLength -1, valueBuffer. With storeValues false, escapes
	 * and spills still set -1 but nothing is appended.
	 */
	protected void readStringUntil(final char terminator) throws IOException {
		final char[] buffer = this.buffer;
		this.valueLength = 0;
		while (true) {
			// this.pos stays at start while scanning, so a fillBuffer call below compacts the
			// unfinished segment to index 0 instead of discarding it.
			int pos = this.pos;
			int limit = this.limit;
			int start = pos;
			while (true) {
				if (pos < limit) {
					final char c = buffer[pos++];
					if (c == terminator) {
						this.pos = pos;
						// Nothing was spilled, so the string is a plain slice. With the quote at
						// 9, start is 10; a terminator at 13 gives pos 14 and valueLength 3,
						// covering chars 10 to 12. An empty string also ends here, with
						// valueLength 0.
						if (this.valueLength == 0) {
							this.valueLength = pos - start - 1;
							this.valueStart = start;
						}
						else if (this.storeValues) {
							this.valueBuffer.append(buffer, start, pos - start - 1);
						}
						return;
					}
					// The chars before the backslash move to valueBuffer, which is cleared on the
					// first spill, and the decoded char is appended. The break restarts the outer
					// loop, so start becomes the char after the escape.
					if (c == '\\') {
						this.pos = pos;
						if (this.storeValues) {
							if (this.valueLength == 0) {
								this.valueLength = -1;
								this.valueBuffer.setLength(0);
							}
							this.valueBuffer.append(buffer, start, pos - start - 1);
							final char cEscaped = this.readEscapedChar();
							this.valueBuffer.append(cEscaped);
							break;
						}
						this.valueLength = -1;
						this.readEscapedChar();
						break;
					}
					continue;
				}
				// The segment began mid-buffer. Subtracting start turns pos into the segment
				// length, and fillBuffer shifts the segment to index 0 and requires one more char,
				// so scanning resumes at the same relative pos.
				if (start != 0) {
					pos -= start;
					if (!this.fillBuffer(pos + 1)) {
						throw this.syntaxError("Unexpected EOF");
					}
					limit = this.limit;
					start = this.pos;
					continue;
				}
				// The segment already starts at index 0 and fills the buffer, so it cannot be
				// shifted. It is spilled into valueBuffer and the buffer is refilled from empty.
				if (this.valueLength != -1) {
					this.valueLength = -1;
					if (this.storeValues) {
						this.valueBuffer.setLength(0);
					}
				}
				if (this.storeValues) {
					this.valueBuffer.append(buffer, start, pos - start);
				}
				this.pos = pos;
				if (!this.fillBuffer(1)) {
					throw this.syntaxError("Unterminated string");
				}
				limit = this.limit;
				start = this.pos;
				pos = start;
			}
		}
	}
	
	/**
	 * Reads one value token after the caller has handled separators. Brackets push a fresh scope
	 * state (3 object, 2 array). Strings are read in full here, so their text is ready before any
	 * next* call.
	 */
	protected int doPeek() throws IOException {
		final int c = this.nextNonWhitespace();
		switch (c) {
			case '{': {
				this.push(3);
				return this.peeked = 2;
			}
			case '[': {
				this.push(2);
				return this.peeked = 1;
			}
			case '\"': {
				this.readStringUntil('\"');
				return this.peeked = 12294;
			}
			default:
				break;
		}
		if (c == -1) {
			return this.peeked = 983050;
		}
		// Un-reads the char so readUnquotedLiteral starts at the literal's first char. A stray
		// ',', ']' or '}' here yields an empty literal and a "Bad literal" error.
		--this.pos;
		return this.readUnquotedLiteral();
	}
	
	/**
	 * Called with pos just past the backslash. Any escape letter other than b, f, n, r, t and u,
	 * such as a quote, backslash or slash, is returned as is.
	 */
	protected char readEscapedChar() throws IOException {
		if (this.pos == this.limit && !this.fillBuffer(1)) {
			throw this.syntaxError("Unterminated escape sequence");
		}
		final char[] buffer = this.buffer;
		final int pos = this.pos;
		this.pos = pos + 1;
		final char escaped = buffer[pos];
		switch (escaped) {
			case 'b': {
				return '\b';
			}
			case 'f': {
				return '\f';
			}
			case 'n': {
				return '\n';
			}
			case 'r': {
				return '\r';
			}
			case 't': {
				return '\t';
			}
			case 'u': {
				// fillBuffer(4) makes buffer[pos..pos+4) available. For "00e9" the digits 0, 0, 14
				// and 9 build ((0*16+0)*16+14)*16+9 = 233. Four hex digits give at most 65535, so
				// the result fits in a char.
				if (this.pos + 4 > this.limit && !this.fillBuffer(4)) {
					throw this.syntaxError("Unterminated escape sequence");
				}
				char result = '\0';
				for (int i = this.pos, end = i + 4; i < end; ++i) {
					char c = this.buffer[i];
					// Chars above 'f' lie beyond hexDigitValues, so they get the invalid marker
					// before any lookup.
					if (c > 'f') {
						c = '\uffff';
					}
					else {
						c = JsonReader.hexDigitValues[c];
					}
					if (c == '\uffff') {
						throw this.syntaxError("Invalid escape sequence");
					}
					result *= '\u0010';
					result += c;
				}
				this.pos += 4;
				return result;
			}
			default:
				break;
		}
		return escaped;
	}
	
	/**
	 * A pending token is returned without reading, so repeated peeks never advance the input.
	 */
	public int peek() throws IOException {
		final int peeking = this.peeked;
		if (peeking != 0) {
			return peeking;
		}
		final int[] stack = this.stack;
		final int depth = this.stackSize;
		switch (stack[depth]) {
			// State 1 means one top-level value is finished. Anything but whitespace after it is
			// an error, and end of input yields EOF.
			case 1: {
				if (this.nextNonWhitespace() != -1) {
					throw this.syntaxError("Unexpected EOF");
				}
				this.peeked = 983050;
				return this.peeked;
			}
			// State 0: the first token must open an array or object. Input with no token at all
			// closes the reader and returns EOF.
			case 0: {
				stack[depth] = 1;
				final int peek = this.doPeek();
				if (peek != 1 && peek != 2) {
					if (peek != 983050) {
						throw this.syntaxError("Expecting stream to begin with [ or {");
					}
					this.close();
				}
				return peek;
			}
			case -1: {
				throw new IllegalStateException("Already called close()");
			}
			case 2: {
				return this.peekArray(true);
			}
			case 4: {
				return this.peekArray(false);
			}
			case 3: {
				return this.peekObject(true);
			}
			case 5: {
				return this.peekObject(false);
			}
			case 6: {
				return this.consumeColon();
			}
			default:
				throw new IllegalStateException("Unexpected stack state");
		}
	}
	
	/**
	 * Doubles the stack before the slot is written. With 32 slots, reaching stackSize 32 copies
	 * slots 0 to 31 into a 64-slot array.
	 */
	protected void push(final int newValue) {
		++this.stackSize;
		if (this.stackSize == this.stack.length) {
			final int[] stackNext = new int[this.stackSize * 2];
			System.arraycopy(this.stack, 0, stackNext, 0, this.stackSize);
			this.stack = stackNext;
		}
		this.stack[this.stackSize] = newValue;
	}
	
	/**
	 * Must be called inside an array. It skips each remaining element, then consumes the end-array
	 * token.
	 */
	public void skipRemainingArray() throws IOException {
		while (this.hasNext()) {
			this.skipValue();
		}
		this.endArray();
	}
	
	/**
	 * Inside an object, skips each remaining member (name and value), then consumes the end-object
	 * token.
	 */
	public void skipRemainingObject() throws IOException {
		while (this.hasNext()) {
			this.nextName();
			this.skipValue();
		}
		this.endObject();
	}
	
	/**
	 * Consumes one whole value: a scalar in one step, a container through its matching end by
	 * counting nested begins and ends. Strings are not copied into valueBuffer while skipping.
	 */
	public void skipValue() throws IOException {
		this.storeValues = false;
		int count = 0;
		do {
			final int next = this.peek();
			this.clearPeeked();
			if (next == 1 || next == 2) {
				++count;
			}
			else {
				// Names and scalars leave count unchanged, so skipping a scalar at count 0 stops
				// after that single token.
				if (next != 3 && next != 4) {
					continue;
				}
				--count;
			}
		} while (count != 0);
		this.storeValues = true;
	}
	
	public void beginArray() throws IOException {
		this.expect(1);
	}
	
	public void beginObject() throws IOException {
		this.expect(2);
	}
	
	/**
	 * After close, the cached EOF token answers peek and hasNext. The -1 state is only seen once
	 * peeked is cleared.
	 */
	public void close() throws IOException {
		this.stackSize = 0;
		this.stack[this.stackSize] = -1;
		this.peeked = 983050;
		this.reader.close();
	}
	
	protected void clearPeeked() {
		this.peeked = 0;
	}
	
	public void endArray() throws IOException {
		this.expect(3);
	}
	
	public void endObject() throws IOException {
		this.expect(4);
	}
	
	/**
	 * Ensures at least minimum unread chars from pos, returning true at once if they are already
	 * present. Otherwise it discards buffer[0..pos), shifts the unread rest to index 0 and reads
	 * until limit reaches minimum. False means the stream ended first, even if an earlier pass
	 * read some chars.
	 */
	protected boolean fillBuffer(final int minimum) throws IOException {
		final char[] buffer = this.buffer;
		int line = this.lineNumber;
		int col = this.columnNumber;
		final int count = this.pos;
		if (this.limit >= count + minimum) {
			return true;
		}
		// Folds the discarded chars into the stored position so it keeps describing the new
		// buffer[0].
		for (int i = 0; i < count; ++i) {
			if (buffer[i] == '\n') {
				++line;
				col = 1;
			}
			else {
				++col;
			}
		}
		this.lineNumber = line;
		this.columnNumber = col;
		if (this.limit != count) {
			System.arraycopy(buffer, count, buffer, 0, this.limit -= count);
		}
		else {
			this.limit = 0;
		}
		this.pos = 0;
		do {
			final int read = this.reader.read(buffer, this.limit, 2048 - this.limit);
			if (read == -1) {
				return false;
			}
			this.limit += read;
			// Skip a byte order mark at the very start of the stream
			if (line == 1 && col == 1 && this.limit > 0 && buffer[0] == '\ufeff') {
				++this.pos;
				// The mark stays in buffer[0] and is counted by the next column pass, so the
				// column is lowered by one in advance.
				--this.columnNumber;
			}
		} while (this.limit < minimum);
		return true;
	}
	
	protected void expect(final int expecting) throws IOException {
		this.peek();
		if (expecting != this.peeked) {
			throw this.expectationError(expecting);
		}
		this.clearPeeked();
	}
	
	/**
	 * Finds the location of pos by counting lines and columns over buffer[0..pos), starting from
	 * the stored position of buffer[0]. syntaxError does the same. The message names both tokens
	 * through tokenName.
	 */
	protected IOException expectationError(final int expected) {
		int line = this.lineNumber;
		int col = this.columnNumber;
		int i = 0;
		final char[] buffer = this.buffer;
		for (int count = this.pos; i < count; ++i) {
			if (buffer[i] == '\n') {
				++line;
				col = 1;
			}
			else {
				++col;
			}
		}
		return new UnexpectedTokenException("Expecting " + this.tokenName(expected) + " but got " + this.tokenName(this.peeked) + "(" + line + ":" + col + ")", line, col);
	}
	
	protected IOException syntaxError(final String message) {
		int line = this.lineNumber;
		int col = this.columnNumber;
		int i = 0;
		final char[] buffer = this.buffer;
		for (int count = this.pos; i < count; ++i) {
			if (buffer[i] == '\n') {
				++line;
				col = 1;
			}
			else {
				++col;
			}
		}
		return new JsonReaderException(message + "(" + line + ":" + col + ")", line, col);
	}
	
	/**
	 * valueLength 0 or more selects the buffer slice set by the last scan, and -1 selects
	 * valueBuffer. The slice stays valid only until a later scan or refill moves the buffer
	 * contents.
	 */
	protected String currentString() {
		if (this.valueLength >= 0) {
			return String.copyValueOf(this.buffer, this.valueStart, this.valueLength);
		}
		return this.valueBuffer.toString();
	}
	
	/**
	 * Classifies the text just scanned by readUnquotedLiteral. It returns 12295 for a number,
	 * 69640 for true, 4104 for false, 9 for null and 0 for anything else, which the caller turns
	 * into an error. Spilled text is first copied out of valueBuffer so both cases walk one char
	 * array.
	 */
	protected int peekLiteral() {
		char[] chars;
		int pos;
		int end;
		if (this.valueLength < 0) {
			chars = new char[end = this.valueBuffer.length()];
			pos = 0;
			this.valueBuffer.getChars(0, end, chars, 0);
		}
		else {
			if (this.valueLength == 0) {
				return 0;
			}
			chars = this.buffer;
			pos = this.valueStart;
			end = pos + this.valueLength;
		}
		int c = chars[pos++];
		// A leading '-' needs more chars after it, and "-0" followed by another digit is refused.
		if (c == 45) {
			if (end == pos) {
				return 0;
			}
			c = chars[pos++];
			if (c == 48 && end != pos && chars[pos] >= 48 && chars[pos] <= 57) {
				return 0;
			}
		}
		// pos and c walk the digits, fraction and exponent in turn; the text is a number only if
		// it ends exactly on a digit. For "12.5e-3": 1 and 2 stop at '.', the fraction loop stops
		// at 'e', '-' is the sign, and the final 3 is last, giving 12295. "1." gives 0.
		if (c >= 48 && c <= 57) {
			// pos always points past the last character read into c
			while (pos < end) {
				c = chars[pos++];
				if (c < 48 || c > 57) {
					break;
				}
			}
			if (pos == end && c >= 48 && c <= 57) {
				return 12295;
			}
			if (c == 46) {
				if (pos == end) {
					return 0;
				}
				while (pos < end) {
					c = chars[pos++];
					if (c < 48 || c > 57) {
						break;
					}
				}
			}
			if (c == 101 || c == 69) {
				if (pos == end) {
					return 0;
				}
				c = chars[pos++];
				if ((c == 45 || c == 43) && pos == end) {
					return 0;
				}
				do {
					if (pos >= end) {
						if (pos == end && c >= 48 && c <= 57) {
							return 12295;
						}
						return 0;
					}
					c = chars[pos++];
				} while (c >= 48 && c <= 57);
			}
			if (pos == end && c >= 48 && c <= 57) {
				return 12295;
			}
			return 0;
		}
		// Counts the chars after the first, so "true" and "null" give 3 and "false" gives 4.
		final int literalLength = end - pos;
		if (literalLength == 3) {
			if (c == 116 && chars[pos] == 'r' && chars[pos + 1] == 'u' && chars[pos + 2] == 'e') {
				return 69640;
			}
			if (c == 110 && chars[pos] == 'u' && chars[pos + 1] == 'l' && chars[pos + 2] == 'l') {
				return 9;
			}
		}
		else if (literalLength == 4 && c == 'f' && chars[pos] == 'a' && chars[pos + 1] == 'l' && chars[pos + 2] == 's' && chars[pos + 3] == 'e') {
			return 4104;
		}
		return 0;
	}
	
	protected String tokenName(final int token) {
		return JsonReader.tokenNames[token & 0xFFF];
	}
	
	public boolean hasNext() throws IOException {
		this.peek();
		// False at the end of the current array or object, or at top-level EOF. The end token
		// stays pending for endArray or endObject.
		return (this.stackSize != 0 || this.peeked != 983050) && this.peeked != 4 && this.peeked != 3;
	}
	
	public ArrayReader arrayValues() throws IOException {
		return new ArrayReader(this);
	}
	
	/**
	 * first is true in state 2, right after '['. That call moves the scope to state 4, so later
	 * calls require ',' or ']' before the next element. The scope is popped as soon as ']' is
	 * peeked, before endArray consumes it.
	 */
	protected int peekArray(final boolean first) throws IOException {
		int c = this.nextNonWhitespace();
		if (!first) {
			switch (c) {
				case 44: {
					c = this.nextNonWhitespace();
					break;
				}
				case 93: {
					--this.stackSize;
					return this.peeked = 3;
				}
				default:
					throw this.syntaxError("Expecting ']' or ',' after array value");
			}
		}
		else {
			this.stack[this.stackSize] = 4;
		}
		// A ']' right after ',' and a ',' where an element should start both count as empty
		// elements, so "[1,]" and "[,1]" fail.
		switch (c) {
			default: {
				--this.pos;
				return this.doPeek();
			}
			case -1: {
				throw this.syntaxError("Unexpected EOF");
			}
			case 44: {
				throw this.syntaxError("Empty value in array");
			}
			case 93: {
				if (!first) {
					throw this.syntaxError("Empty value in array");
				}
				--this.stackSize;
				return this.peeked = 3;
			}
		}
	}
	
	/**
	 * true is 69640 (0x11008) and false is 4104 (0x1008). Both match on the low 16 bits, and only
	 * true has a bit above them, so the upper mask gives the value.
	 */
	public boolean nextBoolean() throws IOException {
		this.peek();
		if ((0xFFFF & this.peeked) == 0x1008) {
			final boolean result = (this.peeked & 0xFFFFFFFFFFFF0000L) != 0x0L;
			this.clearPeeked();
			return result;
		}
		throw this.expectationError(4104);
	}
	
	/**
	 * Any token with 0x2000, quoted strings included, is parsed from its text. The NaN and
	 * infinity check applies only to the unquoted number token.
	 */
	public double nextDouble() throws IOException {
		this.peek();
		if ((this.peeked & 0x2000) != 0x0) {
			final double result = Double.parseDouble(this.currentString());
			if (this.peeked == 12295 && (Double.isNaN(result) || Double.isInfinite(result))) {
				throw this.syntaxError("Number cannot be NaN or infinite");
			}
			this.clearPeeked();
			return result;
		}
		throw this.expectationError(12295);
	}
	
	/**
	 * Text that Integer.parseInt rejects, such as "2.7" or "1e3", falls back to a double cast,
	 * giving 2 and 1000. A value outside int range is clamped by the cast to Integer.MIN_VALUE or
	 * MAX_VALUE.
	 */
	public int nextInt() throws IOException {
		this.peek();
		if ((this.peeked & 0x2000) != 0x0) {
			final String num = this.currentString();
			int result;
			try {
				result = Integer.parseInt(num);
			}
			catch (NumberFormatException e) {
				result = (int)Double.parseDouble(num);
			}
			this.clearPeeked();
			return result;
		}
		throw this.expectationError(12295);
	}
	
	/**
	 * Scans an unquoted token up to whitespace, ',', ']' or '}', using readStringUntil's
	 * compact-or-spill refill scheme but with no escapes. Text is appended whatever storeValues
	 * says, since peekLiteral needs it. End of input before a delimiter is an error.
	 */
	protected int readUnquotedLiteral() throws IOException {
		final char[] buffer = this.buffer;
		this.valueLength = 0;
		int pos = this.pos;
		int limit = this.limit;
		int start = pos;
		while (true) {
			if (pos < limit) {
				final char c = buffer[pos];
				if (c != '\t' && c != '\n' && c != '\r' && c != ' ' && c != ',' && c != ']' && c != '}') {
					++pos;
					continue;
				}
				// The delimiter is left unconsumed
				this.pos = pos;
				if (this.valueLength == 0) {
					this.valueLength = pos - start;
					this.valueStart = start;
				}
				else {
					this.valueBuffer.append(buffer, start, pos - start);
				}
				if ((this.peeked = this.peekLiteral()) != 0) {
					return this.peeked;
				}
				throw this.syntaxError("Bad literal - buf='" + String.valueOf(this.buffer) + "',pos=" + this.valueStart + ",len=" + this.valueLength);
			}
			if (start != 0) {
				pos -= start;
				if (!this.fillBuffer(pos + 1)) {
					throw this.syntaxError("Unexpected EOF");
				}
				limit = this.limit;
				start = this.pos;
				continue;
			}
			if (this.valueLength != -1) {
				this.valueLength = -1;
				this.valueBuffer.setLength(0);
			}
			this.valueBuffer.append(buffer, start, pos - start);
			this.pos = pos;
			if (!this.fillBuffer(1)) {
				throw this.syntaxError("Unexpected EOF");
			}
			limit = this.limit;
			start = this.pos;
			pos = start;
		}
	}
	
	/**
	 * Same double fallback as nextInt, clamped to the long range by the cast.
	 */
	public long nextLong() throws IOException {
		this.peek();
		if ((this.peeked & 0x2000) != 0x0) {
			final String num = this.currentString();
			long result;
			try {
				result = Long.parseLong(num);
			}
			catch (NumberFormatException e) {
				result = (long)Double.parseDouble(num);
			}
			this.clearPeeked();
			return result;
		}
		throw this.expectationError(12295);
	}
	
	/**
	 * Only a name token (5) qualifies; peekObject has already read its text.
	 */
	public String nextName() throws IOException {
		this.peek();
		if (this.peeked == 5) {
			final String result = this.currentString();
			this.clearPeeked();
			return result;
		}
		throw this.expectationError(5);
	}
	
	/**
	 * Returns the next char that is not a space, tab, CR or LF and leaves pos after it. It returns
	 * -1 at end of input and refills whenever the buffer runs out.
	 */
	protected int nextNonWhitespace() throws IOException {
		final char[] buffer = this.buffer;
		int p = this.pos;
		int l = this.limit;
		while (true) {
			if (p == l) {
				this.pos = p;
				if (!this.fillBuffer(1)) {
					return -1;
				}
				p = this.pos;
				l = this.limit;
			}
			final char c = buffer[p++];
			if (c != '\t' && c != '\n' && c != '\r' && c != ' ') {
				this.pos = p;
				return c;
			}
		}
	}
	
	public void nextNull() throws IOException {
		this.expect(9);
	}
	
	public NameIterator objectNames() throws IOException {
		return new NameIterator(this);
	}
	
	/**
	 * first is true in state 3, right after '{'. Unlike peekArray this leaves the state alone,
	 * since reading a name moves it to 6. A ',' followed by '}' is refused.
	 */
	protected int peekObject(final boolean first) throws IOException {
		int c = this.nextNonWhitespace();
		if (!first) {
			switch (c) {
				case 44: {
					c = this.nextNonWhitespace();
					break;
				}
				case 125: {
					--this.stackSize;
					return this.peeked = 4;
				}
				default:
					throw this.syntaxError("Expecting '}' or ',' after member");
			}
		}
		switch (c) {
			default: {
				throw this.syntaxError("Expecting '\"' to begin member name");
			}
			case 44: {
				throw this.syntaxError("Empty member in object");
			}
			case 125: {
				if (!first) {
					throw this.syntaxError("Empty member in object");
				}
				--this.stackSize;
				return this.peeked = 4;
			}
			case 34: {
				this.readStringUntil('\"');
				// In state 6 the next peek goes to consumeColon, which checks the ':' and peeks
				// the value.
				this.stack[this.stackSize] = 6;
				return this.peeked = 5;
			}
		}
	}
	
	/**
	 * Iterates the member names of one object; construction consumes begin-object. After next()
	 * the caller may read the member's value or leave it, and the next hasNext, next or close
	 * skips a value still pending. Errors in hasNext and next are swallowed and show as false or
	 * null.
	 */
	public static class NameIterator implements Iterable<String>, Closeable, Iterator<String>
	{
		JsonReader reader;
		
		public NameIterator(final JsonReader reader) throws IOException {
			this.reader = reader;
			reader.beginObject();
		}
		
		@Override
		public void close() throws IOException {
			if (this.reader == null) {
				return;
			}
			// A pending member value is skipped first, because skipRemainingObject expects a name
			// or the object's end.
			if (this.reader.hasNext() && this.reader.peek() != 5) {
				this.reader.skipValue();
			}
			this.reader.skipRemainingObject();
			this.reader = null;
		}
		
		@Override
		public boolean hasNext() {
			if (this.reader == null) {
				return false;
			}
			try {
				switch (this.reader.peek()) {
					case 4: {
						this.reader.endObject();
						this.reader = null;
						return false;
					}
					case 5: {
						return true;
					}
				}
				// The current token is a value the caller did not read, so it is skipped and the
				// token after it decides.
				this.reader.skipValue();
				switch (this.reader.peek()) {
					case 4: {
						this.reader.endObject();
						this.reader = null;
						break;
					}
					case 5:
						return true;
				}
			}
			catch (Exception ex) {}
			return false;
		}
		
		@Override
		public Iterator<String> iterator() {
			return this;
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		@Override
		public String next() {
			// Skips a value left unread so that a name is pending. Once the iterator has finished,
			// its null reader makes this fail and return null.
			try {
				if (this.reader.peek() != 5) {
					this.reader.skipValue();
				}
				return this.reader.nextName();
			}
			catch (Exception ex) {
				return null;
			}
		}
	}
	
	/**
	 * next() returns the shared reader without consuming anything. The caller reads one element
	 * from it, and until that happens hasNext keeps seeing the same pending element.
	 */
	public static class ArrayReader extends ValueIterator
	{
		public ArrayReader(final JsonReader jr) throws IOException {
			super(jr);
		}
		
		@Override
		public JsonReader next() {
			return super.reader;
		}
	}
	
	/**
	 * Walks one array: the constructor consumes begin-array, and hasNext consumes end-array and
	 * detaches once no elements remain, so a later close does nothing. Exceptions in hasNext are
	 * swallowed and read as false.
	 */
	public abstract static class ValueIterator implements Iterable, Closeable, Iterator
	{
		JsonReader reader;
		
		public ValueIterator(final JsonReader reader) throws IOException {
			this.reader = reader;
			reader.beginArray();
		}
		
		@Override
		public void close() throws IOException {
			if (this.reader == null) {
				return;
			}
			this.reader.skipRemainingArray();
			this.reader = null;
		}
		
		@Override
		public boolean hasNext() {
			if (this.reader == null) {
				return false;
			}
			boolean result = false;
			try {
				result = this.reader.hasNext();
				if (!result) {
					this.reader.endArray();
					this.reader = null;
				}
			}
			catch (Exception ex) {}
			return result;
		}
		
		@Override
		public Iterator iterator() {
			return this;
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
