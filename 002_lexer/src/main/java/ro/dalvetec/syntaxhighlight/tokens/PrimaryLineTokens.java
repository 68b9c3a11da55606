package ro.dalvetec.syntaxhighlight.tokens;

/**
 * The tokens of a line as the main lexer made them: offset, length and type.
 */
public class PrimaryLineTokens implements LineTokens {

   /**
    * The stored tokens, never null.
    */
   private LineToken[] tokens = new LineToken[0];

   /**
    * @see ro.dalvetec.syntaxhighlight.tokens.LineTokens#getTokenCount()
    */
   public int getTokenCount() {
      return tokens.length;
   }

   /**
    * @see ro.dalvetec.syntaxhighlight.tokens.LineTokens#getToken(int, ro.dalvetec.syntaxhighlight.tokens.LineToken)
    */
   public LineToken getToken(int index, LineToken defaultAttributes) {
      return index >= 0 && index < tokens.length ? tokens[index] : defaultAttributes;
   }

   /**
    * @see ro.dalvetec.syntaxhighlight.tokens.LineTokens#setTokens(ro.dalvetec.syntaxhighlight.tokens.LineToken[])
    */
   public void setTokens(LineToken[] array) {
      tokens = array;
   }

   /**
    * @see ro.dalvetec.syntaxhighlight.tokens.LineTokens#setTokenList(int, ro.dalvetec.syntaxhighlight.tokens.TokenNode)
    */
   public void setTokenList(int count, TokenNode head) {
      LineToken[] array = new LineToken[count];
      TokenNode node = head;
      for (int i = 0; i < count; i++) {
         array[i] = keep(node);
         node = node.next;
      }
      tokens = array;
   }

   /**
    * Copy what this kind of line tokens keeps of a token.
    * 
    * @param token A node of the list, or a stored token.
    * @return The token to store.
    */
   protected LineToken keep(LineToken token) {
      return new LineToken(token.offset, token.length, token.type);
   }

   /**
    * @see ro.dalvetec.syntaxhighlight.tokens.LineTokens#clone()
    */
   @Override
   public LineTokens clone() {
      PrimaryLineTokens toret = null;
      try {
         toret = (PrimaryLineTokens) super.clone();
      } catch (CloneNotSupportedException e) {
         // Not possible, this class is Cloneable
      }
      toret.tokens = new LineToken[tokens.length];
      for (int i = 0; i < tokens.length; i++) {
         toret.tokens[i] = keep(tokens[i]);
      }
      return toret;
   }
}
