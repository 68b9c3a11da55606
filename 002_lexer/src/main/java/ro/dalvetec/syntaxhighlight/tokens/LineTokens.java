package ro.dalvetec.syntaxhighlight.tokens;

/**
 * The tokens stored for one line.
 */
public interface LineTokens extends Cloneable {

   /**
    * @return The number of tokens stored.
    */
   int getTokenCount();

   /**
    * Return a stored token.
    * 
    * @param index The index of the token.
    * @param defaultAttributes The token returned when none is stored at index.
    * @return The token at index, or <code>defaultAttributes</code>.
    */
   LineToken getToken(int index, LineToken defaultAttributes);

   /**
    * Store the given tokens.
    * 
    * @param array The tokens of the line.
    */
   void setTokens(LineToken[] array);

   /**
    * Store the first <code>count</code> tokens of a list. The list is handed
    * over and must not be changed by the caller afterwards.
    * 
    * @param count The number of tokens to keep.
    * @param head The head of the list.
    */
   void setTokenList(int count, TokenNode head);

   /**
    * @return A deep copy of these tokens.
    */
   LineTokens clone();
}
