package ro.dalvetec.lexer;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.text.Segment;

import org.apache.commons.io.input.CharSequenceReader;
import org.apache.log4j.Logger;

import ro.dalvetec.lexer.rules.MatchSpan;
import ro.dalvetec.lexer.rules.RuleMatcher;
import ro.dalvetec.syntaxhighlight.tokens.LineToken;
import ro.dalvetec.syntaxhighlight.tokens.LineTokens;
import ro.dalvetec.syntaxhighlight.tokens.PrimaryLineTokens;
import ro.dalvetec.syntaxhighlight.tokens.SecondaryLineTokens;
import ro.dalvetec.syntaxhighlight.tokens.SyntaxTokenizer;
import ro.dalvetec.syntaxhighlight.tokens.TokenNode;

/**
 * This class takes a lexer contained by a syntax definition and
 * uses it to compute the "per-line" state and color information for syntax
 * highligting.
 * 
 * Having a syntax definition configuration we instantiate a LineTokenizer
 * to help with the syntax highlight.
 */
public class LineTokenizer implements SyntaxTokenizer {

   /**
    * This is read only in the constructor, so setSingleRuleMode affects only tokenizers created
    * afterwards.
    */
   private static boolean multiRuleSupport = true;
   
   /**
    * The main lexer.
    */
   private AbstractLexer lexer;

   /**
    * The array of secondary lexers - one for each embed rule.
    */
   private AbstractLexer[] subLexers;

   /**
    * The array of rules that describe an embed sequence.
    */
   private RuleMatcher[] ruleMatchers;

   private final static Logger log = Logger.getLogger(LineTokenizer.class.getName());
   /**
    * The debug level is sampled once per instance, so later level changes do not switch these logs
    * on or off.
    */
   private final boolean debugEnabled = log.isDebugEnabled();

   /**
    * Token kind: the token is added to both the primary and the secondary lists.
    */
   protected static final byte KIND_BOTH      = 0x00;

   /**
    * Token kind: the token is added only to the primary list.
    */
   private static final byte KIND_PRIMARY   = 0x01;

   /**
    * Token kind: the token is added only to the secondary list.
    */
   private static final byte KIND_SECONDARY = 0x02;
   
   /**
    * No kind or type.
    */
   protected static final byte KIND_NONE      = -1;

   /**
    * These hold the token lists of the line being tokenized. addToken builds the head, tail, count
    * and next offset, and resetLineTokens clears them.
    */
   private TokenNode primaryTokens;
   private int primaryCount = 0;
   private TokenNode primaryTail;
   private int primaryOffset;
   /**
    * The array is indexed by line and its entries are created lazily, so they may be null.
    * lineCount tracks the used lines, and the array may be longer.
    */
   private LineTokens[] lineStates;
   private int lastLine;

   /**
    * The number of lines we have state information on.
    */
   private int lineCount;
   /**
    * Marks whether or not we need the paint routine to repaint the next line.
    */
   private boolean nextLineRequested;
   
   /**
    * A list of tokens delimiting the portions of the line painted with the 
    * secondary syntax definition.
    */
   private TokenNode secondaryTokens;
   private int secondaryCount = 0;
   
   /**
    * Whether a token produced by a sub-lexer was added to the secondary list.
    */
   private boolean hasSecondaryTokens = false;
   
   /**
    * Holds a reference to the last token in the secondaryTokens linked list 
    */
   private TokenNode secondaryTail;
   private int secondaryOffset;
   /**
    * This exists only when sub-lexers are configured. A null entry means the line has no sub-lexer
    * tokens.
    */
   private LineTokens[] secondaryLineStates;

   /**
    * Configure the use of multi-rule support. 
    * 
    * @param singleRuleMode On single rule mode.
    */
   public static void setSingleRuleMode(boolean singleRuleMode) {
      multiRuleSupport = !singleRuleMode;
   }
   
   /**
    * Return the line state for the specified line, creating it if missing.
    *
    * @param line The line we need state information for.
    * @return The line state corresponding to the line having index <code>line</code>,
    * or null.
    */
   private LineStateImpl getLineState(int line) {
      LineStateImpl toret = null;
      LineStateImpl stored = null;
      // Line -1 (before the first line) and missing storage yield null, so the first line starts
      // from a fresh state. Any other index must be below lineStates.length.
      if ((line >= 0) && (lineStates != null)) {
         stored = (LineStateImpl)lineStates[line];
         if (stored == null) {
            // Missing entries are created on demand with the initial states.
            lineStates[line] = createLineState(false);
            stored = (LineStateImpl)lineStates[line];
         }
         if (stored != null) {
            toret = stored;
         }
      }
      if (debugEnabled) {
         log.debug("GFLS For " + line + " LI: " + (stored != null ? stored.hashCode() : "") + "  S: " + toret);
      }
      return toret;
   }
   
