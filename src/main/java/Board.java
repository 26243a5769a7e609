// Board representation and state management, 0x88 style.
//
// Squares are indexed as (rank << 4) + file, where file 0 = a-file and rank 0 = rank 1
// (ranks 1 through 8 map to board rows 0, 1, 2, 3, 4, 5, 6, 7).
// This allows off-board detection with a simple test of (sq & 0x88).

public class Board {

  // Piece encoding (one byte per square).
  //
  // Bit 4 (0x10) = white piece, bit 3 (0x08) = black piece.
  // Bits 0 through 2 (0x07) = type (PAWN/KNIGHT/BISHOP/ROOK/QUEEN/KING).
  // Bit 7 (0x80) = moves diagonally, bit 6 (0x40) = moves orthogonally,
  // bit 5 (0x20) is set for knights and kings.
  // A square without a piece has value 0.

  static final byte WHITE_FLAG = (byte) 0x10;
  static final byte BLACK_FLAG = (byte) 0x08;
  static final byte ONE_STEP_MOVER = (byte) 0x20;
  static final byte ORTHOGONAL_MOVER = (byte) 0x40;
  static final byte DIAGONAL_MOVER = (byte) 0x80;
  static final byte PIECE_MASK = (byte) 0x07;

  static final byte CASTLE_FLAG = (byte) 0x80;

  static final byte EDGE_BIT = 8;
  static final byte PROMOTE_MASK = 0x70;
  static final byte PAWN = 1;
  static final byte KNIGHT = 2;
  static final byte BISHOP = 3;
  static final byte ROOK = 4;
  static final byte QUEEN = 5;
  static final byte KING = 6;

  static final byte DIAG_FLAG = (byte) 0x20;
  static final byte DOUBLE_STEP_FLAG = (byte) 0x30;
  static final byte CAPTURE_FLAG = (byte) 0x40;
  static final byte SQUARE_FLAG = (byte) 0x50;
  static final byte ROYAL_FLAG = (byte) 0x60;

  
  // These constants define the bit patterns for the various pieces.
  
  static final byte WHITE_PAWN = 0x11;
  static final byte WHITE_KNIGHT_CODE = 0x32;
  static final byte WHITE_BISHOP_CODE = (byte) 0x93;
  static final byte WHITE_ROOK_CODE = 0x54;
  static final byte WHITE_QUEEN_CODE = (byte) 0xD5;
  static final byte WHITE_KING_CODE = (byte) 0xF6;

  static final byte BLACK_PAWN_CODE = 0x09;
  static final byte BLACK_KNIGHT_CODE = 0x2A;
  static final byte BLACK_BISHOP_CODE = (byte) 0x8B;
  static final byte BLACK_ROOK_CODE = 0x4C;
  static final byte BLACK_QUEEN_CODE = (byte) 0xCD;
  static final byte BLACK_KING_CODE = (byte) 0xEE;

  static final byte OFFBOARD_BIT = 8;

  static final byte QUEEN_ROOK_MOVED = 4;
  static final byte KING_MOVED = 2;
  static final byte KING_ROOK_MOVED = 1;

  static final byte CAPTURE_MASK = (byte) 0x80;

  static final byte PROMOTION_FLAG = (byte) 0x40;

  static final byte CHECK_FLAG = (byte) 0x20;

  static final byte COLOR_FLAG = (byte) 0x10;

  // Pieces a pawn promotes to, indexed by bits 4 through 6 of a move's flags.
  static final byte[] WHITE_PROMOTIONS = {
    0, 0, WHITE_KNIGHT_CODE, WHITE_BISHOP_CODE, WHITE_ROOK_CODE, WHITE_QUEEN_CODE
  };
  static final byte[] BLACK_PROMOTIONS = {
    0, 0, BLACK_KNIGHT_CODE, BLACK_BISHOP_CODE, BLACK_ROOK_CODE, BLACK_QUEEN_CODE
  };

