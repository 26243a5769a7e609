/**
 * A doubly linked list of MoveNode objects that uses each node's own next and previous fields as
 * links, so a node can sit in only one list at a time. Nodes can be added at either end, removed
 * from anywhere, or moved in bulk from another list, all without allocation. TokenPool moves nodes
 * between its lists by unlinking them from one list and appending them to another.
 */
class TokenList
{
   MoveNode head;
   MoveNode tail;
   public void append(MoveNode move)
   {
      // The old links are overwritten because a recycled or just-unlinked node still carries next
      // and previous values from the list it was in.
      move.next = null;
      move.previous = tail;
      if(head==null)
      {
         head = move;
         tail = move;
      } else
      {
         tail.next = move;
         tail = move;
      }
   }

   public void appendList(TokenList list)
   {
      // Moves the whole chain in constant time, and the source list is left empty.
      if(list.head==null)
         return;
      if(head==null)
      {
         head = list.head;
      } else
      {
         tail.next = list.head;
         list.head.previous = tail;
         tail = list.tail;
      }
      tail = list.tail;
      list.head = null;
      list.tail = null;
   }

   public void prepend(MoveNode move)
   {
      move.previous = null;
      move.next = head;
      if(head==null)
      {
         head = move;
         tail = move;
      } else
      {
         head.previous = move;
         head = move;
      }
   }

   public MoveNode getHead()
   {
      return head;
   }

   public MoveNode getTail()
   {
      return tail;
   }

   public MoveNode pollHead()
   {
      if(head==null)
         return null;
      MoveNode move = head;
      head = move.next;
      if(head!=null)
         head.previous = null;
      else
         tail = null;
      return move;
   }

   /**
    * The node must belong to this list; its own next and previous fields are left unchanged.
    */
   public void unlink(MoveNode move)
   {
      if(move.previous!=null)
         move.previous.next = move.next;
      else
         head = move.next;
      if(move.next!=null)
         move.next.previous = move.previous;
      else
         tail = move.previous;
   }
}
