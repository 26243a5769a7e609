/**
 * Manages move tokens for one position across three lists: active (added by addToken), pending
 * (added by addPending with a captured piece) and used (tokens already handed out by nextToken).
 * Nodes are recycled through one static free list shared by all instances. filterTokens merges
 * pending into active and drops every token that leaves a king in check when played on the board.
 * After begin picks a step sequence and up to three rule moves, repeated nextToken calls return
 * rule matches first, then filter-matching pending tokens, then the rest. clearAll hands all three
 * lists back to the free list.
 */
public class TokenPool
{
   /**
    * Shared by every TokenPool instance; the static block fills it with 500 nodes, and obtainToken
    * allocates a new node once it runs dry.
    */
   private static TokenList freeList = new TokenList();
   private TokenList activeList = new TokenList();
   private TokenList pendingList = new TokenList();
   private TokenList usedList = new TokenList();
   /**
    * Reset at the start of filterTokens and removeMatching, so it holds the result of whichever of
    * them ran last.
    */
   private int matchCount = 0;
   /**
    * Counts addPending calls; clearAll does not reset it.
    */
   private int addedCount = 0;
   public static final int TOKEN_TYPE_0 = 0;
   public static final int TOKEN_TYPE_1 = 1;
   public static final int TOKEN_TYPE_2 = 2;
   public static final int TOKEN_TYPE_3 = 3;
   public static final int TOKEN_TYPE_4 = 4;
   public static final int TOKEN_TYPE_5 = 5;
   public static final int TOKEN_TYPE_6 = 6;
   public static final int TOKEN_TYPE_7 = 7;
   public static final int TOKEN_TYPE_8 = 8;
   public static final int TOKEN_TYPE_9 = 9;
   public static final int TOKEN_TYPE_10 = 10;
   public static final int TOKEN_TYPE_11 = 11;
   public static final int TOKEN_TYPE_12 = 12;
   public static final int TOKEN_TYPE_13 = 13;
   public static final int TOKEN_TYPE_14 = 14;
   public static final int TOKEN_TYPE_15 = 15;
   public static final int TOKEN_TYPE_16 = 16;
   public static final int RULES_FIRST = 0;
   public static final int CAPTURES_ONLY = 1;
   public static final int CAPTURES_FIRST = 2;
   public static final int MODE_3 = 3;
   /**
    * Step codes read by nextToken, each sequence ending with 0 to stop its loop. In sequenceA,
    * steps 1, 5 and 4 look up the rule moves, 2 yields pending tokens that reach the filter's
    * square, and 7 drains everything left; codes 3, 11, 12 and 14 only advance.
    */
   private static final int[] sequenceA = {1,3,5,4,2,11,12,7,0};
   private static final int[] sequenceB = {8,2,10,9,11,6,0};
   private static final int[] sequenceC = {8,2,10,9,11,6,12,7,0};
   private static final int[] sequenceD = {8,2,10,9,11,6,14,0};
   /**
    * Position in activeSequence; begin sets it to 0, and nextToken advances it once a step has
    * nothing more to give.
    */
   private int stepIndex;

   public boolean enabled = false;
   private int[] activeSequence;
   private MoveNode cursor = null;
   private Move primaryRule;
   private Move secondaryRule;
   private Move tertiaryRule;
   /**
    * Only its to square is read, by step 2, to pick pending tokens that end on the same square.
    */
   public Move filter = null;

   static
   {
      for(int i=0;i<500;i++)
         returnToPool(new MoveNode());
   }

   private static void returnToPool(MoveNode node)
   {
      freeList.append(node);
   }

   private static MoveNode obtainToken()
   {
      MoveNode token = freeList.pollHead();
      if(token==null)
         token = new MoveNode();
      return token;
   }

   /**
    * appendList empties each source list, so all three lists end up empty; the result is true in
    * every case.
    */
   public boolean clearAll()
   {
      freeList.appendList(activeList);
      freeList.appendList(pendingList);
      freeList.appendList(usedList);
      return true;
   }