   /**
    * Create a {@link LineState} object for this {@link AbstractLexer} subclass.
    * @param secondary Whether or not this is a secondary {@link LineState}.
    * @return The {@link LineState} object.
    */
   private LineTokens createLineState(boolean secondary) {
      // ruleStates gets one byte per rule matcher and stays null when there are none. Both lexer
      // states start as the shared initial instance.
      return new LineStateImpl(
            ruleMatchers == null ? 0 : ruleMatchers.length,
            lexer.getInitialState(), 
            lexer.getInitialState(), secondary);
   }

   /**
    * Returns a copy of the primary lexer state stored for a line, or a new
    * state if there is none.
    * 
    * @param line The line index.
    * @return The lexer state.
    */
   public LexicalState getLineStartState(int line) {
      // Line -1 gets the fresh state; other lines get a clone of the stored one, so the lexer
      // cannot mutate it.
      LexicalState toret = lexer.createState();
      LineState ls = getLineState(line);
      if (ls != null) {
         toret = ls.getPrimaryState();
      }
      return toret;
   }

   /**
    * Set token state data for a particular line.
    *
    * <p>This is most commonly set after tokenizing a line.  In the case of a
    * multi-line comment, following tokenization of the line state represents
    * whether we are in the comment or not at this line and column.</p>
    *
    * @param line The index of the line to store the data.
    * @param state The state to set, now!
    */
   public void setLineState(int line, LexicalState state) {
      // Lines beyond the storage are ignored. The object is stored without copying; tokenizeLine
      // passes the lexer's live state, which the lexer gives up at its next setState.
      if (line < lineStates.length) {
         if (lineStates[line] == null) {
            lineStates[line] = createLineState(false);
         }
         if (debugEnabled) {
            log.debug("Saving primary state for line: " + line + " in " + lineStates[line].hashCode() + " - " + state);
         }
         ((LineStateImpl)(lineStates[line])).setPrimaryState(state);
      }
   }
   
   /**
    * Create a tokenizer with embed rules descriptions.
    * 
    * @param lexer The main lexer.
    * @param subLexers An array of sub-lexers configured to hold rules.
    * @param ruleMatchers An array of {@link RuleMatcher} objects containing 
    * the description of the embed sequences.
    */
   public LineTokenizer(
         AbstractLexer lexer,
         AbstractLexer[] subLexers,
         RuleMatcher[] ruleMatchers) {
      this.lexer = lexer;
      // subLexers and ruleMatchers are parallel: rule i activates subLexers[i], so both need the
      // same length. With multi-rule support off both stay null and only the main lexer runs.
      if (multiRuleSupport) {
         this.subLexers = subLexers;
         this.ruleMatchers = ruleMatchers;
      }
   }

   /**
    * Create a tokenizer without embed rules.
    *
    * @param lexer The lexer to use.
    */
   public LineTokenizer(AbstractLexer lexer) {
      this(lexer, null, null);
   }