  // Piece values in centipawns, for materialBalance.
  public static final int PAWN_VALUE = 100;
  public static final int KNIGHT_VALUE = 290;
  public static final int BISHOP_VALUE = 300;
  public static final int ROOK_VALUE = 500;
  public static final int QUEEN_VALUE = 900;
  public static final int NO_VALUE = 0;

  /**
   * Indexed by type 0 to 6. Empty (0) and KING are worth 0, so a move without a capture leaves
   * material unchanged.
   */
  static final int[] PIECE_VALUES = {
    NO_VALUE, PAWN_VALUE, KNIGHT_VALUE, BISHOP_VALUE,
    ROOK_VALUE, QUEEN_VALUE, NO_VALUE
  };

  /**
   * Sixteen bytes per rank; columns 8 to 15 of each rank are off-board and stay 0.
   */
  byte[] board; // 128 byte board.

  // castleRights has a bit set for each castling right that is gone:
  // 0x02 white king moved, 0x04 a1 rook moved, 0x01 h1 rook moved,
  // 0x20, 0x40 and 0x10 the same for black; 0x08 and 0x80 mark a side that castled.
  byte sideToMove;       // 0 = white, 1 = black.
  byte castleRights;     // See the comment above.
  byte enPassantSquare;  // 0x88 style square, 0 (= a1) if none.
  int ply;               // Number of moves on the undo stack.
  byte halfMoveClock;    // Moves since the last pawn move.

  int[] kingSquares;     // Indexed by side.
  int[] material;        // Indexed by side.
  int[] positional;      // Indexed by side (white = 0, black = 1), pst-based score.

  // pieceCounts is indexed by side, then type. For example, to get how many
  // white bishops are on the board:
  //   pieceCounts[0][BISHOP]
  int[][] pieceCounts;

  UndoMove[] undoStack;

  // Position is encoded in the *board* array.

  byte[][] whiteSquareValues;
  byte[][] blackSquareValues;

  // Creates an empty board; use setupStartPosition or loadFen to fill it.
  Board() {
    // 4 is e1 and 116 (0x74) is e8.
    kingSquares = new int[] {4, 116};
    material = new int[2];
    positional = new int[2];
    // Slot 0 of each side absorbs the count change made for a move without a capture.
    pieceCounts = new int[2][8];
    // Indexed by piece type, then 0x88 square.
    whiteSquareValues = new byte[7][128];
    blackSquareValues = new byte[7][128];
    board = new byte[128];
    // makeMove does not check ply, so at most 256 moves may be outstanding before they are undone.
    undoStack = new UndoMove[256];
    reset();
  }

  // Resets all state so the board can be filled again (or loaded from a FEN).
  public void reset() {
    // kingSquares, the score tables and undoStack entries are left as they are; callers set
    // kingSquares themselves.
    sideToMove = 0;
    enPassantSquare = 0;
    ply = 0;
    castleRights = 0;
    halfMoveClock = 0;
    material[0] = material[1] = 0;
    positional[0] = positional[1] = 0;
    for (int sq = 0; sq < 128; sq++) {
      board[sq] = 0;
    }
    for (int side = 0; side < 2; side++) {
      for (int piece = 0; piece < 8; piece++) {
        pieceCounts[side][piece] = 0;
      }
    }
  }

  // Sets up the standard starting position.
  public void setupStartPosition() {
    // Clears all 128 squares, since only ranks 1, 2, 7 and 8 are written below.
    reset();
    board[0] = WHITE_ROOK_CODE;
    board[0x01] = WHITE_KNIGHT_CODE;
    board[0x02] = WHITE_BISHOP_CODE;
    board[0x03] = WHITE_QUEEN_CODE;
    board[0x04] = WHITE_KING_CODE;
    board[0x05] = WHITE_BISHOP_CODE;
    board[0x06] = WHITE_KNIGHT_CODE;
    board[0x07] = WHITE_ROOK_CODE;
    for (int sq = 0; sq < 8; sq++) {
      board[0x10 + sq] = WHITE_PAWN;
    }
    board[0x70] = BLACK_ROOK_CODE;
    board[0x71] = BLACK_KNIGHT_CODE;
    board[0x72] = BLACK_BISHOP_CODE;
    board[0x73] = BLACK_QUEEN_CODE;
    board[0x74] = BLACK_KING_CODE;
    board[0x75] = BLACK_BISHOP_CODE;
    board[0x76] = BLACK_KNIGHT_CODE;
    board[0x77] = BLACK_ROOK_CODE;
    for (int sq = 0; sq < 8; sq++) {
      board[0x60 + sq] = BLACK_PAWN_CODE;
    }
    // reset does not touch kingSquares, so they are set here.
    kingSquares[0] = 0x04;
    kingSquares[1] = 0x74;
    recomputeScores();
  }

