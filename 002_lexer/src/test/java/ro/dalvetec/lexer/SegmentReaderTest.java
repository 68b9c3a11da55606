/*
 * Tests that SegmentReader reads only its segment's range of the array, resets to the segment
 * start, and refuses reads once closed.
 */
package ro.dalvetec.lexer;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import javax.swing.text.Segment;

import org.junit.Test;

/**
 * {@link SegmentReader}, which reads the lines given as {@link Segment}.
 */
public class SegmentReaderTest {

   @Test
   public void readsOnlyWithinTheSegment() throws IOException {
      SegmentReader reader = new SegmentReader(new Segment("abcdefgh".toCharArray(), 2, 4));
      assertEquals('c', reader.read());
      char[] buf = new char[10];
      // The segment holds cdef, so after c only three characters remain, though five are asked
      // for.
      assertEquals(3, reader.read(buf, 1, 5));
      assertEquals("def", new String(buf, 1, 3));
      assertEquals(-1, reader.read());
      assertEquals(-1, reader.read(buf, 0, 5));
      // reset returns to the segment's start, not to the array's.
      reader.reset();
      assertEquals('c', reader.read());
   }

   @Test(expected = IOException.class)
   public void refusesToReadAfterClose() throws IOException {
      SegmentReader reader = new SegmentReader(new Segment("abc".toCharArray(), 0, 3));
      reader.close();
      reader.read();
   }
}