   /**
    * Follows n links from the active head; returns null when n is at least the list length, and
    * the head when n is zero or negative.
    */
   public Move tokenAt(int n)
   {
      MoveNode node = activeList.getHead();
      while(node!=null && n>0)
      {
         node = node.getNext();
         n--;
      }

      return node;
   }

   public int filterTokens(Board board)
   {
      matchCount = 0;
      // Merging first means tokens with a captured piece are tested as well, and the pending list
      // is empty afterwards.
      activeList.appendList(pendingList);
      MoveNode next;
      MoveNode node = activeList.getHead();
      next = null;
      while(node!=null)
      {
         // Saved before the node can be unlinked, because returnToPool appends the node to the
         // free list and clears its next link.
         next = node.getNext();
         board.makeMove(node);
         // The move is played, the side opposite board.sideToMove is tested for check, and the
         // move is undone before the list is changed.
         boolean result = board.isKingInCheck(board.sideToMove^1);
         board.undoMove();
         if(result)
         {
            activeList.unlink(node);
            returnToPool(node);
         } else
         {
            matchCount++;
         }
         node = next;
      }
      return matchCount;
   }

   /**
    * Walks the active list on each call, so it costs time linear in its length and does not count
    * pending or used tokens.
    */
   public int size()
   {
      int n = 0;
      MoveNode node = activeList.getHead();
      while(node!=null)
      {
         node = node.getNext();
         n++;
      }
      return n;
   }

   public int getAddedCount()
   {
      return addedCount;
   }

   public MoveNode peekFirst()
   {
      return activeList.getHead();
   }

   public void pushFront(MoveNode token)
   {
      activeList.prepend(token);
   }

   public void appendToken(MoveNode token)
   {
      activeList.append(token);
   }

   /**
    * The token must currently be in the active list.
    */
   public void removeToken(MoveNode token)
   {
      activeList.unlink(token);
   }

   // Moves every matching token to the front of the active list.
   public int removeMatching(int from,int to,int flags)
   {
      // A -1 for from or to matches any square, and flags is not compared. Matches found in order
      // A then B end up as B, A at the front, because each one is put ahead of the one found
      // before it.
      matchCount = 0;
      MoveNode next;
      MoveNode node = activeList.getHead();
      next = null;
      while(node!=null)
      {
         next = node.getNext();
         if((node.from==from||from==-1) && (node.to==to||to==-1))
         {
            activeList.unlink(node);
            activeList.prepend(node);
            matchCount++;
         }
         node = next;
      }
      return matchCount;
   }

   public void addToken(int from,int to,int flags)
   {
      MoveNode node = obtainToken();
      // The values are narrowed to byte; a capturedPiece of 0 makes findMatch search the active
      // list for this token.
      node.from = (byte)from;
      node.to = (byte)to;
      node.flags = (byte)flags;
      node.capturedPiece = 0;
      node.depth = 0;
      activeList.append(node);
   }

   public void addPending(int from,int to,int flags,byte capturedPiece)
   {
      MoveNode token = obtainToken();
      token.from = (byte)from;
      token.to = (byte)to;
      token.flags = (byte)flags;
      token.capturedPiece = capturedPiece;
      token.depth = 0;
      // Only pending additions are counted; addToken leaves addedCount unchanged.
      addedCount++;
      pendingList.append(token);
   }

   public void begin(int mode,Move primary,Move secondary,Move tertiary)
   {
      primaryRule = primary;
      secondaryRule = secondary;
      tertiaryRule = tertiary;
      // An unknown mode keeps the sequence from the previous call, so begin must have run with a
      // known mode before nextToken is called.
      switch(mode)
      {
         case RULES_FIRST:
            activeSequence = sequenceA;
            break;

         case CAPTURES_ONLY:
            activeSequence = sequenceB;
            break;

         case CAPTURES_FIRST:
            activeSequence = sequenceC;
            break;

         case MODE_3:
            activeSequence = sequenceD;
            break;

         default: break;
      }
      stepIndex = 0;
      cursor = activeList.getHead();
      return;
   }

