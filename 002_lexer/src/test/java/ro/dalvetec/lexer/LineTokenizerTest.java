/*
 * Tests of the tokenizer built by TokenizeExample, whose lexers are named tiny and calc. Each test
 * tokenizes lines with tokenizeAndStore and compares the stored primary and secondary tokens,
 * written as offset+length:type, with expected strings. In every expected string a line ends with
 * a zero-length token of type 127 at its end offset.
 */
package ro.dalvetec.lexer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.swing.text.Segment;

import org.junit.Test;

import ro.dalvetec.lexer.example.TinyLexer;
import ro.dalvetec.lexer.example.TokenizeExample;
import ro.dalvetec.syntaxhighlight.tokens.LineToken;
import ro.dalvetec.syntaxhighlight.tokens.LineTokens;
import ro.dalvetec.syntaxhighlight.tokens.TokenNode;

/**
 * Tests of {@link LineTokenizer}, driven as the example drives it.
 */
public class LineTokenizerTest {

   /**
    * @return A tokenizer holding the given lines, none tokenized yet.
    */
   private static LineTokenizer tokenizer(int lines) {
      LineTokenizer tokenizer = TokenizeExample.newTokenizer();
      tokenizer.initialize();
      tokenizer.insertLines(0, lines);
      return tokenizer;
   }