  // Loads a position from a FEN string. Returns true on success.
  public boolean loadFen(String fen) {
    // Parsing goes into a separate Board, so a false return leaves this board unchanged.
    Board fresh = new Board();
    int col = 0;
    int row = 0;
    int whiteKing = -1;
    int blackKing = -1;
    // All castling rights start out lost; the FEN castling field grants them.
    fresh.castleRights = 119;

    // castleRights 119 above is 0x77: every lost bit is set and both castled bits (0x08, 0x80) are
    // clear.
    int pos = 0;
    while (pos < fen.length() && row < 8) {
      // A digit skips that many files; '0' skips none.
      if (((fen.charAt(pos)) >= '0') && (fen.charAt(pos)) < '9') {
        col += fen.charAt(pos) - '0';
      }
      else {
        // FEN lists rank 8 first, so row 0 maps to rank 8. For example, row 0, col 0 gives 0x70
        // (a8), and row 7, col 4 gives 0x04 (e1).
        int sq = 0x77 - row * 16 - (7 - col);
        switch (fen.charAt(pos)) {
          // A space ends the placement field; row 8 stops the loop after pos++.
          case ' ':
            row = 8;
            break;
          case '/':
            col = 0;
            row++;
            break;
          case 'B':
            fresh.board[sq] = WHITE_BISHOP_CODE;
            col++;
            break;
          case 'K':
            fresh.board[sq] = WHITE_KING_CODE;
            col++;
            whiteKing = sq;
            break;
          case 'N':
            fresh.board[sq] = WHITE_KNIGHT_CODE;
            col++;
            break;
          case 'P':
            fresh.board[sq] = WHITE_PAWN;
            col++;
            break;
          case 'Q':
            fresh.board[sq] = WHITE_QUEEN_CODE;
            col++;
            break;
          case 'R':
            fresh.board[sq] = WHITE_ROOK_CODE;
            col++;
            break;
          case 'b':
            fresh.board[sq] = BLACK_BISHOP_CODE;
            col++;
            break;
          case 'k':
            fresh.board[sq] = BLACK_KING_CODE;
            col++;
            blackKing = sq;
            break;
          case 'n':
            fresh.board[sq] = BLACK_KNIGHT_CODE;
            col++;
            break;
          case 'p':
            fresh.board[sq] = BLACK_PAWN_CODE;
            col++;
            break;
          case 'q':
            fresh.board[sq] = BLACK_QUEEN_CODE;
            col++;
            break;
          case 'r':
            fresh.board[sq] = BLACK_ROOK_CODE;
            col++;
            break;
          default:
            return false;
        }
      }
      pos++;
    }
    // Both kings are required; otherwise the FEN is rejected.
    if (whiteKing != -1 && blackKing != -1) {
      while (pos < fen.length()) {
        if (fen.charAt(pos) == ' ') {
          pos++;
        }
        else {
          break;
        }  
      }
      // A field missing at the end of the string rejects the FEN.
      if (pos == fen.length()) {
        return false;
      }
      if (fen.charAt(pos) == 'w') {
        fresh.sideToMove = 0;
      }
      else if (fen.charAt(pos) == 'b') {
        fresh.sideToMove = 1;
      }
      else {
        return false;
      }
      pos++;
      while (pos < fen.length()) {
        if (fen.charAt(pos) == ' ') {
          pos++;
        }
        else {
          break;
        }
      }
      // K clears the king and h1-rook bits (3), and Q clears the king and a1-rook bits (6); k and
      // q do the same shifted by 4. '-' and other letters change nothing.
      while (pos < fen.length() && (fen.charAt(pos) != ' ')) {
        switch (fen.charAt(pos)) {
          case 'K':
            fresh.castleRights &= ~3;
            break;
          case 'Q':
            fresh.castleRights &= ~6;
            break;
          case 'k':
            fresh.castleRights &= ~0x30;
            break;
          case 'q':
            fresh.castleRights &= ~0x60;
            break;
        }
        pos++;
      }
      while (pos < fen.length()) {
        if (fen.charAt(pos) == ' ') {
          pos++;
        }
        else {
          break;
        }
      }
      if (pos == fen.length()) {
        return false;
      }
      if (fen.charAt(pos) != '-') {
        if ((fen.charAt(pos) >= 'a' && fen.charAt(pos) <= 'h') &&
          (fen.charAt(pos + 1) == '3' || fen.charAt(pos + 1) == '6')) {
          // For example, "e3" gives 4 + (2 << 4) = 0x24.
          fresh.enPassantSquare = (byte) (fen.charAt(pos) - 'a' + ((fen.charAt(pos + 1) - '1') << 4));
          pos += 2;
        }
        else {
          return false;
        }
      }
      else {
        pos += 1;
      }
      // The halfmove and fullmove fields are not read.
      fresh.halfMoveClock = 0;

      // Only the position fields are taken from fresh; this board's score tables stay in use.
      board = fresh.board;
      sideToMove = fresh.sideToMove;
      enPassantSquare = fresh.enPassantSquare;
      castleRights = fresh.castleRights;
      halfMoveClock = fresh.halfMoveClock;
      kingSquares[0] = whiteKing;
      kingSquares[1] = blackKing;
      ply = 0;
      recomputeScores();
      return true;
    }
    else {
      return false;
    }
  }

