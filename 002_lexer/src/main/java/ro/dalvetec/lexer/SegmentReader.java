/*
 * Reads characters from the window of a Swing Segment's array that starts at segment.offset and
 * spans segment.count characters, keeping a position relative to that window. Both read methods
 * return -1 once the window is used up. close drops the segment so that later reads throw, while
 * reset rewinds to the window start.
 */
package ro.dalvetec.lexer;

import java.io.IOException;
import java.io.Reader;

import javax.swing.text.Segment;

/**
 * A class for reading from a {@link Segment}.
 */
public class SegmentReader extends Reader {
   
   /**
    * Offset within the segment window, not the array; the array index is segment.offset plus this.
    */
   private int position;
   private Segment segment;
   
   /**
    * Create a new <code>SegmentReader</code>.
    * 
    * @param segment The segment the reader will work on.
    */
   public SegmentReader(Segment segment) {
      this.segment = segment;
   }

   /**
    * Read a single character.
    * 
    * @see java.io.Reader#read()
    */
   @Override
   public int read() throws IOException {
      if(segment == null) {
         throw new IOException("Cannot read over a closed stream.");
      }
      int readSize = 1;
      int actualSegmentOffset = segment.offset + position;
      if(position + readSize > segment.count) {
         readSize = segment.count - position;
      }
      int toReturn = -1;
      if(readSize > 0) {
         toReturn = segment.array[actualSegmentOffset];
         position += 1;
      }
      return toReturn;
   }
   
   /**
    * @see java.io.Reader#read(char[], int, int)
    */
   @Override
   public int read(char cbuf[], int off, int len) throws IOException {
      if(segment == null) {
         throw new IOException("Cannot read over a closed stream.");
      }
      int actualSegmentOffset = segment.offset + position;
      int readSize = len;
      if(position + len > segment.count) {
         // Trims the copy to what remains: with count 10, position 7 and len 4, only 3 characters
         // are copied.
         readSize = segment.count - position;
      }
      int toRetRead = -1;
      if(readSize > 0) {
         System.arraycopy(
            segment.array, actualSegmentOffset, 
            cbuf, off, readSize
         );
         position += readSize;
         toRetRead = readSize; 
      }
      return toRetRead;
   }

   /**
    * @see java.io.Reader#reset()
    */
   @Override
   public void reset() throws IOException {
      // Always rewinds to the window start; no mark is kept.
      position = 0;
   }
   
   /**
    * @see java.io.Reader#close()
    */
   @Override
   public void close() throws IOException {
      position = 0;
      // Nulling the segment makes any later read throw IOException.
      segment = null;
   }
}