   /**
    * @return The tokens as "offset+length:type", with the sub-lexer's name
    * and type where a token has them.
    */
   private static String describe(LineTokens tokens) {
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < tokens.getTokenCount(); i++) {
         LineToken t = tokens.getToken(i, null);
         sb.append(i == 0 ? "" : " ").append(t.offset).append('+').append(t.length).append(':').append(t.type);
         // Only nodes naming a sub-lexer get the /name:type suffix, so main-lexer tokens print
         // without one.
         if (t instanceof TokenNode && ((TokenNode) t).lexerName != null) {
            sb.append('/').append(((TokenNode) t).lexerName).append(':').append(((TokenNode) t).secondaryType);
         }
      }
      return sb.toString();
   }

   @Test
   public void stateIsCarriedToTheNextLineAndChangesRequestIt() {
      LineTokenizer tokenizer = tokenizer(2);
      tokenizer.tokenizeAndStore("a b", 0);
      assertFalse(tokenizer.isNextLineRequested());
      tokenizer.tokenizeAndStore("a /* b", 0);
      assertTrue(tokenizer.isNextLineRequested());
      // The comment opened on line 0 colours the start of line 1.
      assertEquals("0+2:5 2+2:5 4+1:3 5+1:1 6+0:127", describe(tokenizer.tokenizeAndStore("c */ d", 1)));
   }

   @Test
   public void embeddedTextGoesToTheSubLexerAcrossLines() {
      LineTokenizer tokenizer = tokenizer(2);
      LineTokens primary = tokenizer.tokenizeAndStore("x \"=1+y", 0);
      // Primary tokens: x, a space, then the unclosed string "=1+y from offset 2 to the end of the
      // line.
      assertEquals("0+1:1 1+1:3 2+5:6 7+0:127", describe(primary));
      // The "= stays a string, while 1, + and y go to calc as number 1, operator 3 and name 2,
      // each keeping main type 6.
      assertEquals("0+1:1 1+1:3 2+2:6 4+1:6/calc:1 5+1:6/calc:3 6+1:6/calc:2 7+0:127",
            describe(tokenizer.getSavedSecondaryLineState(0)));
      // The rule is still active on line 1, up to the closing quote.
      tokenizer.tokenizeAndStore("2\" z", 1);
      // State byte 1 carries the string on, and the span stops before the closing quote, so only 2
      // goes to calc.
      assertEquals("0+1:6/calc:1 1+1:6 2+1:3 3+1:1 4+0:127", describe(tokenizer.getSavedSecondaryLineState(1)));

      LineTokenizer.setSingleRuleMode(true);
      try {
         tokenizer = tokenizer(1);
         // In single-rule mode the secondary tokens are the primary object itself, and calc drops
         // out of the lexer names.
         assertSame(tokenizer.tokenizeAndStore("x \"=1+y", 0), tokenizer.getSavedSecondaryLineState(0));
         assertArrayEquals(new String[] { "tiny" }, tokenizer.getLexerNames());
      } finally {
         // The mode is static, so it is reset in finally to keep it from leaking into other tests.
         LineTokenizer.setSingleRuleMode(false);
      }
   }

   @Test
   public void storedTokensAreReadBack() {
      LineTokenizer tokenizer = tokenizer(1);
      LineTokens stored = tokenizer.tokenizeAndStore("\"=1\"", 0);
      assertSame(stored, tokenizer.getSavedLineState(0));
      assertEquals("0+4:6 4+0:127", describe(tokenizer.getSavedLineState(0)));
      // The closed string splits into "= (0+2), the number 1 for calc (2+1) and the closing quote
      // (3+1).
      assertEquals("0+2:6 2+1:6/calc:1 3+1:6 4+0:127", describe(tokenizer.getSavedSecondaryLineState(0)));
      // Without embedded text the secondary tokens fall back to the primary ones.
      tokenizer.tokenizeAndStore("1", 0);
      assertSame(tokenizer.getSavedLineState(0), tokenizer.getSavedSecondaryLineState(0));
      assertEquals("0+1:2 1+0:127", describe(tokenizer.getSavedSecondaryLineState(0)));
   }

   @Test(expected = IllegalArgumentException.class)
   public void insertedAndRemovedLinesMoveTheStoredStates() {
      LineTokenizer tokenizer = tokenizer(3);
      tokenizer.tokenizeAndStore("a", 0);
      tokenizer.tokenizeAndStore("1", 1);
      tokenizer.tokenizeAndStore("b", 2);
      tokenizer.insertLines(1, 2);
      assertEquals(5, tokenizer.getLineCount());
      assertNull(tokenizer.getSavedLineState(1));
      assertEquals("0+1:2 1+0:127", describe(tokenizer.getSavedLineState(3)));
      tokenizer.removeLines(1, 2);
      assertEquals(3, tokenizer.getLineCount());
      assertEquals("0+1:2 1+0:127", describe(tokenizer.getSavedLineState(1)));
      // Removing the two lines brings the number back to 1 and the word b to 2.
      assertEquals("0+1:1 1+0:127", describe(tokenizer.getSavedLineState(2)));
      // Only three lines remain, so index 3 is past the end, and this call is where the expected
      // IllegalArgumentException is looked for.
      tokenizer.tokenizeAndStore("c", 3);
   }

   @Test
   public void lexerErrorMarksTheRestOfTheLine() {
      // TinyLexer refuses @ at offset 3, and the rest of the line, "@ c;", becomes one token of
      // type 10.
      assertEquals("0+2:1 2+1:3 3+4:10 7+0:127", describe(tokenizer(1).tokenizeAndStore("ab @ c;", 0)));
   }

   @Test
   public void lexerNamesListTheSubLexers() {
      assertArrayEquals(new String[] { "tiny", "calc" }, tokenizer(0).getLexerNames());
   }

   @Test
   public void segmentGivesTheSameTokensAsString() {
      String line = "f(12) \"=a*3\"";
      char[] padded = ("@@" + line + "@@").toCharArray();
      LineTokenizer tokenizer = tokenizer(2);
      tokenizer.tokenizeAndStore(line, 0);
      // TinyLexer would refuse the @@ padding, so equal tokens show that only the segment's range
      // is read, with offsets counted from its start.
      tokenizer.tokenizeAndStore(new Segment(padded, 2, line.length()), 1);
      assertEquals(describe(tokenizer.getSavedLineState(0)), describe(tokenizer.getSavedLineState(1)));
      assertEquals(describe(tokenizer.getSavedSecondaryLineState(0)), describe(tokenizer.getSavedSecondaryLineState(1)));
   }

   @Test
   public void stateStackAndNestingLevelAreCarriedToTheNextLine() {
      LineTokenizer tokenizer = tokenizer(2);
      tokenizer.tokenizeAndStore("{ /* /* x", 0);
      LexicalState end = tokenizer.getLineStartState(0);
      // The brace raised the nesting level to 1, and the two comment openings left the lexer in
      // IN_COMMENT.
      assertEquals(1, end.getNestingLevel());
      assertEquals(TinyLexer.IN_COMMENT, end.getYyState());
      // The inner comment closes back into the outer one, the outer one back to code.
      assertEquals("0+2:5 2+3:5 5+2:5 7+1:3 8+1:1 9+1:3 10+1:4 11+0:127",
            describe(tokenizer.tokenizeAndStore("*/ y */ z }", 1)));
      assertEquals(0, tokenizer.getLineStartState(1).getNestingLevel());
   }
}
