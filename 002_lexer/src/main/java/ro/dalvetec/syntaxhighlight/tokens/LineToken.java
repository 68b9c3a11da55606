package ro.dalvetec.syntaxhighlight.tokens;

/**
 * One token stored for a line: where it starts, how long it is and its type.
 */
public class LineToken {

   /**
    * The offset of the token in the line.
    */
   public int offset;

   /**
    * The length of the token.
    */
   public int length;

   /**
    * The token type, as given by the main lexer.
    */
   public byte type;

   /**
    * Create a token.
    * 
    * @param offset The offset of the token in the line.
    * @param length The length of the token.
    * @param type The token type.
    */
   public LineToken(int offset, int length, byte type) {
      this.offset = offset;
      this.length = length;
      this.type = type;
   }
}
