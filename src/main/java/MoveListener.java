interface MoveListener {
  // Called with chosen move.
  void onMoves(Move[] moves, int score, long nodes, int ply, int millis, boolean isSearchRunning);
}
