/**
 * A Move that also carries castling rights, the half-move clock, the en passant square, and
 * material and positional totals.
 */
class UndoMove extends Move {
    byte castleRights;
    byte halfMoveClock;
    byte enPassantSquare;
    int whiteMaterial;
    int blackMaterial;
    int whitePositional;
    int blackPositional;
}
