interface MoveListener {
  // Called with chosen move.
  void onMoves(Move[] moves, int score, long time, int depth, int nodes, boolean finished);
}