   /**
    * Analyzes a character sequence, that must represent a line of text, and
    * computes the "per-line data".
    *
    * @param line
    *        Line text.
    * @param lineIndex
    *        The index (starting with zero) of this line in the document.
    */
   protected void tokenizeLine(CharSequence line, int lineIndex) {
      if (debugEnabled) {
         log.debug("==================================================");
         log.debug("Tokeninzing line " + lineIndex + ": '" + line + "'");
      }
      Reader in = toReader(line);
      // reset comes before setState so that the previous line's state is the one in effect,
      // whatever setInput does to the lexical state.
      lexer.reset(in);
      // Initialize the lexer with state from previous line.
      lexer.setState(getLineStartState(lineIndex - 1));
      if (debugEnabled) {
         log.debug("Intializing state " + getLineStartState(lineIndex - 1));
      }
      int cPosition = 0;
      TokenInfo t = null;
      // The active lexer that can be the main lexer or a 
      // secondary lexer.
      AbstractLexer activeLexer = null;
      // Set to the initial state the sub-lexers
      if (subLexers != null) {
         // Every rule matcher resumes from its saved byte. All active rules share the single saved
         // secondary state, and the last active one becomes activeLexer.
         for (int i = 0; i < subLexers.length; i++) {
            ruleMatchers[i].setState(
                  getRuleState(lineIndex - 1, i));
            // -2: the rule is not active.
            if (ruleMatchers[i].getMatchResult() != -2) {
               subLexers[i].setState(
                  getSecondaryState(lineIndex - 1));
               activeLexer = subLexers[i];
            } else {
               // Sub-lexers of inactive rules start from a fresh state.
               subLexers[i].setState(lexer.createState());
            }
         }
      }
      int maxOffset = line.length();
      try {
         // nextToken is called before the offset check, so one token past the line end may be
         // fetched and discarded. An empty line produces no tokens.
         while (((t = lexer.nextToken()) != null) && (cPosition < maxOffset)) {
            boolean tokenWasProcessed = false;
            // Call all the sub-lexers if they exist
            if (ruleMatchers != null) {
               // This is the main token's text. Token lengths must stay within the line, or
               // subSequence throws.
               String sequence = line.subSequence(cPosition, cPosition + t.getLength()).toString();
               String trimmed = sequence.trim();
               // Zero-length tokens skip rule matching, and addToken drops them anyway.
               if (sequence.length() > 0) {
                  // Every matcher sees every token, even after a match, so all rule states keep
                  // advancing. Only the first active rule produces tokens.
                  for (int s = 0; s < ruleMatchers.length; s++) {
                     ruleMatchers[s].match(t.getType(), sequence, trimmed);
                     int matchResult = ruleMatchers[s].getMatchResult();
                     if (matchResult != -2) {
                        if (!tokenWasProcessed) {
                           // Found the sub lexer to use for this token.
                           // Ignore any other rule if more than one found.
                           tokenWasProcessed = true;
                           activeLexer = subLexers[s];
                           MatchSpan[] matchSpans = ruleMatchers[s].getMatchSpans();
                           if (matchSpans != null) {
                              // Spans are offsets into sequence, taken in ascending order. Text
                              // outside them goes to the secondary list with the main token type,
                              // so the secondary offsets stay in step with the primary ones.
                              int spanOff = 0;
                              for (int i = 0; i < matchSpans.length; i++) {
                                 int offBegin = matchSpans[i].start;
                                 int offEnd = matchSpans[i].end;
                                 // Example: a 10-character token with spans [2,5) and [7,9) gives
                                 // gap 2, sub-lexer 3, gap 2, sub-lexer 2 and a final gap of 1,
                                 // totalling 10.
                                 int leftReminder = offBegin - spanOff;
                                 if (leftReminder > 0) {
                                    if (debugEnabled) {
                                       log.debug("Adding reminder '" + sequence.substring(0, offBegin) + "'");
                                    }
                                    addToken(
                                          leftReminder,
                                          t.getType(),
                                          KIND_NONE,
                                          null,
                                          KIND_SECONDARY);
                                 }
                                 spanOff = offEnd;
                                 String subSequence = sequence.substring(offBegin, offEnd);
                                 if (matchResult != -1) {
                                    // -1 keeps the current lexical state of
                                    // the sub-lexer.
                                    activeLexer.setLexicalState(matchResult);
                                 }
                                 // Add tokens from the sub-lexer.
                                 tokenizeWithSubLexer(activeLexer, subSequence, t.getType());
                              }

                              // Add the rest of the match
                              int leftReminder = sequence.length() - spanOff;
                              // This is the text after the last span. With an empty span array it
                              // covers the whole token.
                              if (leftReminder > 0) {
                                 if (debugEnabled) {
                                    log.debug("Adding last reminder " + sequence);
                                 }
                                 addToken(
                                       leftReminder,
                                       t.getType(),
                                       KIND_NONE,
                                       null,
                                       KIND_SECONDARY);
                              }
                           } else {
                              if (matchResult != -1) {
                                 // -1 keeps the current lexical state of
                                 // the sub-lexer.
                                 activeLexer.setLexicalState(matchResult);
                              }
                              // Add tokens from the sub-lexer.
                              tokenizeWithSubLexer(activeLexer, sequence, t.getType());
                           }
                        }
                     }
                  }
               } else {
                  if (log.isDebugEnabled()) {
                     log.error("On line " + lineIndex + " found zero length token. Line content: |" + line + "|");
                     log.error("Symbol " + t.getType()  + " found at offset: " + cPosition );
                  }
               }
               if (debugEnabled) {
                  log.debug("Adding token " + sequence);
               }
            }
            // A processed token goes to the primary list only, because its secondary pieces were
            // already added above; otherwise it goes to both lists.
            cPosition += t.getLength();
            addToken( t.getLength(), t.getType(), KIND_NONE, null,
                  (tokenWasProcessed? KIND_PRIMARY : KIND_BOTH));
            // No rule matched this token, so the sub-lexers are reset.
            if (!tokenWasProcessed && subLexers != null) {
               for (int i = 0; i < subLexers.length; i++) {
                  subLexers[i].setState(lexer.createState());
               }
            }
         }
      } catch (IOException io) {
         // Should never occur
         log.fatal("Should not get an IOException when marking tokens.");
      } catch (LexerException le) {
         // The rest of the line is marked with the lexer error type (10).
         addToken( maxOffset - cPosition, (byte) 10,
               KIND_NONE, null, KIND_BOTH);
         // After an exception no sub-lexer state is kept.
         activeLexer = null;
      } finally {
         // States are saved even after an exception, so the next line always finds a start state
         // for this one.
         setLineState(lineIndex, lexer.getCurrentState());
         if (debugEnabled) {
            log.debug("-----------------SAVING STATES ------------");
            log.debug("--- Secondary Active lexer => " + activeLexer);
         }
         if (ruleMatchers != null) {
            for (int i = 0; i < ruleMatchers.length; i++) {
               if (debugEnabled) {
                  log.debug("--- Rule State " + i + " => " + ruleMatchers[i].getState());
               }
               // Each rule's state byte is kept per line so that the rule resumes on the next
               // line.
               setRuleState(lineIndex, i, ruleMatchers[i].getState());
            }
         }
         // activeLexer is null when no rule was active or after a LexerException; the next line's
         // sub-lexers then start fresh.
         if (activeLexer != null) {
            setSecondaryState(lineIndex, activeLexer.getCurrentState());
         } else {
            setSecondaryState(lineIndex, lexer.createState());
         }
      }
   }