   int currentStep()
   {
      // Returns 0 once the sequence has been used up.
      return activeSequence[stepIndex];
   }

   MoveNode findMatch(Move move)
   {
      // A nonzero capturedPiece searches only pendingList, zero only activeList. A hit is
      // unlinked and nextToken moves it to usedList, so later steps cannot return it again.
      if(move.capturedPiece!=0)
      {
         MoveNode node = pendingList.getHead();
         while(node!=null)
         {
            // Only from, to and flags are compared; capturedPiece and depth of the stored node are
            // ignored.
            if(node.from==move.from && node.to==move.to && node.flags==move.flags)
            {
               pendingList.unlink(node);
               return node;
            }
            node = node.getNext();
         }
         return null;
      }
      MoveNode node = activeList.getHead();
      while(node!=null)
      {
         if(node.from==move.from && node.to==move.to && node.flags==move.flags)
         {
            activeList.unlink(node);
            return node;
         }
         node = node.getNext();
      }
      return null;
   }

   MoveNode nextToken()
   {
      MoveNode token = null;
      // Steps 2, 6 and 7 stay on the same step while they still yield tokens, so later calls keep
      // draining them. Rule steps advance whether or not they hit, so each rule yields at most one
      // token per begin. For example, sequenceB returns the primary rule's capture, then pending
      // tokens reaching the filter's square, then the rest of pending, then null.
      while(token==null && activeSequence[stepIndex]!=0)
      {
         switch(activeSequence[stepIndex])
         {
            case 2:
               if(filter!=null)
               {
                  token = pendingList.getHead();
                  while(token!=null)
                  {
                     if(token.to==filter.to)
                     {
                        pendingList.unlink(token);
                        break;
                     }
                     token = token.getNext();
                  }
               }
               if(token==null)
                  stepIndex++;
               break;

            case 1:
               if(primaryRule!=null)
                  token = findMatch(primaryRule);
               stepIndex++;
               break;

            case 4:
               if(secondaryRule!=null)
                  token = findMatch(secondaryRule);
               stepIndex++;
               break;

            case 5:
               if(tertiaryRule!=null)
                  token = findMatch(tertiaryRule);
               stepIndex++;
               break;

            case 8:
               // Steps 8 to 10 use a rule only when it captures, so findMatch searches just the
               // pending list for them.
               if(primaryRule!=null && primaryRule.capturedPiece!=0)
                  token = findMatch(primaryRule);
               stepIndex++;
               break;

            case 9:
               if(secondaryRule!=null && secondaryRule.capturedPiece!=0)
                  token = findMatch(secondaryRule);
               stepIndex++;
               break;

            case 10:
               if(tertiaryRule!=null && tertiaryRule.capturedPiece!=0)
                  token = findMatch(tertiaryRule);
               stepIndex++;
               break;

            case 7:
               // Pending tokens are moved behind the active ones, so step 7 drains both lists in
               // that order.
               if(pendingList.getHead()!=null)
                  activeList.appendList(pendingList);
               token = activeList.pollHead();
               if(token==null)
                  stepIndex++;
               break;

            case 6:
               token = pendingList.pollHead();
               if(token==null)
                  stepIndex++;
               break;

            case 3:
               stepIndex++;
               break;

            case 11:
               stepIndex++;
               break;

            case 12:
               stepIndex++;
               break;

            case 13:
               stepIndex++;
               break;

            case 14:
               stepIndex++;
               break;

            case 15:
               stepIndex++;
               break;

            case 16:
               stepIndex++;
               break;
         }
      }
      if(token!=null)
         usedList.append(token);
      return token;
   }
}
