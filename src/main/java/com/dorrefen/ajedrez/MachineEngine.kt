/*
 * Picks computer chess moves by driving a local Stockfish bridge with UCI text commands, alongside
 * pure helpers that build strength options, replay a move history onto a chesslib board, soften
 * beginner play with random alternatives and derive animation paths for the last move.
 * MachineEngine starts the bridge in its constructor and walks the uci, uciok, isready, readyok
 * handshake. It holds at most one search request until readyok arrives. Each search sends strength
 * options, then the position, then go, and resolves through finish on bestmove or through fail on
 * a timeout or bridge error. Cancel or any failure closes the engine for good.
 */
package com.dorrefen.ajedrez

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.github.bhlangonijr.chesslib.Board
import com.github.bhlangonijr.chesslib.Piece
import com.github.bhlangonijr.chesslib.PieceType
import com.github.bhlangonijr.chesslib.Square

/**
 * An Elo target turns strength limiting on and ignores skillLevel; without one, limiting is turned
 * off and skillLevel is used instead. Out-of-range values throw IllegalArgumentException, which
 * beginSearch turns into a failed result.
 */
internal fun machineStrengthCommands(eloTarget: Int?, skillLevel: Int): List<String> {
    if (eloTarget != null) {
        require(eloTarget in 1320..3190) { "Elo target must be between 1320 and 3190." }
        return listOf(
            "setoption name UCI_LimitStrength value true",
            "setoption name UCI_Elo value $eloTarget",
        )
    }
    require(skillLevel in 0..20) { "Invalid engine skill level." }
    return listOf(
        "setoption name UCI_LimitStrength value false",
        "setoption name Skill Level value $skillLevel",
    )
}

internal fun chooseMachineReply(
    legalMoves: List<String>,
    engineMove: String?,
    level: MachineLevel,
    random: () -> Double,
): String? {
    // A missing engine move, or one not in legalMoves, yields null rather than an illegal reply.
    if (engineMove == null || engineMove !in legalMoves) return null
    if (level.kind != "beginner" || legalMoves.size < 2) return engineMove
    // Beginners sometimes play a random other legal move instead of the engine's choice.
    val chooseEngineMove = random().coerceIn(0.0, 1.0) >= level.alternativeMoveChance
    if (chooseEngineMove) return engineMove
    val alternatives = legalMoves.filter { it != engineMove }
    if (alternatives.isEmpty()) return engineMove
    // Capping the draw just under 1.0 keeps the index below size even when random returns 1.0;
    // with 4 alternatives, a draw of 0.6 gives index 2.
    val index = (random().coerceIn(0.0, 0.999999999999) * alternatives.size).toInt()
    return alternatives[index]
}

/**
 * Each UCI string is matched case-insensitively against chesslib's legal move strings, so one
 * unmatched move makes the whole replay throw.
 */
internal fun machinePosition(fen: String, moves: List<String>): Board =
    Board().apply {
        loadFromFen(fen)
        moves.forEach { uci ->
            val move = legalMoves().firstOrNull { it.toString().equals(uci, ignoreCase = true) }
                ?: throw IllegalArgumentException("El historial de la partida contiene una jugada ilegal: $uci")
            doMove(move)
        }
    }

internal fun machineAnimationPaths(baseFen: String, moves: List<String>): List<MachineAnimationPath> {
    val uci = moves.lastOrNull() ?: return emptyList()
    // Replaying every move except the last leaves the moving piece still on its source square,
    // where it can be read.
    val before = machinePosition(baseFen, moves.dropLast(1))
    val from = uci.substring(0, 2)
    val to = uci.substring(2, 4)
    val piece = before.getPiece(Square.valueOf(from.uppercase()))
    if (piece == Piece.NONE) return emptyList()
    val paths = mutableListOf(MachineAnimationPath(from, to, piece))
    // Castling also moves the rook.
    if (piece.pieceType == PieceType.KING && from.first() == 'e' && to.first() in listOf('g', 'c')) {
        val rookFrom = if (to.first() == 'g') "h${from[1]}" else "a${from[1]}"
        val rookTo = if (to.first() == 'g') "f${from[1]}" else "d${from[1]}"
        val rook = before.getPiece(Square.valueOf(rookFrom.uppercase()))
        if (rook != Piece.NONE) paths.add(MachineAnimationPath(rookFrom, rookTo, rook))
    }
    return paths
}