   /**
    * Wrap CharSequence into a Reader
    * @param chSeq The character sequence.
    * @return A reader over the sequence.
    */
   private Reader toReader(CharSequence chSeq) {
      Reader toRet = null;
      // String and Segment get direct readers; any other sequence falls back to
      // CharSequenceReader.
      if (chSeq instanceof String) {
         toRet = new StringReader((String) chSeq);
      } else if (chSeq instanceof Segment) {
         toRet = new SegmentReader((Segment) chSeq);
      } else {
         toRet = new CharSequenceReader(chSeq);
      }
      return toRet;
   }

   /**
    * Analyzes a character sequence with a given sub-lexer and add new tokens
    * to list with secondary tokens to be processed.
    *
    * @param subLexer
    *        The sub-lexer used to analyze the sequence.
    * @param sequence
    *        The input sequence to analyze.
    * @param lastParentType
    *        The type of the main lexer token containing the sequence.
    */
   private void tokenizeWithSubLexer(AbstractLexer subLexer, String sequence, byte lastParentType) throws IOException {
      if (debugEnabled) {
         log.debug("SLT on '" + sequence + "'");
      }
      StringReader in = new StringReader(sequence);
      TokenInfo t = null;
      int cPosition = 0;
      int maxOffset = sequence.length();
      // Get the actual state
      LexicalState actualState = subLexer.getCurrentState().clone();
      subLexer.reset(in);
      subLexer.setState(actualState);
      try {
         // This uses the same loop bound as tokenizeLine, so a token past the sequence end is
         // ignored.
         while (((t = subLexer.nextToken()) != null) && (cPosition < maxOffset)) {
            if (debugEnabled) {
               log.debug("Adding SL Token: '" + sequence.substring(cPosition, cPosition + t.getLength()) + "'");
            }
            // Sub-lexer tokens go only to the secondary list. They keep the parent type as their
            // type and carry the sub-lexer's own type and name.
            addToken(t.getLength(), lastParentType, t.getType(), subLexer.getName(), KIND_SECONDARY);
            cPosition += t.getLength();
         }
      } catch (LexerException le) {
         //lexer exception - flush what we have with the lexer error type (10)
         addToken(
               maxOffset - cPosition, lastParentType, (byte) 10,
               subLexer.getName(), KIND_SECONDARY);
      }
   }

   /**
    * Return stored {@link RuleMatcher} state for specified line and rule number.
    *
    * @param line Current document line.
    * @param rule Rule index.
    *
    * @return Return stored {@link RuleMatcher} state for specified line and rule number.
    */
   private byte getRuleState(int line, int rule) {
      // For line -1 every rule starts from state 0.
      byte toret = 0;
      LineState ls = getLineState(line);
      if (ls != null) {
         // This assumes ruleStates exists, which holds when rule matchers were configured at the
         // time the line state was created.
         toret = ls.getRuleStates()[rule];
      }
      return toret;
   }

   /**
    * Stores {@link RuleMatcher} state for specified line and rule number.
    *
    * @param line Current document line.
    * @param rule Rule index.
    * @param ruleState The rule state to be stored.
    */
   private void setRuleState(int line, int rule, byte ruleState) {
      if (line < lineStates.length) {
         if (lineStates[line] == null) {
            lineStates[line] = createLineState(false);
         }
         ((LineStateImpl)(lineStates[line])).getRuleStates()[rule] = ruleState;
      }
   }
   
