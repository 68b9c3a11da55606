package ro.dalvetec.syntaxhighlight.tokens;

/**
 * The tokens of a line that holds embedded text. Each token also keeps the
 * sub-lexer's type and name, so {@link #getToken(int, LineToken)} returns
 * {@link TokenNode} objects for the tokens stored from a list.
 */
public class SecondaryLineTokens extends PrimaryLineTokens {

   /**
    * @see ro.dalvetec.syntaxhighlight.tokens.PrimaryLineTokens#keep(ro.dalvetec.syntaxhighlight.tokens.LineToken)
    */
   @Override
   protected LineToken keep(LineToken token) {
      if (token instanceof TokenNode) {
         TokenNode node = (TokenNode) token;
         return new TokenNode(node.offset, node.length, node.type, node.secondaryType, node.lexerName);
      }
      return super.keep(token);
   }
}
