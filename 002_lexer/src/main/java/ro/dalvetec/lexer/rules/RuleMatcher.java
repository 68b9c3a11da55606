package ro.dalvetec.lexer.rules;

/**
 * Describes where a sub-lexer takes over from the main lexer. The
 * {@link ro.dalvetec.lexer.LineTokenizer} shows each token of the main lexer to
 * the matcher, and keeps the matcher's state byte from one line to the next.
 */
public interface RuleMatcher {

   /**
    * Restore the state of the rule, as kept for the previous line.
    * 
    * @param state The state byte.
    */
   void setState(byte state);

   /**
    * @return The state byte of the rule, to keep for the next line.
    */
   byte getState();

   /**
    * Show a token of the main lexer to the rule.
    * 
    * @param type The type of the token.
    * @param sequence The text of the token.
    * @param trimmed The text of the token without leading and trailing white space.
    */
   void match(byte type, String sequence, String trimmed);

   /**
    * Answer for the last token matched, or for the state restored by
    * {@link #setState(byte)} when no token was matched since.
    * 
    * @return -2 when the rule is not active; -1 when it is active and the
    * sub-lexer keeps its lexical state; otherwise the rule is active and this
    * is the lexical state the sub-lexer is set to.
    */
   int getMatchResult();

   /**
    * @return The parts of the last token matched that go to the sub-lexer, in
    * ascending order, or null when the whole token does.
    */
   MatchSpan[] getMatchSpans();
}