   /**
    * Returns the name of the main lexer.
    * 
    * @return The name of the main lexer.
    */
   public String getName() {
      return lexer.getName();
   }

   /**
    * Get the secondary lexer state for the specified line.
    *
    * @param line Current document line.
    *
    * @return Return the stored secondary lexer state.
    */
   private LexicalState getSecondaryState(int line) {
      LexicalState state = null;
      LineState ls = getLineState(line);
      if (ls != null) {
         state = ls.getSecondaryState();
      } else {
         // This is reached for line -1, so the first line's sub-lexers start fresh.
         state = lexer.createState();
      }
      return state;
   }

   /**
    * Stores secondary lexer state for specified document line.
    *
    * @param line         Current document line.
    * @param state        Current secondary lexer state
    */
   private void setSecondaryState(int line, LexicalState state) {
      if (line < lineStates.length) {
         if (lineStates[line] == null) {
            lineStates[line] = createLineState(false);
         }
         ((LineStateImpl)(lineStates[line])).setSecondaryState(state);
      }
   }

   /**
    * Checks the internal storage arrays and resizes them if needed.
    *
    * @param line The number of line to check against.
    */
   private void ensureCapacity(int line) {
      if (lineStates == null) {
         // The array is sized to hold index line. The secondary array exists only when there are
         // sub-lexers.
         lineStates = new LineTokens[line + 1];
         if (subLexers != null && subLexers.length > 0) {
            secondaryLineStates = new LineTokens[line + 1];
         }
      } else {
         if (lineStates.length <= line) {
            // Extend with about 50% extra
            LineTokens[] temp = new LineTokens[(line + 1) * 3 / 2 + 1];
            System.arraycopy(lineStates, 0, temp, 0, lineStates.length);
            lineStates = temp;
            if (secondaryLineStates != null) {
               temp = new LineTokens[(line + 1) * 3 / 2 + 1];
               System.arraycopy(secondaryLineStates, 0, temp, 0, secondaryLineStates.length);
               secondaryLineStates = temp;
            }
         }
      }
   }

   /**
    * Returns the element of the line state array at the specified index.
    *
    * @param lineIndex It is assumed that this number is within the 0..line count range
    * @return This returns the line state element (associated with a line) at the specified index in the
    * line states array or null.
    */
   public synchronized final LineTokens getSavedLineState(int lineIndex) {
      // There is no bounds check, and the entry may be null for a line never tokenized or stored.
      return lineStates[lineIndex];
   }

   /**
    * Return the number of lines in this <code>LineTokenizer</code>.
    *
    * @return An int value representing the number of lines.
    */
   public int getLineCount() {
      return lineCount;
   }
   
   /**
    * Returns the element of the secondary line state array at the
    * specified index, or the primary line state if there is none.
    *
    * @param line lineIndex of the object to return.<br>&nbsp;<br>
    *             Assumed that this number is within the 0..line count range.
    * @return The secondary line state at the specified index, or the primary
    * line state when no secondary one is stored.
    */
   public final synchronized LineTokens getSavedSecondaryLineState(int line) {
      LineTokens res = null;
      // This falls back to the primary state when there is no secondary array, slot or entry.
      if (secondaryLineStates != null && secondaryLineStates.length > line) {
         res = secondaryLineStates[line];
      }
      if (res == null) {
         res = lineStates[line];
      }
      return res;
   }

   /**
    * Inserts text into the various internal storage elements.
    * This method takes an integer element, indicating the line in which
    * text should be inserted, and an integer, specifying the number of lines
    * to be added.
    *
    * @param line        Line being updated.
    * @param delta       Number of lines being added.
    */
   public void insertLines(int line, int delta) {
      if (delta <= 0) {
         return;
      }
      int newCount = lineCount + delta;
      // Capacity covers index newCount, so the shift below drops only slots past the last used
      // line.
      ensureCapacity(newCount);
      System.arraycopy(lineStates, line, lineStates, line + delta, lineStates.length - (line + delta));
      if (secondaryLineStates != null) {
         System.arraycopy(secondaryLineStates, line, secondaryLineStates, line + delta, 
               secondaryLineStates.length - (line + delta));
      }
      lineCount = newCount;
      for (int i = 0; i < delta; i++) {
         lineStates[line + i] = null;
         if (secondaryLineStates != null) {
            secondaryLineStates[line + i] = null;
         }
      }
   }

