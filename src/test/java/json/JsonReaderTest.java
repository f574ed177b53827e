/*
 * Tests JsonReader, a pull parser over a java.io.Reader. The tests cover reading each kind of
 * value, skipping members that iteration over objectNames leaves unread, exceptions whose messages
 * carry a line:column position even past buffer refills, and parsing when the Reader returns only
 * one character per read.
 */
package json;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Iterator;

import org.junit.Test;

public class JsonReaderTest {
    @Test
    public void readsValuesAndSkipsUnreadOnes() throws IOException {
        JsonReader r = new JsonReader(new StringReader(
                "{\"a\": [1, -2.5e1, \"x\\u00e9\\n\", true, null],\n \"skip\": {\"q\": [{}, 3]}, \"b\": {\"c\": \"d\"}}"));
        // Iterating the names steps through the object; a member whose value is never read, like
        // "skip", is passed over when the next name is asked for.
        Iterator<String> names = r.objectNames().iterator();
        assertEquals("a", names.next());
        r.beginArray();
        assertEquals(1, r.nextInt());
        assertEquals(-25.0, r.nextDouble(), 0);
        assertEquals("x\u00e9\n", r.nextString());
        assertTrue(r.nextBoolean());
        // The null literal is read through nextString as a Java null.
        assertNull(r.nextString());
        assertFalse(r.hasNext());
        r.endArray();
        assertEquals("skip", names.next());
        assertEquals("b", names.next());
        for (String n : r.objectNames()) {
            assertEquals("c", n);
            assertEquals("d", r.nextString());
        }
        assertFalse(names.hasNext());
        assertEquals(10, r.peek() & 0xFFF); // EOF
    }

    @Test
    public void errorsCarryLineAndColumnAcrossBufferRefills() throws IOException {
        // A 3000-character string value, so the position counting must stay right while the reader
        // refills its buffer.
        String longText = new String(new char[3000]).replace('\0', 'x');
        JsonReader r = new JsonReader(new StringReader("{\"a\": \"" + longText + "\",\n \"b\" 2}"));
        r.beginObject();
        assertEquals("a", r.nextName());
        assertEquals(longText, r.nextString());
        assertEquals("b", r.nextName());
        JsonReaderException e = assertThrows(JsonReaderException.class, r::nextInt);
        assertEquals("Expecting ':' after member name(2:7)", e.getMessage());
        assertEquals(2, e.line);
        assertEquals(7, e.column);

        UnexpectedTokenException u = assertThrows(UnexpectedTokenException.class,
                () -> new JsonReader(new StringReader("\n  [1]")).beginObject());
        assertEquals("Expecting begin-object but got begin-array(2:4)", u.getMessage());

        JsonReader open = new JsonReader(new StringReader("["));
        open.beginArray();
        // After "[" the input ends, so peek reports an unexpected EOF instead of an end of array.
        assertEquals("Unexpected EOF(1:2)", assertThrows(JsonReaderException.class, open::peek).getMessage());
        JsonReader comma = new JsonReader(new StringReader("[1,"));
        comma.beginArray();
        assertEquals(1, comma.nextInt());
        // A trailing comma followed by the end of input throws in hasNext instead of giving false.
        assertThrows(JsonReaderException.class, comma::hasNext);
    }

    @Test
    public void readsNegativeFractionsAndSkipsLiteralsCutAtReadEnds() throws IOException {
        // Each read returns at most one character, so every number and literal is cut across
        // reads; skipValue has to skip the whole array "a" through those cuts.
        Reader oneCharReads = new StringReader("{\"a\": [12, -0.5, true], \"b\": [-0.5, -0e1]}") {
            @Override
            public int read(char[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        JsonReader r = new JsonReader(oneCharReads);
        r.beginObject();
        assertEquals("a", r.nextName());
        r.skipValue();
        assertEquals("b", r.nextName());
        r.beginArray();
        assertEquals(-0.5, r.nextDouble(), 0);
        assertEquals(-0.0, r.nextDouble(), 0);
        r.endArray();
        r.endObject();
    }
}
