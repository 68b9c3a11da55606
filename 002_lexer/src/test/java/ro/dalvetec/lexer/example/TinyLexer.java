package ro.dalvetec.lexer.example;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;

import ro.dalvetec.lexer.AbstractLexer;
import ro.dalvetec.lexer.LexerException;
import ro.dalvetec.lexer.TokenInfo;

/**
 * The caller's lexer of the example: a tiny language of words, numbers, white
 * space, punctuation, strings and nested <code>/* *&#47;</code> comments.
 * Strings and comments run across lines through the lexical state; each open
 * comment is saved on the state stack, and braces count the nesting level.
 * Any other character is refused with a {@link LexerException}.
 */
public class TinyLexer extends AbstractLexer {

   public static final byte WORD = 1;
   public static final byte NUMBER = 2;
   public static final byte SPACE = 3;
   public static final byte PUNCTUATION = 4;
   public static final byte COMMENT = 5;
   public static final byte STRING = 6;

   /**
    * The lexical states besides {@link AbstractLexer#INITIAL_STATE}.
    */
   public static final int IN_COMMENT = 1;
   public static final int IN_STRING = 2;

   private Reader input;

   /**
    * The text of the line, read at the first token.
    */
   protected String text;

   /**
    * The offset of the next character to read.
    */
   protected int position;

   private int matchedLength;

   protected int lexicalState = INITIAL_STATE;

   @Override
   protected TokenInfo nextToken() throws IOException, LexerException {
      if (text == null) {
         text = IOUtils.toString(input);
         position = 0;
      }
      if (position >= text.length()) {
         return null;
      }
      int start = position;
      byte type = scan(text.charAt(position));
      matchedLength = position - start;
      return makeMatchedToken(type);
   }

   /**
    * Read one token from <code>position</code> on.
    * 
    * @param c The character at <code>position</code>.
    * @return The type of the token.
    * @throws LexerException on a character the language does not know.
    */
   protected byte scan(char c) throws LexerException {
      if (lexicalState == IN_COMMENT) {
         if (text.startsWith("/*", position)) {
            pushState(IN_COMMENT);
            position += 2;
         } else if (text.startsWith("*/", position)) {
            lexicalState = popState();
            position += 2;
         } else {
            while (position < text.length() && !text.startsWith("/*", position) && !text.startsWith("*/", position)) {
               position++;
            }
         }
         return COMMENT;
      }
      if (lexicalState == IN_STRING || c == '"') {
         int close = text.indexOf('"', lexicalState == IN_STRING ? position : position + 1);
         lexicalState = close < 0 ? IN_STRING : INITIAL_STATE;
         position = close < 0 ? text.length() : close + 1;
         return STRING;
      }
      if (text.startsWith("/*", position)) {
         pushState(INITIAL_STATE);
         lexicalState = IN_COMMENT;
         position += 2;
         return COMMENT;
      }
      byte run = runType(c);
      if (run != PUNCTUATION) {
         return skip(run);
      }
      if (c == '{') {
         incrementNestingLevel();
      } else if (c == '}') {
         decrementNestingLevel();
      } else if ("()[];,.:=+-*/<>!".indexOf(c) < 0) {
         throw new LexerException("Unknown character '" + c + "' at " + position);
      }
      position++;
      return PUNCTUATION;
   }

   /**
    * @param c A character.
    * @return The type of the run that the character belongs to: white space,
    * digits, letters, or else punctuation.
    */
   protected static byte runType(char c) {
      return Character.isWhitespace(c) ? SPACE : Character.isDigit(c) ? NUMBER
            : Character.isLetter(c) ? WORD : PUNCTUATION;
   }

   /**
    * Read a run of white space, digits or letters.
    * 
    * @param type The type of the run, as the first character gave it.
    * @return The type.
    */
   protected byte skip(byte type) {
      do {
         position++;
      } while (position < text.length() && runType(text.charAt(position)) == type);
      return type;
   }

   @Override
   protected String getStateDescription() {
      return "state " + lexicalState + " at " + position;
   }

   @Override
   protected int getMatchedLength() {
      return matchedLength;
   }

   @Override
   protected void setInput(Reader in) {
      input = in;
      text = null;
   }

   @Override
   protected int getLexicalState() {
      return lexicalState;
   }

   @Override
   protected void setLexicalState(int state) {
      lexicalState = state;
   }

   @Override
   public String getName() {
      return "tiny";
   }

   /**
    * The sub-lexer of the example, for the expressions embedded in strings
    * that start with <code>"=</code>: numbers, names and operators.
    */
   public static class Calc extends TinyLexer {

      public static final byte NUMBER = 1;
      public static final byte NAME = 2;
      public static final byte OPERATOR = 3;
      public static final byte SPACE = 4;

      @Override
      protected byte scan(char c) {
         byte run = runType(c);
         if (run == PUNCTUATION) {
            position++;
            return OPERATOR;
         }
         skip(run);
         return run == TinyLexer.SPACE ? SPACE : run == TinyLexer.NUMBER ? NUMBER : NAME;
      }

      @Override
      public String getName() {
         return "calc";
      }
   }
}
