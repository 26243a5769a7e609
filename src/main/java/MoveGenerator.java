/**
 * Generates moves for the side to move on a 0x88 board, where a square is rank*16+file and any
 * index with a bit of 0x88 set lies off the board. computeMoves stores the board and resets its
 * scratch fields, then a colour-specific routine fills a new TokenPool in a fixed order: castling,
 * en passant, then every piece on the 64 squares. Quiet moves go in through addToken and captures
 * through addPending, which also records the captured piece value. getMoves adds a final
 * filterTokens pass over the same board. Per-call state lives in instance fields, so one generator
 * must not serve two generations at once.
 */
class MoveGenerator
{
  
  
  /**
   * These are knight jumps on the 16-wide board; for example, -33 is two ranks down and one file
   * left (-32-1). The trailing 0 stops the direction loops, so every offset array must end with
   * one.
   */
  static int[] KNIGHT_OFFSETS = {-18,-33,-31,-14,18,33,31,14,0};
  /**
   * The scan stops at the first zero, so only the four leading diagonal steps are used.
   */
  static int[] DIAGONAL_OFFSETS = {-17,-15,17,15,0,0,0,0,0};
  static int[] ORTHOGONAL_OFFSETS = {-1,-16,1,16,0,0,0,0,0};
  /**
   * This holds all eight single steps, diagonal first, for the two rows that reach in every
   * direction.
   */
  static int[] ALL_DIRECTIONS = {-17,-15,17,15,-1,-16,1,16,0};
  /**
   * Rows are chosen by the board value masked with PIECE_MASK. Rows 0, 1 and 7 stay all zero, so
   * their direction loops end at once; pawns never use this table.
   */
  static int[][] DIRECTION_TABLE = new int[8][9];

  /**
   * Rows 5 and 6 share one array. Whether a piece steps once or slides along a direction is
   * decided by the ONE_STEP_MOVER bit, not by its row.
   */
  static
    {
    DIRECTION_TABLE[0][0] = 0;
    DIRECTION_TABLE[1][0] = 0;
    DIRECTION_TABLE[2] = KNIGHT_OFFSETS;
    DIRECTION_TABLE[3] = DIAGONAL_OFFSETS;
    DIRECTION_TABLE[4] = ORTHOGONAL_OFFSETS;
    DIRECTION_TABLE[5] = ALL_DIRECTIONS;
    DIRECTION_TABLE[6] = ALL_DIRECTIONS;
    }
  
  private int targetSquare;
  private int currentSquare;
  /**
   * Set whenever a promotion token is added, and cleared at the start of each computeMoves.
   */
  private boolean promotionFound;
  private Board board;


  MoveGenerator()
  {
    
  }

  
  

  /**
   * Generation and filtering use the same board; computeMoves on its own returns the unfiltered
   * pool.
   */
  TokenPool getMoves(Board board)
  {
    TokenPool tokens = computeMoves(board);
    tokens.filterTokens(board);
    return tokens;
  }