  int pieceCountFor(int side, int piece) {
    return pieceCounts[side][piece];
  }

  /**
   * Undo slots are allocated once per ply index and reused afterwards.
   */
  public void makeMove(Move move) {
    if (undoStack[ply] == null) {
      undoStack[ply] = new UndoMove();
    }  
    UndoMove undo = undoStack[ply];
    undo.from = move.from;
    undo.to = move.to;
    undo.flags = move.flags;
    undo.capturedPiece = move.capturedPiece;
    // Totals are saved whole, so undoMove restores them without reversing the arithmetic.
    undo.castleRights = castleRights;
    undo.halfMoveClock = halfMoveClock;
    undo.enPassantSquare = enPassantSquare;
    undo.whiteMaterial = material[0];
    undo.blackMaterial = material[1];
    undo.whitePositional = positional[0];
    undo.blackPositional = positional[1];
    ply++;
    halfMoveClock++;
    enPassantSquare = 0;
    // No en passant, promotion or castle bit is set, so the piece simply moves.
    if ((move.flags & ~PIECE_MASK) == 0) {
      // Either a normal move or a double step move
      board[move.to] = board[move.from];
      board[move.from] = 0;
      if ((move.flags & PIECE_MASK) == PAWN) {
        halfMoveClock = 0;
        // A double step leaves the square it passed over as the en passant square.
        if (move.to - move.from == 32 || move.from - move.to == 32) {
          enPassantSquare = (byte) ((move.from + move.to) >> 1);
        }
      }
      // Any move from e1, a1 or h1 sets the matching lost bit. Bits are only ever set here;
      // undoMove restores the saved byte.
      if (sideToMove == 0) {
        if (move.from == 0x04) {
          castleRights |= KING_MOVED;
        }
        else if (move.from == 0x00) {
          castleRights |= QUEEN_ROOK_MOVED;
        }
        else if (move.from == 0x07) {
          castleRights |= KING_ROOK_MOVED;
        }
        // The type is read at move.to, so this must follow the board update.
        positional[0] -= whiteSquareValues[board[move.to] & PIECE_MASK][move.from];
        positional[0] += whiteSquareValues[board[move.to] & PIECE_MASK][move.to];
        if (move.capturedPiece != 0) {
          positional[1] -= blackSquareValues[move.capturedPiece & PIECE_MASK][move.to];
        }
      }
      else {
        if (move.from == 0x74) {
          // Black's lost bits are white's shifted left by 4: 0x20, 0x40 and 0x10.
          castleRights |= KING_MOVED << 4;
        }
        else if (move.from == 0x70) {
          castleRights |= QUEEN_ROOK_MOVED << 4;
        }
        else if (move.from == 0x77) {
          castleRights |= KING_ROOK_MOVED << 4;
        }
        positional[1] -= blackSquareValues[board[move.to] & PIECE_MASK][move.from];
        positional[1] += blackSquareValues[board[move.to] & PIECE_MASK][move.to];
        if (move.capturedPiece != 0) {
          positional[0] -= whiteSquareValues[move.capturedPiece & PIECE_MASK][move.to];
        }
      }
    }
    else if ((move.flags & PROMOTE_MASK) != 0) {
      if (sideToMove == 0) {
        // flags >> 4 keeps bits 4 to 6 as the index; for example, flags 0x41 gives 4. Entries 2 to
        // 5 hold pieces.
        board[move.to] = WHITE_PROMOTIONS[move.flags >> 4];
        positional[0] -= whiteSquareValues[PAWN][move.from];
        positional[0] += whiteSquareValues[board[move.to] & PIECE_MASK][move.to];
        if (move.capturedPiece != 0) {
          positional[1] -= blackSquareValues[move.capturedPiece & PIECE_MASK][move.to];
        }
      }
      else {
        board[move.to] = BLACK_PROMOTIONS[move.flags >> 4];
        positional[1] -= blackSquareValues[PAWN][move.from];
        positional[1] += blackSquareValues[board[move.to] & PIECE_MASK][move.to];
        if (move.capturedPiece != 0) {
          positional[0] -= whiteSquareValues[move.capturedPiece & PIECE_MASK][move.to];
        }
      }
      board[move.from] = 0;
      // Material trades the pawn's value for the new piece's value.
      material[sideToMove] -= PIECE_VALUES[PAWN];
      material[sideToMove] += PIECE_VALUES[board[move.to] & PIECE_MASK];
      pieceCounts[sideToMove][board[move.to] & PIECE_MASK]++;
      pieceCounts[sideToMove][PAWN]--;
    }
    else if ((move.flags & CASTLE_FLAG) != 0) {
      // Castle moves.
      board[move.to] = board[move.from];
      board[move.from] = 0;
      // King has moved, it loses the right to castle.
      if (sideToMove == 0) {
        // The king's table value is removed at e1 (0x04), not at move.from.
        positional[0] -= whiteSquareValues[KING][0x04];
        positional[0] += whiteSquareValues[KING][move.to];
        // Target 0x06 (g1) is king side: the rook goes from h1 to f1, and 3 | 2 | 8 = 0x0B sets
        // the h1-rook, king and castled bits.
        if (move.to == 0x06) {
          board[0x05] = WHITE_ROOK_CODE;
          board[0x07] = 0;
          // The king and the castling rook lose their rights; mark white as castled.
          castleRights |= 3 | 2 | 8;
          positional[0] -= whiteSquareValues[ROOK][0x07];
          positional[0] +=  whiteSquareValues[ROOK][0x05];
        }
        else {
          // Queen side: the rook goes from a1 to d1, and 6 | 4 | 8 = 0x0E sets the king, a1-rook
          // and castled bits.
          board[0x03] = WHITE_ROOK_CODE;
          board[0x00] = 0;
          // The king and the castling rook lose their rights; mark white as castled.
          castleRights |= 6 | 4 | 8;
          positional[0] -= whiteSquareValues[ROOK][0x00];
          positional[0] += whiteSquareValues[ROOK][0x03];
        }
      }
      else {
        positional[1] -= blackSquareValues[KING][move.from];
        positional[1] += blackSquareValues[KING][move.to];
        // 48 | 32 | 128 = 0xB0 sets black's h8-rook (0x10), king (0x20) and castled (0x80) bits.
        if (move.to == 0x76) {
          board[0x75] = BLACK_ROOK_CODE;
          board[0x77] = 0;
          // The king and the castling rook lose their rights; mark black as castled.
          castleRights |= 48 | 32 | 128;
          positional[1] -= blackSquareValues[ROOK][0x77];
          positional[1] += blackSquareValues[ROOK][0x75];
        }
        else {
          // 96 | 64 | 128 = 0xE0 sets black's king (0x20), a8-rook (0x40) and castled (0x80) bits.
          board[0x73] = BLACK_ROOK_CODE;
          board[0x70] = 0;
          // The king and the castling rook lose their rights; mark black as castled.
          castleRights |= 96 | 64 | 128;
          positional[1] -= blackSquareValues[ROOK][0x70];
          positional[1] += blackSquareValues[ROOK][0x73];
        }
      }
    }
    else {
      // En passant move.
      board[move.to] = board[move.from];
      board[move.from] = 0;
      if (sideToMove == 0) {
        // The captured pawn stands one rank behind the target; for example, a capture to d6 (0x53)
        // removes the pawn on d5 (0x43).
        board[move.to - 16] = 0;
        positional[0] -= whiteSquareValues[PAWN][move.from];
        positional[0] += whiteSquareValues[PAWN][move.to];
        positional[1] -= blackSquareValues[PAWN][move.to - 16];
      }
      else {
        board[move.to + 16] = 0;
        positional[1] -= blackSquareValues[PAWN][move.from];
        positional[1] += blackSquareValues[PAWN][move.to];
        positional[0] -= whiteSquareValues[PAWN][move.to + 16];
      }
    }
    // if the moved piece is the king, update kingSquares accordingly
    if ((move.flags & PIECE_MASK) == KING) {
      kingSquares[sideToMove] = move.to;
    }
    sideToMove ^= 1;
    // After the flip sideToMove is the opponent, who loses the captured piece. With no capture,
    // index 0 takes the change (value 0, count slot 0).
    material[sideToMove] -= PIECE_VALUES[move.capturedPiece & PIECE_MASK];
    pieceCounts[sideToMove][move.capturedPiece & PIECE_MASK]--;
  }

