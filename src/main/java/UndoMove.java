/**
 * Plain holder extending Move. All fields start at zero until assigned.
 */
class UndoMove extends Move {
    byte piece;
    byte capturedPiece2;
    int fromSquare;
    int toSquare;
    int moveIndex;
    int moveCount;
}