   /**
    * Returns whether or not the next line should be repainted.
    *
    * @return The nextLineRequested value.
    */
   public boolean isNextLineRequested() {
      return nextLineRequested;
   }
   
   /**
    * Tokenizes the specified line.
    *
    * @param line  Text being parsed.
    * @param lineIndex The index of the line.
    * @return The first of the primary tokens contained in the line.
    */
   public final synchronized TokenNode tokenize(CharSequence line, int lineIndex) {
      // lineCount grows only through insertLines, so lines must be inserted before they are
      // tokenized.
      if (lineIndex >= lineCount) {
         throw new IllegalArgumentException("Tokenizing invalid line: " + lineIndex);
      }
      // Reset the token counters and the token list.
      resetLineTokens();
      
      // We get the real line state (not a copy) cause 'tokenizeLine' will set 
      // the new line state to be this one. So as soon as possible we must 
      // create a copy because we need the initial tokens line for the next 
      // line tokenizeing.
      LineState realLineState = getLineState(lineIndex);
      LineState initialLineState = null;
      if (realLineState != null) {
         initialLineState = realLineState.copy();
      }

      tokenizeLine(line, lineIndex);

      // The new line state.
      LineState newLineState = getLineState(lineIndex);
      
      // Check if next line needs to update.
      if (lastLine != lineIndex || !nextLineRequested) {
         nextLineRequested = needsNextLine(newLineState, initialLineState);
      }
      lastLine = lineIndex;

      // Add an imaginary end of line token (type 127)
      addToken( 0, (byte) 127, KIND_NONE, null, KIND_BOTH);

      return primaryTokens;
   }
   
   /**
    * Head and tail are cleared together, so the next addToken starts new lists instead of reusing
    * nodes.
    */
   private void resetLineTokens() {
      primaryOffset = 0;
      secondaryOffset = 0;
      primaryTokens = null;
      primaryTail = null;
      secondaryTokens = null;
      secondaryTail = null;
      primaryCount = 0;
      secondaryCount = 0;
      hasSecondaryTokens = false;
   }

   /**
    * Tokenizes the specified line and stores its tokens in the line state.
    *
    * @param line  Text being parsed.
    * @param lineIndex The index of the line.
    * @return The line state holding the tokens of the line.
    */
   public final synchronized LineTokens tokenizeAndStore(CharSequence line, int lineIndex) {
      tokenize(line, lineIndex);
      if(lineStates[lineIndex] == null) {
         lineStates[lineIndex] = createLineState(false);
      }
      // The line state receives the list head and count. The reset below detaches them, because
      // the lists now belong to the line state.
      lineStates[lineIndex].setTokenList(primaryCount, primaryTokens);
      // Set secondary token state
      if (hasSecondaryTokens) {
         // secondaryLineStates exists here: only sub-lexer tokens set hasSecondaryTokens, and the
         // array is created whenever sub-lexers exist.
         if(secondaryLineStates[lineIndex] == null) {
            secondaryLineStates[lineIndex] = createLineState(true);
         }
         secondaryLineStates[lineIndex].setTokenList(secondaryCount, secondaryTokens);
      } else if (secondaryLineStates != null) {
         // A stale secondary entry is removed so that getSavedSecondaryLineState falls back to the
         // primary tokens.
         secondaryLineStates[lineIndex] = null;
      }
      
      resetLineTokens();
      
      return lineStates[lineIndex];
   }
   
   /**
    * Creates a stoken state for storing the tokens.
    */
   public void initialize() {
      // lineCount is left unchanged. The single entry holds only an end-of-line token.
      lineStates = new LineTokens[1];
      lineStates[0] = createLineState(false);
      // A single imaginary end of line token (type 127).
      lineStates[0].setTokens(
            new LineToken[] { 
                  new LineToken(0, 0, (byte) 127)
            }
      );
      secondaryLineStates = subLexers == null || subLexers.length == 0? null : new LineTokens[1];
   }

   /**
    * The method will take into account the sub-lexers.
    * @return The names of the main lexer and of the child lexers.
    */
   public String[] getLexerNames() {
      List<String> list = new ArrayList<String>();
      list.add(getName());
      if (subLexers != null && subLexers.length > 0) {
         for (AbstractLexer lex: subLexers) {
            list.add(lex.getName());
         }
      }
      return list.toArray(new String[0]);
   }
   
   /**
    * Return <code>true</code> if the next line must be repainted.
    *
    * @param newState A line state.
    * @param oldState A line state.
    * @return TRUE if next line must be repainted.
    */
   private boolean needsNextLine(LineState newState, LineState oldState) {
      boolean toret;
      if (newState != null) {
         // Only lexer and rule states are compared, not tokens, so a change in this line's tokens
         // alone does not request the next line.
         toret = !newState.equals(oldState);
      } else {
         toret = (oldState != null);
      }
      if (debugEnabled) {
         log.debug("Next line requested: " + toret);
      }
      return toret;
   }