  TokenPool computeMoves(Board board)
  {
    this.currentSquare = 0;
    this.board = board;
    promotionFound = false;
    
    // A sideToMove of 0 selects white, and any other value selects black.
    if (board.sideToMove == 0) {
      return computeWhiteMoves();
    } else {
      return computeBlackMoves();
    }
  }
  
  
  private TokenPool computeWhiteMoves() {
    TokenPool tokens = new TokenPool();
    // The pool gets the last undo record as its filter, so later filtering can see the previous
    // move; at ply 0 it keeps the pool's default.
    if (board.ply > 0)
      tokens.filter = board.undoStack[board.ply-1];

    // castling: king has not moved and is not attacked
    if ((board.castleRights & 2) == 0 && !board.isAttackedByBlack(4)) {
      // if neither rook has moved, and path is not blocked and neither of the two squares are under attack add a short castle
      if ((board.castleRights & 3) == 0 
          && board.board[7] == Board.WHITE_ROOK_CODE
          && board.board[6] == 0 && board.board[5] == 0 && !board.isAttackedByBlack(5) && !board.isAttackedByBlack(6)) {
        // Castling is entered as the king's move alone, from 4 to 6; the value -122 appears only
        // on castling tokens here, and no rook move is added.
        tokens.addToken(4, 6, -122);
      }
      // Squares 1 to 3 must be empty, but only 2 and 3 are tested for attack, because the king
      // moves from 4 to 2 and never crosses square 1.
      if ((board.castleRights & 6) == 0 
          && board.board[0] == Board.WHITE_ROOK_CODE 
          && (board.board[3] == 0 && board.board[2] == 0 && board.board[1] == 0)
          && !board.isAttackedByBlack(2) && !board.isAttackedByBlack(3)) {
        tokens.addToken(4, 2, -122);
      }
    }
    
    // check for en passant captures
    if (board.ply > 0) {
      // Masking with 0x77 keeps the index inside the 128-entry board array.
      targetSquare = board.undoStack[board.ply-1].to & 0x77;
      // A black pawn whose from minus to is 32 made a double step; for example, 0x63 to 0x43 lets
      // a white pawn on 0x42 or 0x44 capture onto 0x53, the square it skipped.
      if (board.board[targetSquare] == Board.BLACK_PAWN_CODE && (board.undoStack[board.ply-1].from - targetSquare) == 32) {
        // The bounds test stops an h-file pawn from wrapping: 0x47+1 = 0x48, which has bit 3 set.
        if (((targetSquare + 1) & 0x88)==0 && board.board[targetSquare + 1] == Board.WHITE_PAWN) {
          // The piece value 9 is used only for en passant tokens; the captured pawn stands on
          // targetSquare, not on the destination.
          tokens.addPending(targetSquare + 1, targetSquare + 16, 9, Board.BLACK_PAWN_CODE);
        }
        if (((targetSquare - 1) & 0x88)==0 && board.board[targetSquare - 1] == Board.WHITE_PAWN) {
          tokens.addPending(targetSquare-1, targetSquare + 16, 9, Board.BLACK_PAWN_CODE);
        }
      }
    }

    // Adding 7 on an off-board index, plus the loop's increment, jumps from 0x08 to 0x10, the next
    // rank's first file, so each of the 64 squares is visited once.
    for (currentSquare=0; currentSquare < 128; currentSquare++) {
      if ((currentSquare & 0x88)!= 0) {
        currentSquare+=0x7;
        continue;
      } 
      if ((board.board[currentSquare] & Board.WHITE_FLAG) != 0) {
        // white piece found
        if (board.board[currentSquare] != Board.WHITE_PAWN) {
          // not a pawn, regular movement
          // get offsets for the this piece type
          int[] offsets = DIRECTION_TABLE[board.board[currentSquare] & Board.PIECE_MASK];

          // non sliding
          int offsetIndex = 0;
          // Pieces with the ONE_STEP_MOVER bit try each offset once; all others walk each
          // direction repeatedly.
          if ((board.board[currentSquare] & Board.ONE_STEP_MOVER)!=0) {
            while (offsets[offsetIndex] != 0) {
              targetSquare = currentSquare + offsets[offsetIndex];
              // The target must be on the board and must not hold a white piece; what remains is
              // an empty square or a black piece.
              if ((targetSquare & 0x88)==0 && (board.board[targetSquare] & Board.WHITE_FLAG)==0) {
                // target square does not have a white piece on
                if (board.board[targetSquare] != 0) {
                  // black piece on target square - add this capture
                  tokens.addPending(currentSquare, targetSquare, board.board[currentSquare] & Board.PIECE_MASK, board.board[targetSquare]);
                } else {
                  // empty target square, quiet move
                  tokens.addToken(currentSquare, targetSquare, board.board[currentSquare] & Board.PIECE_MASK);
                }
              }
              offsetIndex++;
            }
          } else {
            // sliding
            while (offsets[offsetIndex] != 0) {
              targetSquare = currentSquare + offsets[offsetIndex];
              // The ray ends at the board edge or at a white piece, and the break ends it just
              // after a capture, so sliders never jump over pieces.
              while ((targetSquare & 0x88)==0 && (board.board[targetSquare] & Board.WHITE_FLAG)==0) {
                if (board.board[targetSquare] != 0) {
                  tokens.addPending(currentSquare, targetSquare, board.board[currentSquare] & Board.PIECE_MASK, board.board[targetSquare]);
                  break;
                }
                // quiet move
                tokens.addToken(currentSquare, targetSquare, board.board[currentSquare] & Board.PIECE_MASK);
                targetSquare += offsets[offsetIndex];
              }
              offsetIndex++;
            }
          }
        } else {
          // pawn move - special mechanics
          
          // check for straight ahead
          targetSquare = currentSquare + 16;
          if (board.board[targetSquare] == 0) {
            // Reaching rank 7 (0x70 to 0x77) adds four tokens, one per promotion value, in place
            // of a plain pawn move.
            if ((targetSquare & 0x70) == 0x70) {
              // pawn promotion
              // add promotion values for rook (0x41), bishop (0x31), knight (0x21), queen (0x51)
              tokens.addToken(currentSquare, targetSquare, 0x21);
              tokens.addToken(currentSquare, targetSquare, 0x31);
              tokens.addToken(currentSquare, targetSquare, 0x41);
              tokens.addToken(currentSquare, targetSquare, 0x51);
              promotionFound = true;
            } else {
              // regular single step quiet pawn move 
              tokens.addToken(currentSquare, targetSquare, Board.PAWN);
              // if on starting square, double-step
              if ((targetSquare & 0x70) == 0x20) {
                // double move is allowed
                targetSquare+=0x10;
                if (board.board[targetSquare] == 0) {
                  // add the double move
                  tokens.addToken(currentSquare, targetSquare, Board.PAWN);
                }
              }
            }
          }
          
          // check for diagonal right ahead
          targetSquare = currentSquare + 15;
          // Only a square carrying BLACK_FLAG counts, so an empty diagonal gives no pawn move.
          if ((targetSquare & 0x88) == 0 && (board.board[targetSquare] & Board.BLACK_FLAG) != 0) {
            // black piece
            byte capturedPiece = board.board[targetSquare];
            if ((targetSquare & 0x70) == 0x70) {
              // promotion
              tokens.addPending(currentSquare, targetSquare, 0x21, capturedPiece);
              tokens.addPending(currentSquare, targetSquare, 0x31, capturedPiece);
              tokens.addPending(currentSquare, targetSquare, 0x41, capturedPiece);
              tokens.addPending(currentSquare, targetSquare, 0x51, capturedPiece);
              promotionFound = true;
            } else {
              // normal black capture
              tokens.addPending(currentSquare, targetSquare, Board.PAWN, capturedPiece);
            }
          }
          
          // check for diagonal left ahead
          targetSquare = currentSquare + 17;
          if ((targetSquare & 0x88) == 0 && (board.board[targetSquare] & Board.BLACK_FLAG) != 0) {
            // black piece
            byte capturedPiece = board.board[targetSquare];
            if ((targetSquare & 0x70) == 0x70) {
              // promotion
              tokens.addPending(currentSquare, targetSquare, 0x21, capturedPiece);
              tokens.addPending(currentSquare, targetSquare, 0x31, capturedPiece);
              tokens.addPending(currentSquare, targetSquare, 0x41, capturedPiece);
              tokens.addPending(currentSquare, targetSquare, 0x51, capturedPiece);
              promotionFound = true;
            } else {
              // normal black capture
              tokens.addPending(currentSquare, targetSquare, Board.PAWN, capturedPiece);
            }
          }
        }
      }
    }
    return tokens;
  }
  
