package ro.dalvetec.lexer.rules;

/**
 * A part of a token's text that is handed to a sub-lexer.
 */
public class MatchSpan {

   /**
    * The offset of the first character of the part.
    */
   public final int start;

   /**
    * The offset just past the last character of the part.
    */
   public final int end;

   /**
    * Create a span.
    * 
    * @param start The offset of the first character.
    * @param end The offset just past the last character.
    */
   public MatchSpan(int start, int end) {
      this.start = start;
      this.end = end;
   }
}