   /**
    * Adds a token to tokens list.
    *
    * @param length             The length of the token.
    * @param type               The token type.
    * @param secondaryType      The secondary token type.
    * @param lexerReference     The name (reference) of the lexer who generated the token.
    * @param tokenKind          One of the <code>KIND_BOTH</code>, <code>KIND_PRIMARY</code>
    *                           or <code>KIND_SECONDARY</code> flags.
    */
   protected void addToken(int length, byte type, byte secondaryType, 
         String lexerReference, byte tokenKind) {
      // Empty tokens are dropped, except the end of line token (type 127).
      if (length == 0 && type != 127) {
         return;
      }
      // primaryTail and secondaryTail advance independently, and a token of kind both is appended
      // to each list.
      if (tokenKind != KIND_SECONDARY) {
         // Fill the primary tokens
         if (primaryTokens == null) {
            primaryTokens = new TokenNode(
                  primaryOffset, length, type);
            primaryTail = primaryTokens;
         } else {
            if ( primaryTail == null  ) {
               // Set the new token in the head of the linked list
               primaryTail = primaryTokens;
               primaryTail.offset = primaryOffset;
               primaryTail.length = length;
               primaryTail.type = type;
            } else {
               if (primaryTail.next == null) {
                  primaryTail.next = new TokenNode(
                        primaryOffset, length, type);
                  primaryTail = primaryTail.next;
               } else {
                  primaryTail = primaryTail.next;
                  primaryTail.offset = primaryOffset;
                  primaryTail.length = length;
                  primaryTail.type = type;
               }
            }
         }
         primaryCount++;
      }
      if (tokenKind != KIND_PRIMARY) {
         // Fill the secondary tokens
         if (secondaryTokens == null) {
            secondaryTokens = new TokenNode(
                  secondaryOffset, length, type, secondaryType, lexerReference);
            secondaryTail = secondaryTokens;
         } else {
            if ( secondaryTail == null  ) {
               secondaryTail = secondaryTokens;
               secondaryTail.offset = secondaryOffset;
               secondaryTail.length = length;
               secondaryTail.type = type;
               secondaryTail.secondaryType = secondaryType;
               secondaryTail.lexerName = lexerReference;
            } else {
               if (secondaryTail.next == null) {                 
                  secondaryTail.next = new TokenNode(
                        secondaryOffset, length, type, secondaryType, lexerReference);
                  secondaryTail = secondaryTail.next;            
               } else {
                  secondaryTail = secondaryTail.next;
                  secondaryTail.offset = secondaryOffset;
                  secondaryTail.length = length;
                  secondaryTail.type = type;
                  secondaryTail.secondaryType = secondaryType;
                  secondaryTail.lexerName = lexerReference;
               }
            }
         }
         secondaryCount++;
         // Only tokens named by a sub-lexer count. Gap pieces with a null name do not make the
         // line store secondary tokens.
         hasSecondaryTokens |= (lexerReference != null);
      }
      // Each list keeps its own running offset. A primary-only token of 10 characters and its
      // secondary pieces therefore both end at offset 10.
      if (tokenKind != KIND_SECONDARY) {
         primaryOffset += length;
      }
      if (tokenKind != KIND_PRIMARY) {
         secondaryOffset += length;
      }
   }
   
   public void removeLines(int line, int delta) {
      if (delta <= 0) {
         return;
      }
      int newCount = lineCount - delta;
      // Later lines shift down by delta, and the array keeps its length.
      System.arraycopy(lineStates, line + delta, lineStates, line, lineStates.length - (line + delta));
      if (secondaryLineStates != null) {
         System.arraycopy(secondaryLineStates, line + delta, secondaryLineStates, line, secondaryLineStates.length - (line + delta));
      }
      lineCount = newCount;
   }
   
   /**
    * Line state representation.
    */
   private static class LineStateImpl implements LineTokens, LineState {

      /** See {@link #setPrimaryState(LexicalState)} */
      private LexicalState primaryState = null;

      /** See {@link #setSecondaryState(LexicalState)} */
      private LexicalState secondaryState = null;

      /**
       * For each rule in the sub lexer this array holds rule matcher state 
       * created by last parsing.
       */
      private byte ruleStates[];

      /**
       * Stores a {@link LineTokens} implementation used
       * to maintain the list of {@link LineToken} elements.
       */
      private LineTokens tokenStates = null;