  private TokenPool computeBlackMoves() {
    TokenPool tokens = new TokenPool();
    if (board.ply > 0)
      tokens.filter = board.undoStack[board.ply-1];
      
    // Black's castling masks are white's shifted up four bits: 2, 3 and 6 become 0x20, 0x30 and
    // 0x60, and the squares are white's plus 0x70.
    if ((board.castleRights & 0x20) == 0 && !board.isAttackedByWhite(0x74)) {
      // if the king has not moved and the short castle path is clear and not attacked, add a short castle
      if ((board.castleRights & 0x30) == 0 
          && board.board[0x77] == Board.BLACK_ROOK_CODE 
          && board.board[0x76] == 0 && board.board[0x75] == 0
        && !board.isAttackedByWhite(0x75) && !board.isAttackedByWhite(0x76)) {
        tokens.addToken(0x74, 0x76, -122);
      }
      // and to long castle
      if ((board.castleRights & 0x60) == 0 
          && board.board[0x70] == Board.BLACK_ROOK_CODE
          && (board.board[0x73] == 0 && board.board[0x72] == 0 && board.board[0x71] == 0)
          && !board.isAttackedByWhite(0x72) && !board.isAttackedByWhite(0x73)) {
        tokens.addToken(0x74, 0x72, -122);
      }
    }
    
    // check for en passant captures
    if (board.ply > 0) {
      targetSquare = board.undoStack[board.ply-1].to & 0x77;
      // This mirrors the white case: a white pawn whose to minus from is 32, for example 0x14 to
      // 0x34, lets a black pawn on 0x33 or 0x35 capture onto 0x24.
      if (board.board[targetSquare] == Board.WHITE_PAWN && (targetSquare - board.undoStack[board.ply-1].from) == 32) {
        if (((targetSquare + 1) & 0x88)==0 && board.board[targetSquare + 1] == Board.BLACK_PAWN_CODE) {
          tokens.addPending(targetSquare+1, targetSquare - 16, 9, Board.WHITE_PAWN);
        }
        if (((targetSquare - 1) & 0x88)==0 && board.board[targetSquare - 1] == Board.BLACK_PAWN_CODE) {
          tokens.addPending(targetSquare-1, targetSquare - 16, 9, Board.WHITE_PAWN);
        }
      }
    }

    // This uses the same 0x88 square walk as for white; 0x78 plus 7 plus one reaches 128 and ends
    // the loop.
    for (currentSquare=0; currentSquare < 128; currentSquare++) {
      if ((currentSquare & 0x88)!= 0) {
        currentSquare+=0x7;
        continue;
      } 
      if ((board.board[currentSquare] & Board.BLACK_FLAG) != 0) {
        // black piece
        if (board.board[currentSquare] != Board.BLACK_PAWN_CODE) {
          // not a pawn, regular movement
          // get list of deltas based on type of piece
          int[] offsets = DIRECTION_TABLE[board.board[currentSquare] & Board.PIECE_MASK];
          
          int offsetIndex = 0;
          // One-step pieces test each offset once, and the others slide until they reach an edge
          // or a piece.
          if ((board.board[currentSquare] & Board.ONE_STEP_MOVER)!=0) {
            // not sliding
            while (offsets[offsetIndex] != 0) {
              targetSquare = currentSquare + offsets[offsetIndex];
              if ((targetSquare & 0x88)==0 && (board.board[targetSquare] & Board.BLACK_FLAG)==0) {
                // target square does not have a black piece on it
                if (board.board[targetSquare] != 0) {
                  // white capture

                  tokens.addPending(currentSquare, targetSquare, board.board[currentSquare] & Board.PIECE_MASK, board.board[targetSquare]);
                } else {
                  // quiet move
                  tokens.addToken(currentSquare, targetSquare, board.board[currentSquare] & Board.PIECE_MASK);
                }
              }
              offsetIndex++;
            }
          } else {
            // sliding
            while (offsets[offsetIndex] != 0) {
              targetSquare = currentSquare + offsets[offsetIndex];
              // A white piece ends the ray after being added as a capture, and a black piece ends
              // it with no move.
              while ((targetSquare & 0x88)==0 && (board.board[targetSquare] & Board.BLACK_FLAG)==0) {
                if (board.board[targetSquare] != 0) {
                  // white piece
                  tokens.addPending(currentSquare, targetSquare, board.board[currentSquare] & Board.PIECE_MASK, board.board[targetSquare]);
                  break;
                }
                // quiet move
                tokens.addToken(currentSquare, targetSquare, board.board[currentSquare] & Board.PIECE_MASK);
                targetSquare += offsets[offsetIndex];
              }
              offsetIndex++;
            }
          }
        } else {
          // special mechanics for pawn moves
          
          // single/double move
          targetSquare = currentSquare - 16;
          if (board.board[targetSquare] == 0) {
            // Black moves down the board, so it promotes on rank 0, where target & 0x70 is 0.
            if ((targetSquare & 0x70) == 0x00) {
              // promotion
              // add promotion values for rook (0x41), bishop (0x31), knight (0x21), queen (0x51)
              tokens.addToken(currentSquare, targetSquare, 0x21);
              tokens.addToken(currentSquare, targetSquare, 0x31);
              tokens.addToken(currentSquare, targetSquare, 0x41);
              tokens.addToken(currentSquare, targetSquare, 0x51);
              promotionFound = true;
            } else {
              // normal unobstructed pawn move                
              tokens.addToken(currentSquare, targetSquare, Board.PAWN);
              // check if starting square, if so push twice
              if ((targetSquare & 0x70) == 0x50) {
                targetSquare-=0x10;
                if (board.board[targetSquare] == 0) {
                  // double move
                  tokens.addToken(currentSquare, targetSquare, Board.PAWN);
                }
              }
            }
          }
          
          // capture forward left
          targetSquare = currentSquare - 15;
          if ((targetSquare & 0x88) == 0 && (board.board[targetSquare] & Board.WHITE_FLAG) != 0) {
            // white piece
            byte capturedPiece = board.board[targetSquare];
            if ((targetSquare & 0x70) == 0x00) {
              // promotion
              tokens.addPending(currentSquare, targetSquare, 0x21, capturedPiece);
              tokens.addPending(currentSquare, targetSquare, 0x31, capturedPiece);
              tokens.addPending(currentSquare, targetSquare, 0x41, capturedPiece);
              tokens.addPending(currentSquare, targetSquare, 0x51, capturedPiece);
              promotionFound = true;
            } else {
              // normal capture
              tokens.addPending(currentSquare, targetSquare, Board.PAWN, capturedPiece);
            }
          }
  
          // capture forward right
          targetSquare = currentSquare - 17;
          if ((targetSquare & 0x88) == 0 && (board.board[targetSquare] & Board.WHITE_FLAG) != 0) {
            // white piece
            byte capturedPiece = board.board[targetSquare];
            if ((targetSquare & 0x70) == 0x00) {
              // promotion
              tokens.addPending(currentSquare, targetSquare, 0x21, capturedPiece);
              tokens.addPending(currentSquare, targetSquare, 0x31, capturedPiece);
              tokens.addPending(currentSquare, targetSquare, 0x41, capturedPiece);
              tokens.addPending(currentSquare, targetSquare, 0x51, capturedPiece);
              promotionFound = true;
            } else {
              // normal capture
              tokens.addPending(currentSquare, targetSquare, Board.PAWN, capturedPiece);
            }
          }
        } // end pawn mechanics
      } 
    } 
    return tokens;
  }
  
}
