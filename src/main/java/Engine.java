/**
 * The chess engine. A worker thread searches the Board that think hands it and reports the move
 * to play to a MoveListener. The search is iterative deepening alpha-beta with a captures-only
 * quiescence search at the leaves. Moves come from MoveGenerator.computeMoves in TokenPool's
 * order, and Board's material and positional balance is the evaluation.
 */
class Engine implements Runnable {

    /**
     * The score of a side that is mated on the board. A mate further ahead scores one less per
     * ply, so only a mate by the move played scores exactly this much.
     */
    static final int MATE = 10000;
    private static final int INFINITY = 30000;
    private final MoveGenerator generator = new MoveGenerator();
    private final Move[] moves = { new Move() };
    private final Move iterationBest = new Move();
    private Thread thread = null;
    private boolean running = false;
    private boolean searchRequested = false;
    private boolean busy = false;
    private volatile boolean cancelled = false;
    private volatile boolean interrupted = false;
    private boolean firstIteration;
    private boolean aborted;
    private Board board = null;
    private MoveListener listener = null;
    private int nodeLimit = 0;
    private int timeLimit = 5000;
    private int depthLimit = 99;
    private long startTime;
    private int depth;
    private int nodes;

    public synchronized void start() {
        if (thread == null) {
            running = true;
            cancelled = false;
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Ends any search without a report, then waits until the worker thread has ended.
     */
    public void stop() {
        Thread worker;
        synchronized (this) {
            worker = thread;
            running = false;
            cancelled = true;
            notifyAll();
        }
        if (worker != null) {
            try {
                worker.join();
            } catch (InterruptedException e) {
            }
        }
        synchronized (this) {
            thread = null;
            searchRequested = false;
            busy = false;
        }
    }

    /**
     * Returns at once; the worker searches the live board and leaves it as it found it.
     */
    public synchronized void think(Board board, MoveListener listener) {
        this.board = board;
        this.listener = listener;
        interrupted = false;
        searchRequested = true;
        busy = true;
        notifyAll();
    }

    /**
     * True from think until the result is handed to the listener.
     */
    public synchronized boolean isBusy() {
        return busy;
    }

    /**
     * Makes a running search play the best move of its deepest finished iteration at once.
     */
    public synchronized void interrupt() {
        if (busy) {
            interrupted = true;
        }
    }

    /**
     * nodes limits the positions searched (0 for no limit), time is in ms and depth in plies.
     */
    public synchronized void setLimits(int nodes, int time, int depth) {
        nodeLimit = nodes;
        timeLimit = time;
        depthLimit = depth;
    }

    public void run() {
        while (true) {
            synchronized (this) {
                while (running && !searchRequested) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
                if (!running) {
                    return;
                }
                searchRequested = false;
            }
            int score = searchRoot();
            long time = System.currentTimeMillis() - startTime;
            // No longer busy, so the board that the listener repaints shows its cursor again. The
            // result is handed over under the lock, so whoever asks isBusy meanwhile waits until
            // the listener has taken it, and a key never meets the board between the two.
            synchronized (this) {
                busy = false;
                if (!cancelled) {
                    listener.onMoves(moves, score, time, depth, nodes, true);
                }
            }
        }
    }

    /**
     * Deepens one ply at a time until a limit is reached, and leaves the best move of the deepest
     * finished iteration in moves[0], or a null move when there is no legal move. Returns its
     * score from the side to move's view.
     */
    private int searchRoot() {
        startTime = System.currentTimeMillis();
        nodes = 0;
        depth = 0;
        Move best = moves[0];
        best.clear();
        int bestScore = 0;
        // Only stop() ends the first iteration early.
        firstIteration = true;
        aborted = false;
        for (int iteration = 1; iteration <= depthLimit && !stopped(); iteration++) {
            TokenPool pool = generator.computeMoves(board);
            // The previous iteration's best move is tried first.
            pool.begin(TokenPool.RULES_FIRST, best.isNullMove() ? null : best, null, null);
            int alpha = -INFINITY;
            boolean legal = false;
            MoveNode move;
            while ((move = pool.nextToken()) != null && !stopped()) {
                board.makeMove(move);
                if (!board.isKingInCheck(board.sideToMove ^ 1)) {
                    legal = true;
                    int score = -alphaBeta(iteration - 1, 1, -INFINITY, -alpha);
                    if (score > alpha && !aborted) {
                        alpha = score;
                        iterationBest.copyFrom(move);
                    }
                }
                board.undoMove();
            }
            // The pool's nodes are handed out again, so the best move lives in a Move of its own.
            pool.clearAll();
            if (aborted) {
                break;
            }
            if (!legal) {
                // Mated or stalemated: there is no move to play.
                return board.isKingInCheck(board.sideToMove) ? -MATE : 0;
            }
            best.copyFrom(iterationBest);
            bestScore = alpha;
            depth = iteration;
            firstIteration = false;
        }
        return bestScore;
    }

    private int alphaBeta(int depthLeft, int ply, int alpha, int beta) {
        if (depthLeft <= 0) {
            return quiesce(alpha, beta);
        }
        nodes++;
        TokenPool pool = generator.computeMoves(board);
        // Captures first, then the rest.
        pool.begin(TokenPool.CAPTURES_FIRST, null, null, null);
        boolean legal = false;
        MoveNode move;
        while (alpha < beta && (move = pool.nextToken()) != null && !stopped()) {
            board.makeMove(move);
            if (!board.isKingInCheck(board.sideToMove ^ 1)) {
                legal = true;
                int score = -alphaBeta(depthLeft - 1, ply + 1, -beta, -alpha);
                if (score > alpha) {
                    alpha = score;
                }
            }
            board.undoMove();
        }
        pool.clearAll();
        if (!legal) {
            // Mated at ply p scores p - 1 - MATE: -MATE right after the root's move.
            return board.isKingInCheck(board.sideToMove) ? ply - 1 - MATE : 0;
        }
        return alpha;
    }

    private int quiesce(int alpha, int beta) {
        nodes++;
        int standPat = board.materialBalance() + board.positionalBalance();
        if (standPat >= beta) {
            return beta;
        }
        if (standPat > alpha) {
            alpha = standPat;
        }
        TokenPool pool = generator.computeMoves(board);
        // Captures only, recaptures on the last move's square first.
        pool.begin(TokenPool.CAPTURES_ONLY, null, null, null);
        MoveNode move;
        while (alpha < beta && (move = pool.nextToken()) != null && !stopped()) {
            board.makeMove(move);
            if (!board.isKingInCheck(board.sideToMove ^ 1)) {
                int score = -quiesce(-beta, -alpha);
                if (score > alpha) {
                    alpha = score;
                }
            }
            board.undoMove();
        }
        pool.clearAll();
        return alpha;
    }

    /**
     * Once a limit is reached the rest of the search unwinds, and the unfinished iteration counts
     * for nothing.
     */
    private boolean stopped() {
        if (cancelled || !firstIteration && (interrupted
                || (nodeLimit > 0 && nodes >= nodeLimit)
                || System.currentTimeMillis() - startTime >= timeLimit)) {
            aborted = true;
        }
        return aborted;
    }
}
