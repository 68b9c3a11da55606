package ro.dalvetec.lexer.example;

import ro.dalvetec.lexer.AbstractLexer;
import ro.dalvetec.lexer.rules.MatchSpan;
import ro.dalvetec.lexer.rules.RuleMatcher;

/**
 * The caller's rule of the example: the text of a string that starts with
 * <code>"=</code>, quotes left out, goes to the sub-lexer. The state byte is 1
 * while such a string runs on to the next line.
 */
public class EmbedRule implements RuleMatcher {

   private byte state;
   private int matchResult = -2;
   private MatchSpan[] matchSpans;

   public void setState(byte state) {
      this.state = state;
      matchResult = state == 1 ? -1 : -2;
      matchSpans = null;
   }

   public byte getState() {
      return state;
   }

   public void match(byte type, String sequence, String trimmed) {
      boolean opens = state == 0 && type == TinyLexer.STRING && sequence.startsWith("\"=");
      boolean goesOn = state == 1 && type == TinyLexer.STRING;
      if (opens || goesOn) {
         int start = opens ? 2 : 0;
         boolean closed = sequence.length() > start && sequence.endsWith("\"");
         matchSpans = new MatchSpan[] { new MatchSpan(start, closed ? sequence.length() - 1 : sequence.length()) };
         // An opening string starts the sub-lexer afresh; a continued one keeps its state.
         matchResult = opens ? AbstractLexer.INITIAL_STATE : -1;
         state = (byte) (closed ? 0 : 1);
      } else {
         state = 0;
         matchResult = -2;
         matchSpans = null;
      }
   }

   public int getMatchResult() {
      return matchResult;
   }

   public MatchSpan[] getMatchSpans() {
      return matchSpans;
   }
}