  public void undoMove() {
    // Does nothing when no move is on the stack.
    if (ply > 0) {
      ply--;
      UndoMove undo = undoStack[ply];
      castleRights = undo.castleRights;
      halfMoveClock = undo.halfMoveClock;
      enPassantSquare = undo.enPassantSquare;
      material[0] = undo.whiteMaterial;
      material[1] = undo.blackMaterial;
      positional[0] = undo.whitePositional;
      positional[1] = undo.blackPositional;
      // Runs before the flip, so it credits back the side that lost the piece; this mirrors the
      // decrement in makeMove.
      pieceCounts[sideToMove][undo.capturedPiece & PIECE_MASK]++;
      sideToMove ^= 1;

      if ((undo.flags & PIECE_MASK) == KING) {
        kingSquares[sideToMove] = undo.from;
      }
      if (sideToMove == 0) {
        if ((undo.flags & ~PIECE_MASK) == 0) {
          // Either a normal move or a double step move
          board[undo.from] = board[undo.to];
          // Puts the captured piece back, or 0 if nothing was captured.
          board[undo.to] = undo.capturedPiece;
        }
        else if ((undo.flags & PROMOTE_MASK) != 0) {
          // The promoted type is read from the target before that square is overwritten.
          pieceCounts[0][board[undo.to] & PIECE_MASK]--;
          pieceCounts[0][PAWN]++;
          board[undo.from] = WHITE_PAWN;
          board[undo.to] = undo.capturedPiece;
        }
        else if ((undo.flags & CASTLE_FLAG) != 0) {
          // Castle.
          board[0x04] = WHITE_KING_CODE;
          // Target g1 means king side; otherwise the king stood on c1 (0x02) and the rook on d1
          // (0x03).
          if (undo.to == 0x06) {
            board[0x07] = WHITE_ROOK_CODE;
            board[0x06] = 0;
            board[0x05] = 0;
          }
          else {
            board[0x00] = WHITE_ROOK_CODE;
            board[0x02] = 0;
            board[0x03] = 0;
          }
        }
        else {
          // En passant move
          board[undo.from] = WHITE_PAWN;
          // The captured pawn returns one rank below the target.
          board[undo.to - 16] = BLACK_PAWN_CODE;
          board[undo.to] = 0;
        }
      }
      else {
        if ((undo.flags & ~PIECE_MASK) == 0) {
          // Either a normal move or a double step move
          board[undo.from] = board[undo.to];
          board[undo.to] = undo.capturedPiece;
        }
        else if ((undo.flags & PROMOTE_MASK) != 0) {
          pieceCounts[1][board[undo.to] & PIECE_MASK]--;
          pieceCounts[1][PAWN]++;
          board[undo.from] = BLACK_PAWN_CODE;
          board[undo.to] = undo.capturedPiece;
        }
        else if ((undo.flags & CASTLE_FLAG) != 0) {
          // Castle.
          board[0x74] = BLACK_KING_CODE;
          if (undo.to == 0x76) {
            board[0x77] = BLACK_ROOK_CODE;
            board[0x76] = 0;
            board[0x75] = 0;
          }
          else {
            board[0x70] = BLACK_ROOK_CODE;
            board[0x72] = 0;
            board[0x73] = 0;
          }
        }
        else {
          // En passant move
          board[undo.from] = BLACK_PAWN_CODE;
          board[undo.to + 16] = WHITE_PAWN;
          board[undo.to] = 0;
        }
      }
    }
  }