internal class MachineEngine(
    context: Context,
    private val onStatus: (String) -> Unit = {},
) : MachineEnginePort {
    // A request received before readyok, kept until the handshake finishes.
    private data class Pending(
        val fen: String,
        val moves: List<String>,
        val eloTarget: Int?,
        val skillLevel: Int,
        val depth: Int,
        val moveTimeMs: Long,
        val timeoutMs: Long,
        val result: (Result<String?>) -> Unit,
    )

    private val main = Handler(Looper.getMainLooper())
    private var bridge: LocalStockfishBridge? = null
    private var callback: ((Result<String?>) -> Unit)? = null
    private var pending: Pending? = null
    // Raised on each search and on cancel; a timeout runnable compares it with its captured token,
    // so a timer left from an earlier search does nothing.
    private var searchId = 0L
    private var closed = false
    @Volatile private var ready = false
    private var searchTimeout: Runnable? = null
    // Posted for 15 seconds in init, and removed on readyok or close.
    private val startupTimeout = Runnable {
        fail("El motor tardó demasiado en iniciar. Volvé a intentarlo.")
    }

    init {
        onStatus("loading")
        val applicationContext = context.applicationContext
        bridge = LocalStockfishBridge(
            context = applicationContext,
            listener = object : LocalStockfishBridge.Listener {
                override fun onHostReady() {
                    send("uci")
                }

                override fun onLine(line: String) {
                    // Every line is handled on the main looper, so the search state below is only
                    // changed there.
                    main.post {
                        when {
                            line == "uciok" -> send("isready")
                            // ready never goes back to false, and a queued request starts as soon
                            // as the handshake ends.
                            line == "readyok" -> {
                                ready = true
                                main.removeCallbacks(startupTimeout)
                                onStatus("ready")
                                pending?.let {
                                    pending = null
                                    beginSearch(it)
                                }
                            }
                            line.startsWith("bestmove ") -> {
                                // "0000" is the UCI null move: no move available.
                                val move = line.split("\\s+".toRegex()).getOrNull(1)
                                    ?.takeUnless { it == "0000" }
                                finish(Result.success(move))
                            }
                        }
                    }
                }

                override fun onError(message: String) {
                    main.post { fail("No se pudo iniciar el motor: $message") }
                }
            },
        )
        main.postDelayed(startupTimeout, 15_000L)
    }

    override fun search(
        fen: String,
        moves: List<String>,
        eloTarget: Int?,
        skillLevel: Int,
        depth: Int,
        moveTimeMs: Long,
        timeoutMs: Long,
        result: (Result<String?>) -> Unit,
    ) {
        if (closed) {
            result(Result.failure(IllegalStateException("Engine is closed.")))
            return
        }
        // Only one search may run at a time; busy, closed or out-of-range calls are reported
        // through result rather than thrown.
        if (callback != null || pending != null) {
            result(Result.failure(IllegalStateException("A search is already active.")))
            return
        }
        if (eloTarget != null && eloTarget !in 1320..3190) {
            result(Result.failure(IllegalArgumentException("Elo target must be between 1320 and 3190.")))
            return
        }
        val request = Pending(fen, moves.toList(), eloTarget, skillLevel, depth, moveTimeMs, timeoutMs, result)
        // Before readyok the request waits in pending, and the readyok handler starts it.
        if (!ready) {
            pending = request
            return
        }
        beginSearch(request)
    }

    private fun beginSearch(request: Pending) {
        if (closed) {
            request.result(Result.failure(IllegalStateException("Engine is closed.")))
            return
        }
        searchId += 1
        val token = searchId
        // callback is set before any step that can fail, so finish can deliver those failures to
        // this request.
        callback = request.result
        onStatus("thinking")
        val strengthCommands = try {
            machineStrengthCommands(request.eloTarget, request.skillLevel)
        } catch (error: IllegalArgumentException) {
            finish(Result.failure<String?>(error))
            return
        }
        strengthCommands.forEach { command ->
            if (!send(command)) {
                finish(Result.failure<String?>(IllegalArgumentException("Invalid engine strength setting.")))
                return
            }
        }
        val position = buildString {
            append("position fen ").append(request.fen)
            if (request.moves.isNotEmpty()) {
                append(" moves ").append(request.moves.joinToString(separator = " "))
            }
        }
        if (!send(position)) {
            finish(Result.failure<String?>(IllegalArgumentException("Invalid FEN or UCI history.")))
            return
        }
        val timeout = Runnable {
            if (token == searchId) fail("Engine search timed out. Retry.")
        }
        searchTimeout = timeout
        // The timeout is armed before go is sent, so a search that never answers still fails.
        main.postDelayed(timeout, request.timeoutMs)
        if (!send("go depth ${request.depth} movetime ${request.moveTimeMs}")) {
            finish(Result.failure<String?>(IllegalStateException("Could not start engine search.")))
        }
    }

    override fun cancel() {
        searchId += 1
        // Raising searchId and removing the timer stop a pending timeout; both queued and active
        // callers then receive InterruptedException before the engine closes.
        searchTimeout?.let(main::removeCallbacks)
        searchTimeout = null
        pending?.let {
            pending = null
            it.result(Result.failure(InterruptedException("Search cancelled.")))
        }
        callback?.let {
            callback = null
            it(Result.failure(InterruptedException("Búsqueda cancelada.")))
        }
        close()
    }

    fun close() {
        // close is idempotent and notifies no callbacks, so any caller still waiting is failed by
        // cancel or fail first.
        if (closed) return
        closed = true
        main.removeCallbacks(startupTimeout)
        searchTimeout?.let(main::removeCallbacks)
        bridge?.close()
        bridge = null
    }

    private fun send(command: String): Boolean = bridge?.send(command) == true

    private fun finish(result: Result<String?>) {
        searchTimeout?.let(main::removeCallbacks)
        searchTimeout = null
        val done = callback
        // callback is cleared before it is invoked, so a search started from inside it is not
        // rejected as busy.
        callback = null
        onStatus(if (result.isSuccess) "ready" else "error")
        done?.invoke(result)
    }

    private fun fail(message: String) {
        // After close, late timeouts and bridge errors are ignored; otherwise the queued request
        // and the active one both fail, then the engine closes.
        if (closed) return
        pending?.let {
            pending = null
            it.result(Result.failure(IllegalStateException(message)))
        }
        onStatus("error")
        finish(Result.failure<String?>(IllegalStateException(message)))
        close()
    }
}
