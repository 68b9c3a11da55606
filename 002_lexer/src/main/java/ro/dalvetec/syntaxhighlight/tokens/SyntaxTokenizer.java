package ro.dalvetec.syntaxhighlight.tokens;

/**
 * Computes and keeps the tokens of the lines of a document.
 */
public interface SyntaxTokenizer {

   /**
    * Creates the storage for the line tokens.
    */
   void initialize();

   /**
    * Makes room for lines inserted in the document.
    * 
    * @param line The first line inserted.
    * @param delta The number of lines inserted.
    */
   void insertLines(int line, int delta);

   /**
    * Tokenizes a line and stores its tokens.
    * 
    * @param line The text of the line.
    * @param lineIndex The index of the line.
    * @return The tokens stored for the line.
    */
   LineTokens tokenizeAndStore(CharSequence line, int lineIndex);

   /**
    * @param lineIndex The index of a line.
    * @return The tokens stored for the line.
    */
   LineTokens getSavedLineState(int lineIndex);

   /**
    * @param line The index of a line.
    * @return The tokens with embedded text stored for the line, or the
    * primary ones when there are none.
    */
   LineTokens getSavedSecondaryLineState(int line);

   /**
    * @return Whether the next line must be tokenized again.
    */
   boolean isNextLineRequested();

   /**
    * @return The names of the main lexer and of the sub-lexers.
    */
   String[] getLexerNames();
}
