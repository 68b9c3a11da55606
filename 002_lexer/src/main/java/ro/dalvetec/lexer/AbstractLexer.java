package ro.dalvetec.lexer;

import java.io.IOException;
import java.io.Reader;

/**
 * Base class for the lexers. This class adds support for 'nesting'. This is
 * the ability to save the state of the lexer before processing some text (an
 * embedded language) and to restore it afterwards.<p>
 * 
 * The following methods must be defined by the subclasses.
 * <ul>
 * <li><code>int getMatchedLength()</code>
 * <li><code>void setLexicalState(int newState)</code>
 * <li><code>void setInput(Reader in)</code>
 * <li><code>int getLexicalState()</code>
 * <li><code>TokenInfo nextToken()</code>
 * </ul>
 * Use <code>makeTokenWithPending(byte type)</code> and 
 * <code>makeMatchedToken(byte type)</code> to create tokens.
 */
public abstract class AbstractLexer {

   /**
    * The inital state.
    */
   public static final int INITIAL_STATE = 0;

   /**
    * The number of characters "pending" that will be used to create a token.
    * In order to obtain a token one must call <code>makeTokenWithPending</code>.
    */
   protected int pending = 0;

   /**
    * The lexical state, created with the representation of this lexer.
    */
   private LexicalState state = createState();
   
   /**
    * The default initial lexical state.
    */
   private final static LexicalState defaultState = new PackedLexicalState();

   /**
    * The `token' instance returned by the lexer.
    */
   private final TokenInfoImpl token = new TokenInfoImpl();
   
   /**
    * Create a state representation compatible with this <code>AbstractLexer</code>
    * subclass.
    * @return the state
    */
   protected LexicalState createState() {
      // This runs from the field initializer of state, that is, inside the base constructor before
      // subclass fields are assigned, so overrides must not rely on subclass fields.
      return new PackedLexicalState();
   }
   
   /**
    * Get the initial lexical state.
    */
   protected LexicalState getInitialState() {
      // Every lexer gets the same static instance, and new line states store it directly, so it
      // must never be mutated.
      return defaultState;
   }

   /**
    * Save the current state and go to the specified state.  
    *
    * @param   newState        new lexical state
    */
   protected void pushState (int newState) {
      // With PackedLexicalState at most five states fit; a sixth push is logged and dropped.
      state.push(newState);
   }

   /**
    * Restore the last state in the stack.
    *
    * @return  the saved state
    */
   protected int popState() {
      // An empty stack returns 0, the initial state, and stays empty.
      return state.pop();
   }
   
   /**
    * Increment the saved nesting level.
    */
   protected void incrementNestingLevel() {
      state.setNestingLevel(state.getNestingLevel() + 1);
   }
   
   /**
    * Decrement the saved nesting level.
    */
   protected void decrementNestingLevel() {
      // The level never goes below zero, so extra decrements are ignored.
      int nst = state.getNestingLevel();
      if (nst > 0) {
         state.setNestingLevel(nst - 1);
      }
   }
   
   /**
    * Return the saved nesting level.
    */
   protected int getNestingLevel() {
      return state.getNestingLevel();
   }

   /**
    * Get the internal lexer state representation.
    * @return The internal lexer state, updated with the current lexical state.
    */
   public LexicalState getCurrentState() {
       // The subclass keeps the lexical state itself and copies it into the state object only
       // here. The live object is returned, not a copy.
       state.setYyState(getLexicalState());
       return state;
   }

   /**
    * Restore the state to the saved value.
    * 
    * @param newState The new state of the {@link AbstractLexer}.
    */
   public void setState(LexicalState newState) {
      // The given object is kept, not a copy. Later pushes and nesting changes write into it, so
      // callers pass a clone when the original must stay intact.
      state = newState;
      setLexicalState(newState.getYyState());
   }
   
   /**
    * Create a `new' token if possible using <code>makeTokenWithPending</code>.
    * @return a <code>TokenInfo</code> or <code>null</code>. 
    * @exception IOException if an IOException is thrown while scanning input
    * @exception LexerException if an exeption occurs while producing the token
    */
   protected abstract TokenInfo nextToken() 
      throws IOException, LexerException;

   /**
    * Return the innards of the lexer in a readable format.
    * 
    * @return A string representing the state of the lexer.
    */
   protected abstract String getStateDescription();

   /**
    * Fill the shared token with the given type and length.
    */
   private TokenInfo makeToken(byte type, int length) {
      // The same token object is refilled on every call, so its length and type must be read
      // before the next token is made.
      token.length = length;
      token.type = type;
      return token;
   }
   
   /**
    * Report the length of the current token. Report the length of the token
    * matched against the regular expressions.
    * 
    * @return The length of the last matched token.
    */
   protected abstract int getMatchedLength();
   
   /**
    * Set the input of the lexer.
    * 
    * @param in The input's <code>Reader</code>.
    */
   protected abstract void setInput(Reader in);
   
   /**
    * Get the current lexical state.
    * 
    * @return The internal lexical state.
    */
   protected abstract int getLexicalState();
   
   /**
    * Set the lexical state.
    * 
    * @param state The new lexical state.
    */
   protected abstract void setLexicalState(int state);

   /**
    * Make a token for the text matched by the lexer.
    * 
    * @param type The type of the {@link TokenInfo} that will be created.
    */
   protected TokenInfo makeMatchedToken(byte type) {
      return makeToken(type, getMatchedLength());
   }

   /**
    * Make a {@link TokenInfo} using the data from <code>pending</code> characters.
    * <code>pending</code> is set to zero after.
    * 
    * @param type The type of the resulting {@link TokenInfo}.
    * @return The new {@link TokenInfo}.
    */
   protected TokenInfo makeTokenWithPending(byte type) {
      // The count is read before clearing, so the next pending run starts from zero.
      int l = this.pending;
      this.pending = 0;
      return makeToken(type, l);
   }

   /**
    * Initialize the lexer to read a new text.
    *
    * @param in The input's reader.
    */
   public void reset(Reader in) {
      this.setInput(in);
      // Pending characters belong to the previous input and are discarded.
      this.pending = 0;
   }

   /**
    * Report the current name of this lexer.
    * 
    * @return The current name of this lexer.
    */
   public abstract String getName();

   /**
    * Implementation of the {@link TokenInfo} interface for use by the lexer.
    */
   private static class TokenInfoImpl implements TokenInfo {
      
      int length = 0;
      byte type = 0;
      
      /**
       * @see ro.dalvetec.lexer.TokenInfo#getLength()
       */
      public int getLength() {
         return length;
      }
      
      /**
       * @see ro.dalvetec.lexer.TokenInfo#getType()
       */
      public byte getType() {
         return type;
      }
   }
}
