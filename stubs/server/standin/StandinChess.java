// Part of the stand-in game server and lichess (see StandinServer): the chess that both compute with.
package standin;

import com.google.gson.JsonObject;

import io.github.wolfraam.chessgame.ChessGame;
import io.github.wolfraam.chessgame.move.Move;
import io.github.wolfraam.chessgame.notation.NotationType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The stand-in server's chess, computed with io.github.wolfraam:chessgame: a game's legal moves in
 * the app's terms (squares a8 = 0 ... h1 = 63, castling as the king's two-square move, promotion as
 * its lowercase letter or " "), the position after each, and the app's move-reply object.
 */
public class StandinChess {
    /** One legal move as the app lists it. */
    public static class Line {
        public final int from, to;
        public final String san, verbal, promotion, uci, fenAfter;

        Line(int from, int to, String san, String verbal, String promotion, String uci, String fenAfter) {
            this.from = from;
            this.to = to;
            this.san = san;
            this.verbal = verbal;
            this.promotion = promotion;
            this.uci = uci;
            this.fenAfter = fenAfter;
        }
    }

    private ChessGame game;

    public StandinChess() {
        game = new ChessGame();
    }

    public StandinChess(String fen) {
        game = new ChessGame(fen);
    }

    public String fen() {
        return game.getFen();
    }

    public boolean whiteToMove() {
        return fen().split(" ")[1].equals("w");
    }

    public int plies() {
        return game.getMoves().size();
    }

    /** The SANs of the moves played, in order. */
    public List<String> sans() {
        return game.getNotationList(NotationType.SAN);
    }

    /** The legal moves of the side to move, in the order of their from and to squares; of the
     *  promotions on one square the queen comes first, as the app plays the first that matches. */
    public List<Line> legal() {
        List<Line> lines = new ArrayList<>();
        for (Move move : game.getLegalMoves()) lines.add(line(move));
        lines.sort(Comparator.comparingInt((Line line) -> line.from).thenComparingInt(line -> line.to).thenComparingInt(line -> "qrbn ".indexOf(line.promotion)));
        return lines;
    }

    /** The legal move with this UCI text ("e2e4", "e7e8q"), or null. */
    public Line find(String uci) {
        for (Line line : legal()) {
            if (line.uci.equals(uci)) return line;
        }
        return null;
    }

    /** The legal move between these app squares with this promotion entry, or null. */
    public Line find(int from, int to, String promotion) {
        String wanted = promotion == null || promotion.trim().isEmpty() ? " " : promotion.trim().substring(0, 1).toLowerCase();
        for (Line line : legal()) {
            if (line.from == from && line.to == to && line.promotion.equals(wanted)) return line;
        }
        return null;
    }

    public void play(Line line) {
        game.playMove(move(line.uci));
    }

    /** Takes back the last move played. */
    public void undo() {
        game = game.getSubset(game.getMoves().size() - 1);
    }

    public boolean inCheck() {
        return game.isKingAttacked();
    }

    /** Mate or stalemate: the side to move has no legal move. */
    public boolean over() {
        return game.getLegalMoves().isEmpty();
    }

    /**
     * The move-reply object: engine the opponent's move just played (or null), fenBefore the
     * position before it, and the legal moves of the side to move now.
     */
    public JsonObject reply(Line engine, String fenBefore) {
        JsonObject reply = new JsonObject();
        reply.addProperty("game_is_over", over() ? 1 : 0);
        reply.addProperty("player_in_check", inCheck() ? 1 : 0);
        reply.addProperty("player_score", "");
        reply.addProperty("engine_score", "");
        reply.addProperty("engine_source", "Stand-in engine");
        reply.addProperty("eng_count", engine == null ? 0 : 1);
        reply.addProperty("eng_fens", fenBefore);
        reply.addProperty("eng_froms", engine == null ? "" : String.valueOf(engine.from));
        reply.addProperty("eng_tos", engine == null ? "" : String.valueOf(engine.to));
        reply.addProperty("eng_sans", engine == null ? "" : engine.san);
        reply.addProperty("eng_verbal_sans", engine == null ? "" : engine.verbal);
        reply.addProperty("eng_promotion", engine == null ? "" : engine.promotion);
        List<Line> lines = legal();
        List<String> fens = new ArrayList<>(), froms = new ArrayList<>(), tos = new ArrayList<>(),
                sans = new ArrayList<>(), verbals = new ArrayList<>(), promotions = new ArrayList<>();
        for (Line line : lines) {
            fens.add(line.fenAfter);
            froms.add(String.valueOf(line.from));
            tos.add(String.valueOf(line.to));
            sans.add(line.san);
            verbals.add(line.verbal);
            promotions.add(line.promotion);
        }
        reply.addProperty("play_count", lines.size());
        reply.addProperty("play_fens", String.join(",", fens));
        reply.addProperty("play_froms", String.join(",", froms));
        reply.addProperty("play_tos", String.join(",", tos));
        reply.addProperty("play_sans", String.join(",", sans));
        reply.addProperty("play_verbal_sans", String.join("\t", verbals));
        reply.addProperty("play_promotion", String.join(",", promotions));
        return reply;
    }

    /** The app's square number of a square name such as "e4": a8 = 0 ... h1 = 63. */
    public static int square(String name) {
        return (7 - (name.charAt(1) - '1')) * 8 + (name.charAt(0) - 'a');
    }

    private Line line(Move move) {
        String uci = game.getNotation(NotationType.UCI, move);
        String san = game.getNotation(NotationType.SAN, move);
        ChessGame after = game.clone();
        after.playMove(move);
        String promotion = uci.length() > 4 ? uci.substring(4, 5) : " ";
        return new Line(square(uci.substring(0, 2)), square(uci.substring(2, 4)), san, spoken(san), promotion, uci, after.getFen());
    }

    private Move move(String uci) {
        return game.getMove(NotationType.UCI, uci);
    }

    /** Plain spoken words for a SAN: "Nxf3+" gives "knight takes f 3 check". */
    static String spoken(String san) {
        if (san.startsWith("O-O-O")) return "castle long" + (san.endsWith("#") ? " checkmate" : san.endsWith("+") ? " check" : "");
        if (san.startsWith("O-O")) return "castle short" + (san.endsWith("#") ? " checkmate" : san.endsWith("+") ? " check" : "");
        StringBuilder words = new StringBuilder(Character.isUpperCase(san.charAt(0)) ? "" : "pawn");
        for (char c : san.toCharArray()) {
            String word;
            switch (c) {
                case 'K': word = "king"; break;
                case 'Q': word = "queen"; break;
                case 'R': word = "rook"; break;
                case 'B': word = "bishop"; break;
                case 'N': word = "knight"; break;
                case 'x': word = "takes"; break;
                case '=': word = "promotes to"; break;
                case '+': word = "check"; break;
                case '#': word = "checkmate"; break;
                default: word = String.valueOf(c);
            }
            words.append(words.length() > 0 ? " " : "").append(word);
        }
        return words.toString();
    }

}
