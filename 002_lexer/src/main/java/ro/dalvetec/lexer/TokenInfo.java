package ro.dalvetec.lexer;

/**
 * An interface for accessing the information of the current token matched by 
 * a lexer.
 *
 */
public interface TokenInfo {

   /**
    * Returns the length of the current token.
    */
   int getLength();
   
   /**
    * Returns the token id.
    */
   byte getType();
}