      /**
       * Create a line state.
       * @param numberOfRules The number of rules.
       * @param primary The primary lexer state.
       * @param secondary The secondary lexer state.
       * @param secondaryTS Whether the tokens are kept as secondary tokens.
       */
      public LineStateImpl(int numberOfRules, LexicalState primary, LexicalState secondary, boolean secondaryTS) {
         // Create the rule matchers for this line.
         if (numberOfRules > 0) {
            // This stays null without rules, and Arrays.equals treats two nulls as equal.
            ruleStates = new byte[numberOfRules];
         }
         primaryState = primary;
         secondaryState = secondary;
         tokenStates = secondaryTS?new SecondaryLineTokens() : new PrimaryLineTokens();
      }

      /**
       * @see java.lang.Object#equals(java.lang.Object)
       */
      @Override
      public boolean equals(Object obj) {
         // Only the states are compared, not the tokens; needsNextLine relies on this.
         LineStateImpl state = (LineStateImpl) obj;
         return statesEqual(primaryState, state.primaryState) &&
                statesEqual(secondaryState, state.secondaryState) &&
                Arrays.equals(ruleStates, state.ruleStates);
      }

      private boolean statesEqual(LexicalState source, LexicalState copy) {
         if (source == null && copy == null) {
            return true;
         }
         if (source == null || copy == null) {
            return false;
         }
         return source.equals(copy);
      }

      /**
       * @see java.lang.Object#toString()
       */
      @Override
      @SuppressWarnings("boxing")
      public String toString() {
         return "{ pState = " + primaryState +
                ", sState = " + secondaryState +
                ", rState = " + (ruleStates == null ? "null" : Arrays.asList(ruleStates)) + "}";
      }

      /**
       * Creates and returns a copy of this object.
       *
       * @return A clone of this instance.
       */
      @Override
      public LineStateImpl clone() {
         LineStateImpl toret = null;
         try {
            // LineState extends Cloneable, so super.clone succeeds. The members are then cloned
            // one by one so the copy shares no state object or rule array.
            toret = (LineStateImpl) super.clone();
         } catch (CloneNotSupportedException e) {
            // This should not be possible
         }
         // Deep clone the members
         if (primaryState != null) {
            toret.primaryState = primaryState.clone();
         }
         if (secondaryState != null) {
            toret.secondaryState = secondaryState.clone();
         }
         if (ruleStates != null) {
            toret.ruleStates = ruleStates.clone();
         }
         toret.tokenStates = tokenStates.clone();
         return toret;
      }
      
      /**
       * @return The rule state array.
       */
      public byte[] getRuleStates() {
         return ruleStates;
      }

      /**
       *
       * @return Returns the state value.
       */
      public LexicalState getPrimaryState() {
         // A clone is returned so callers cannot change the stored state; the setters store
         // objects without copying.
         return primaryState == null ? null : primaryState.clone();
      }

      /**
       *
       * @return Returns the secondary state value.
       */
      public LexicalState getSecondaryState() {
         return secondaryState == null ? null : secondaryState.clone();
      }
      
      /**
       * Sets the primary state.
       *
       * @param primaryState The state to set.
       */
      public void setPrimaryState(LexicalState primaryState) {
         this.primaryState = primaryState;
      }
      
      /**
       * Sets the secondary state.
       *
       * @param secondaryState The secondary state to set.
       */
      public void setSecondaryState(LexicalState secondaryState) {
         this.secondaryState = secondaryState;
      }
      
      /**
       * @see ro.dalvetec.syntaxhighlight.tokens.LineTokens#getTokenCount()
       */
      public int getTokenCount() {
         return tokenStates.getTokenCount();
      }
      
      /**
       * @see ro.dalvetec.syntaxhighlight.tokens.LineTokens#getToken(int, ro.dalvetec.syntaxhighlight.tokens.LineToken)
       */
      public LineToken getToken(int index, LineToken defaultAttributes) {
         return tokenStates.getToken(index, defaultAttributes);
      }
      
      /**
       * @see ro.dalvetec.syntaxhighlight.tokens.LineTokens#setTokens(ro.dalvetec.syntaxhighlight.tokens.LineToken[])
       */
      public void setTokens(LineToken[] array) {
         tokenStates.setTokens(array);
      }
      
      /**
       * @see ro.dalvetec.syntaxhighlight.tokens.LineTokens#setTokenList(int, ro.dalvetec.syntaxhighlight.tokens.TokenNode)
       */
      public void setTokenList(int count, TokenNode tokens) {
         tokenStates.setTokenList(count, tokens);
      }
      
      /**
       * Returns a deep copy of this line state.
       */
      public LineState copy() {
         return clone();
      }
   }
}