  // Returns whether any white piece attacks square.
  public boolean isAttackedByWhite(int square) {
    // A white pawn attacking the square stands 15 or 17 below it.
    int left = square - 15;
    // A small negative index has bit 7 set, so the 0x88 test also rejects squares below rank 1.
    if ((left & 0x88) == 0 && board[left] == WHITE_PAWN) {
      return true;
    }
    int right = square - 17;
    if (((right) & 0x88) == 0 && board[right] == WHITE_PAWN) {
      return true;
    }
    // Diagonal movers (bit 7) and the king.
    int[] offsets = MoveGenerator.DIRECTION_TABLE[3];
    // Each offset list ends with a 0 entry.
    for (int i = 0; offsets[i] != 0; i++) {
      int target = square + offsets[i];
      // A king attacks only from the adjacent square, so it is checked before the ray is walked.
      if ((target & 0x88) == 0 && board[target] == WHITE_KING_CODE) {
        return true;
      }
      // The ray stops at any square with bit 0x08 or 0x20 set; only a piece with neither bit can
      // end it as an attacker.
      while ((target & 0x88) == 0 && (board[target] & 0x28) == 0) {
        if (board[target] == 0) {
          target += offsets[i];
          continue;
        }
        // Bit 7 marks a diagonal mover.
        if ((board[target] & DIAGONAL_MOVER) != 0) {
          return true;
        }
        break;
      }
    }
    // Orthogonal movers (bit 6) and the king.
    offsets = MoveGenerator.DIRECTION_TABLE[4];
    for (int i = 0; offsets[i] != 0; i++) {
      int target = square + offsets[i];
      if (((target) & 0x88) == 0 && board[target] == WHITE_KING_CODE) {
        return true;
      }
      while ((target & 0x88) == 0 && (board[target] & 0x28) == 0) {
        if (board[target] == 0) {
          target += offsets[i];
          continue;
        }
        if ((board[target] & ORTHOGONAL_MOVER) != 0) {
          return true;
        }
        break;
      }
    }
    // Knights.
    offsets = MoveGenerator.DIRECTION_TABLE[2];
    for (int i = 0; offsets[i] != 0; i++) {
      int target = square + offsets[i];
      if (((target) & 0x88) == 0 && board[target] == WHITE_KNIGHT_CODE) {
        return true;
      }
    }
    return false;
  }

