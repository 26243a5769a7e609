/**
 * A Move with next and previous links and a depth; getNext returns the forward link.
 */
class MoveNode extends Move {

    MoveNode next;
    MoveNode previous;
    int depth;

    MoveNode getNext() {
        return next;
    }
}
