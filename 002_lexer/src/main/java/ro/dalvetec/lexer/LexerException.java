package ro.dalvetec.lexer;

/**
 * Exceptions that might occur during lexer execution.
 */
public class LexerException extends Exception {
   
   /**
    * Create a new <code>LexerException</code> with the indicated message.
    * 
    * @param message An error message.
    */
   public LexerException(String message) {
      // LineTokenizer does not read the message and marks the remaining text with type 10.
      super(message);
   }
}
