package ro.dalvetec.lexer;

/**
 * A description of the internal syntax highlighting state.
 *
 */
public interface LineState extends Cloneable {

   /**
    * Returns the rule states associated with a certain line.
    * @return Byte array that stores the rule state.
    */
   byte[] getRuleStates();

   /**
    * Returns this line primary lexer state.
    * @return Return this line primary lexer state.
    */
   LexicalState getPrimaryState();

   /**
    * Returns this line secondary lexer state.
    * @return Return this line secondary lexer state.
    */
   LexicalState getSecondaryState();

   /**
    * Set the primary state of this line.
    * @param primaryState The state of the main lexer for this line.
    */
   void setPrimaryState(LexicalState primaryState);

   /**
    * Set the secondary state of this line.
    * @param secondaryState The state of the secondary lexer for this line.
    */
   void setSecondaryState(LexicalState secondaryState);

   /**
    * Creates a complete deep copy of this class.
    * @return The copy.
    */
   LineState copy();
}
