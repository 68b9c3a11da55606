package ro.dalvetec.syntaxhighlight.tokens;

/**
 * A node of the token lists built while a line is tokenized. The nodes are
 * reused from one line to the next until a list is handed to a
 * {@link LineTokens}.
 */
public class TokenNode extends LineToken {

   /**
    * The token type given by the sub-lexer, or -1 when there is none.
    */
   public byte secondaryType;

   /**
    * The name of the sub-lexer that produced the token, or null.
    */
   public String lexerName;

   /**
    * The next node of the list, or null.
    */
   public TokenNode next;

   /**
    * Create a node for a token of the main lexer.
    * 
    * @param offset The offset of the token in the line.
    * @param length The length of the token.
    * @param type The token type.
    */
   public TokenNode(int offset, int length, byte type) {
      this(offset, length, type, (byte) -1, null);
   }

   /**
    * Create a node for a token that may come from a sub-lexer.
    * 
    * @param offset The offset of the token in the line.
    * @param length The length of the token.
    * @param type The token type of the main lexer.
    * @param secondaryType The token type of the sub-lexer.
    * @param lexerName The name of the sub-lexer.
    */
   public TokenNode(int offset, int length, byte type, byte secondaryType, String lexerName) {
      super(offset, length, type);
      this.secondaryType = secondaryType;
      this.lexerName = lexerName;
   }
}
