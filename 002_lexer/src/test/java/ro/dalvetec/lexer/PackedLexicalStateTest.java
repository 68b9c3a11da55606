/*
 * Tests of PackedLexicalState's stack: its depth, what pops past the bottom give, a state above
 * 127, and equality of clones.
 */
package ro.dalvetec.lexer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The state stack that {@link AbstractLexer#pushState(int)} and
 * {@link AbstractLexer#popState()} rest on.
 */
public class PackedLexicalStateTest {

   @Test
   public void stackHoldsFiveStates() {
      PackedLexicalState state = new PackedLexicalState();
      state.setYyState(9);
      state.setNestingLevel(4);
      for (int i = 1; i <= 6; i++) {
         state.push(i);
      }
      // The sixth push is dropped.
      for (int i = 5; i >= 1; i--) {
         assertEquals(i, state.pop());
      }
      // Popping an empty stack gives 0 instead of failing.
      assertEquals(0, state.pop());
      assertEquals(0, state.pop());
      // Pushes and pops leave the yy state and nesting level set before them unchanged.
      assertEquals(9, state.getYyState());
      assertEquals(4, state.getNestingLevel());
   }

   @Test
   public void statesUpTo255PopAsSaved() {
      PackedLexicalState state = new PackedLexicalState();
      state.push(200);
      // 200 does not fit a signed byte, yet it comes back as pushed.
      assertEquals(200, state.pop());
   }

   @Test
   public void equalStatesFindEachOtherInASet() {
      PackedLexicalState state = new PackedLexicalState();
      state.push(7);
      Set<LexicalState> states = new HashSet<LexicalState>();
      states.add(state.clone());
      // The clone must be equal and hash alike, or contains would miss it.
      assertTrue(states.contains(state));
   }
}
