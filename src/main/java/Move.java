// A move: from and to squares, the captured piece and flags.

public class Move {

  // Square like (rank << 4) + file.
  byte from;

  // Target square like (rank << 4) + file. Ranks 1 through 8 map to board rows 0, 1, 2, 3, ... 7.
  byte to;
  /**
   * The full piece code, which undoMove writes back as is; 0 means no capture.
   */
  byte capturedPiece;

  // The information stored in the flags byte is as follows:
  //
  // Bits 0 through 2: type of the moved piece.
  // Bit 3: en passant capture.
  // Bits 4 through 6: type of the piece a pawn promotes to.
  // Bit 7: castling.

  byte flags;

  /**
   * Indexed by type minus 1, so KNIGHT (2) gives 'N'; index 0 is not used for a piece.
   */
  static final String PIECE_LETTERS = "*NBRQK";

  /**
   * A move from a1 to a1 counts as null, which is what clear() produces.
   */
  boolean isNullMove() {
    return from == 0 && to == 0;
  }

  boolean isOffBoardTarget() {
    // True only when both bit 7 and bit 3 of to are set.
    return (to & 0x88) == 0x88;
  }

  boolean isSpecial() {
    return (to & 0x80) != 0;
  }

  boolean isCastling() {
    return (flags & Board.CASTLE_FLAG) != 0;
  }

  boolean isCastlingKing() {
    return isCastling() && ((to & 0x07) == 0x06);
  }

  boolean isCastlingRook() {
    return isCastling() && ((to & 0x07) == 0x02);
  }

  boolean isPawnMove() {
    return ((flags & Board.PIECE_MASK) == Board.PAWN);
  }

  boolean isCapture() {
    return capturedPiece != 0;
  }

  /**
   * flags and capturedPiece are left as they are.
   */
  void clear() {
    to = 0;
    from = 0;
  }

  void copyFrom(Move other) {
    from = other.from;
    to = other.to;
    flags = other.flags;
    capturedPiece = other.capturedPiece;
  }

  // Returns a simplified algebraic expression for the move.
  public String toAlgebraic() {
    String text = "";
    if ((flags & Board.CASTLE_FLAG) != 0) {
      text = "0-0";
      // Target file c (2) means queen side, giving "0-0-0".
      if ((this.to & 0x07) == 0x02) {
        text += "-0";
      }
    }
    else {
      if ((this.flags & Board.PIECE_MASK) > Board.PAWN) {
        text += PIECE_LETTERS.charAt((this.flags & Board.PIECE_MASK) - 1);
      }
      // 97 is 'a' and 49 is '1'; for example, from 0x14 gives "e2". The shift binds tighter than
      // &.
      text += (char) (97 + (this.from & 0x07));
      text += (char) (49 + (this.from >> 4 & 0x07));
      if (this.capturedPiece != 0) {
        text += "x";
      }
      else {
        text += "-";
      }
      text += (char) (97 + (this.to & 0x07));
      text += (char) (49 + (this.to >> 4 & 0x07));
      if ((this.flags & 0x70) != 0) {
        // Bits 4 to 6 hold a type; for example, type 5 gives index 4, 'Q'.
        text += PIECE_LETTERS.charAt(((this.flags & 0x70) >> 4) - 1);
      }
      if ((this.flags & 0x08) != 0) {
        text += "ep";
      }
    }  
    return text;
  }
}
