package ro.dalvetec.lexer;

/**
 * A description of the internal syntaxhighlight state.
 *
 */
public interface LexicalState extends Cloneable {
   
   /**
    * The inital state.
    */
   public static final int INITIAL_STATE = 0;
   
   /**
    * Restore the last state in the stack.
    *
    * @return the saved state
    */
   int pop();

   /**
    * Save the current state and go to the specified state.  
    *
    * @param newState the lexical state
    */
   void push(int newState);
   
   /**
    * @return An integer representing the lexical state.
    */
   int getYyState();
   
   /**
    * @param yystate The integer representing the lexical state.
    */
   void setYyState(int yystate);

   /**
    * @return an integer representing the nesting level in terms of an opening
    * brace symbol.
    */
   int getNestingLevel();

   /**
    * Set the nesting level.
    * @param nl the nesting level.
    */
   void setNestingLevel(int nl);
   
   /**
    * @return a new instance, equals to this state, that can be safely used 
    * by the caller.
    */
   LexicalState clone();
}