  // Returns whether any black piece attacks square.
  public boolean isAttackedByBlack(int square) {
    // A black pawn attacking the square stands 15 or 17 above it.
    int left = square + 15;
    if ((left & 0x88) == 0 && board[left] == BLACK_PAWN_CODE) {
      return true;
    }
    int right = square + 17;
    if (((right) & 0x88) == 0 && board[right] == BLACK_PAWN_CODE) {
      return true;
    }
    int[] offsets = MoveGenerator.DIRECTION_TABLE[3];
    for (int i = 0; offsets[i] != 0; i++) {
      int target = square + offsets[i];
      if ((target & 0x88) == 0 && board[target] == BLACK_KING_CODE) {
        return true;
      }
      // 0x30 stops the ray at white pieces (0x10) and at pieces with bit 0x20.
      while ((target & 0x88) == 0 && (board[target] & 0x30) == 0) {
        if (board[target] == 0) {
          target += offsets[i];
          continue;
        }
          
        if ((board[target] & DIAGONAL_MOVER) != 0) {
          return true;
        }          
          
        break;
      }

    }
    offsets = MoveGenerator.DIRECTION_TABLE[4];
    for (int i = 0; offsets[i] != 0; i++) {
      int target = square + offsets[i];
      if (((target) & 0x88) == 0 && board[target] == BLACK_KING_CODE) {
        return true;
      }

      while ((target & 0x88) == 0 && (board[target] & 0x30) == 0) {
        if (board[target] == 0) {
          target += offsets[i];
          continue;
        }
          
        if ((board[target] & ORTHOGONAL_MOVER) != 0) {
          return true;
        }          
          
        break;
      }

    }

    offsets = MoveGenerator.DIRECTION_TABLE[2];
    for (int i = 0; offsets[i] != 0; i++) {
      int target = square + offsets[i];
      if (((target) & 0x88) == 0 && board[target] == BLACK_KNIGHT_CODE) {
        return true;
      }
    }
    return false;
  }

