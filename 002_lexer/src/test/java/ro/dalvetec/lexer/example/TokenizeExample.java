/*
 * Reads the text file named by the single argument and builds a tokenizer from a main lexer, one
 * sub-lexer and one embedding rule. It then tokenizes the lines in file order and stores each one
 * under its index. For each line it prints the tokens and whether the tokenizer asks for the next
 * line.
 */
package ro.dalvetec.lexer.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import ro.dalvetec.lexer.AbstractLexer;
import ro.dalvetec.lexer.LineTokenizer;
import ro.dalvetec.lexer.rules.RuleMatcher;
import ro.dalvetec.syntaxhighlight.tokens.LineToken;
import ro.dalvetec.syntaxhighlight.tokens.LineTokens;
import ro.dalvetec.syntaxhighlight.tokens.SyntaxTokenizer;
import ro.dalvetec.syntaxhighlight.tokens.TokenNode;

/**
 * The example: tokenizes each line of the text file named on the command line
 * and prints the tokens stored for it.
 */
public class TokenizeExample {

   /**
    * @return A tokenizer with the example's lexer, sub-lexer and rule.
    */
   public static LineTokenizer newTokenizer() {
      return new LineTokenizer(new TinyLexer(),
            new AbstractLexer[] { new TinyLexer.Calc() },
            new RuleMatcher[] { new EmbedRule() });
   }

   public static void main(String[] args) throws IOException {
      // Any argument count other than one ends the run with exit status 2 before the file is read.
      if (args.length != 1) {
         System.err.println("usage: TokenizeExample FILE");
         System.exit(2);
      }
      List<String> lines = Files.readAllLines(Paths.get(args[0]));
      SyntaxTokenizer tokenizer = newTokenizer();
      tokenizer.initialize();
      // Line slots 0 to size-1 are registered before the loop stores a result under each index.
      tokenizer.insertLines(0, lines.size());
      System.out.println("lexers: " + String.join(", ", tokenizer.getLexerNames()));
      for (int i = 0; i < lines.size(); i++) {
         String line = lines.get(i);
         LineTokens primary = tokenizer.tokenizeAndStore(line, i);
         System.out.println("line " + (i + 1) + ": next line requested: " + tokenizer.isNextLineRequested());
         print("primary", line, primary);
         LineTokens secondary = tokenizer.getSavedSecondaryLineState(i);
         // This is an identity check, so the secondary list prints only when it is a different
         // object from the saved primary state.
         if (secondary != tokenizer.getSavedLineState(i)) {
            print("secondary", line, secondary);
         }
      }
   }

   private static void print(String kind, String line, LineTokens tokens) {
      System.out.println("  " + kind + ":");
      for (int i = 0; i < tokens.getTokenCount(); i++) {
         LineToken t = tokens.getToken(i, null);
         // A token's offset and length index into its own line, so offset 4 and length 3 print
         // characters 4 to 6.
         String text = line.substring(t.offset, t.offset + t.length);
         // Only TokenNode tokens with a lexer name get the sub-lexer name and secondary type;
         // other tokens print none.
         String sub = t instanceof TokenNode && ((TokenNode) t).lexerName != null
               ? " " + ((TokenNode) t).lexerName + " type " + ((TokenNode) t).secondaryType : "";
         System.out.println("    " + t.offset + "+" + t.length + " type " + t.type + sub + " '" + text + "'");
      }
   }
}
