package ro.dalvetec.lexer;

import org.apache.log4j.Logger;

/**
 * A description of the internal lexer state. Objects of this class descibe
 * the entire context state of an {@link AbstractLexer}, including the 
 * internal lexical state.
 * 
 * This implementation offers a compact representation of the internal state
 * using only a single <code>long</code> to store three bytes representing the 
 * lexical state, the nesting level and the stack depth and up to 5 bytes 
 * representing the lexical state stack.
 */
public class PackedLexicalState implements Cloneable, LexicalState {
   private final static Logger log = Logger.getLogger(PackedLexicalState.class.getName());
   /**
    * Layout: bits 56-63 hold yystate, 48-55 the nesting level, 40-47 the stack depth (0-5), and
    * five one-byte stack slots run from bits 32-39 (first pushed) down to 0-7 (fifth). Each field
    * takes 0-255; other values may overwrite neighbouring fields.
    */
   private long bits = 0L;
   private static final long TOP_BYTE_MASK        = 0xFF00000000000000L;
   private static final long LOW_56_BITS_MASK     = 0x00FFFFFFFFFFFFFFL;
   private static final long NESTING_MASK         = 0x00FF000000000000L;
   private static final long NESTING_CLEAR_MASK   = 0xFF00FFFFFFFFFFFFL;
   private static final long STACK_DEPTH_MASK     = 0x0000FF0000000000L;
   private static final long STACK_DEPTH_CLEAR_MASK = 0xFFFF00FFFFFFFFFFL;
   private static final long[] STACK_MASKS =       new long[] {
                                                         0x000000FF00000000L,
                                                         0x00000000FF000000L,
                                                         0x0000000000FF0000L,
                                                         0x000000000000FF00L,
                                                         0x00000000000000FFL
                                                   };
   private static final long[] STACK_CLEAR_MASKS = new long[] {
                                                         0xFFFFFF00FFFFFFFFL,
                                                         0xFFFFFFFF00FFFFFFL,
                                                         0xFFFFFFFFFF00FFFFL,
                                                         0xFFFFFFFFFFFF00FFL,
                                                         0xFFFFFFFFFFFFFF00L
                                                   };
   
   /**
    * Restore the last state in the stack.
    * @see ro.dalvetec.lexer.LexicalState#pop()
    */
   @SuppressWarnings("boxing")
   public int pop() {
      byte stackDepth = (byte)((bits & STACK_DEPTH_MASK) >>> 40);
      int toret = INITIAL_STATE;
      if (stackDepth > 0) {
         // Slot depth-1 sits 8*(5-depth) bits up, so at depth 2 it reads bits 24-31. Only the
         // depth byte changes; the popped slot keeps its value.
         toret = (int)((bits & STACK_MASKS[stackDepth - 1]) >>> (8 * (5 - stackDepth)));
         byte pos = (byte)(stackDepth - 1);
         bits &= ~STACK_DEPTH_MASK;
         bits |= ((long)pos) << 40;
      }
      return toret;
   }
   
   /**
    * Save the given state on the stack.
    * @see ro.dalvetec.lexer.LexicalState#push(int)
    */
   @SuppressWarnings("boxing")
   public void push(int newState) {
      // Example: push(3) on an empty stack gives depth 1 and bits 0x0000010300000000.
      byte stackDepth = (byte)((bits & STACK_DEPTH_MASK) >>> 40);
      if (stackDepth < 5) {
         byte pos = (byte)(stackDepth + 1);
         bits &= STACK_CLEAR_MASKS[pos - 1];
         bits |= ((long)newState) << (8 * (5 - pos));
         bits &= ~STACK_DEPTH_MASK;
         bits |= ((long)pos) << 40;
      } else {
         // The state is not stored, so the next pop returns the fifth saved state instead.
         log.error("Lexical state stack overflow.");
      }
   }
   
   /**
    * @see ro.dalvetec.lexer.LexicalState#getYyState()
    */
   @SuppressWarnings("boxing")
   public int getYyState() {
      // The unsigned shift keeps the result in 0-255.
      return (int)((bits & TOP_BYTE_MASK) >>> 56);
   }
   
   /**
    * @see ro.dalvetec.lexer.LexicalState#setYyState(int)
    */
   @SuppressWarnings("boxing")
   public void setYyState(int yystate) {
      bits &= LOW_56_BITS_MASK;
      bits |= (((long)yystate) << 56);
   }
   
   /**
    * @see ro.dalvetec.lexer.LexicalState#getNestingLevel()
    */
   @SuppressWarnings("boxing")
   public int getNestingLevel() {
      return (int)((bits & NESTING_MASK) >>> 48);
   }
   
   /**
    * @see ro.dalvetec.lexer.LexicalState#setNestingLevel(int)
    */
   @SuppressWarnings("boxing")
   public void setNestingLevel(int nl) {
      bits &= NESTING_CLEAR_MASK;
      bits |= (((long)nl) << 48);
   }
   
   /**
    * Return a string representation of this object.
    * 
    * @return A string representation of this object.
    */
   @Override
   @SuppressWarnings("boxing")
   public String toString() {
      byte sl = (byte)((bits & STACK_DEPTH_MASK) >>> 40);
      byte nl = (byte)((bits & NESTING_MASK) >>> 48);
      return "{ yystate = " + getYyState() + 
             ", nestingLevel = " + nl +
             ", sl = " + sl +
             ", bits = " + Long.toBinaryString(bits) +
             "}";
   }
   
   /**
    * Implement the <code>equals</code> method.
    * 
    * @see java.lang.Object#equals(java.lang.Object)
    */
   @Override
   public boolean equals(Object o) {
      // Two states are equal only when every packed bit matches, stack slots included.
      if (o instanceof PackedLexicalState) {
         final PackedLexicalState state = ((PackedLexicalState) o);
         return bits == state.bits;
      } else {
         return false;
      }
   }
   
   /**
    * Implement the <code>hashCode</code> method, consistent with {@link #equals(Object)}.
    * 
    * @see java.lang.Object#hashCode()
    */
   @Override
   public int hashCode() {
      return Long.hashCode(bits);
   }
   
   /**
    * Return a deep copy of this instance. Creates a new instance having the 
    * same state as this one.
    * @return A new instance having the same state as this one.
    */
   @Override
   public LexicalState clone() {
      // Copying the long is a full copy, because the object has no other state.
      PackedLexicalState nst = new PackedLexicalState();
      nst.bits = bits;
      return nst;
   }
}