  // Returns whether the king of side is currently in check.
  public boolean isKingInCheck(int side) {
    // Relies on kingSquares being kept current by makeMove, undoMove, loadFen and
    // setupStartPosition.
    if (side == 0) {
      return isAttackedByBlack(kingSquares[0]);
    }
    return isAttackedByWhite(kingSquares[1]);
  }

  // Recomputes material and positional totals plus piece counts from the board.
  // Called after a position is set up; makeMove/undoMove maintain these incrementally.
  public void recomputeScores() {
    material[0] = material[1] = 0;
    positional[0] = positional[1] = 0;
    for (int side = 0; side < 2; side++) {
      for (int piece = 0; piece < 8; piece++) {
        pieceCounts[side][piece] = 0;
      }
    }
    for (int sq = 0; sq < 128; sq++) {
      // Skips the 8 off-board columns: sq += 7 plus the loop's ++ moves on to the next rank, so
      // 0x08 becomes 0x10.
      if ((sq & 0x88) != 0) {
        sq += 7;
      }
      else if ((board[sq] & WHITE_FLAG) != 0) {
        material[0] += PIECE_VALUES[board[sq] & PIECE_MASK];
        positional[0] += whiteSquareValues[board[sq] & PIECE_MASK][sq];
        pieceCounts[0][board[sq] & PIECE_MASK]++;
      }
      else if ((board[sq] & BLACK_FLAG) != 0) {
        material[1] += PIECE_VALUES[board[sq] & PIECE_MASK];
        positional[1] += blackSquareValues[board[sq] & PIECE_MASK][sq];
        pieceCounts[1][board[sq] & PIECE_MASK]++;
      }
    }
  }

  // Material balance from the side to move's perspective, in centipawns.
  public int materialBalance() {
    // Positive means the side to move is ahead.
    if (sideToMove == 0) {
      return material[0] - material[1];
    }
    return material[1] - material[0];
  }

  // Positional (pst) balance from the side to move's perspective.
  public int positionalBalance() {
    if (sideToMove == 0) {
      return positional[0] - positional[1];
    }
    return positional[1] - positional[0];
  }
}
