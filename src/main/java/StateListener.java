/**
 * Callback interface whose implementers receive a ChessBoard state through onState.
 */
interface StateListener {
  void onState(ChessBoard state);
}
