// Part of the stand-in game server (see StandinServer): the engine and blindfold game paths.
package standin;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * The stand-in server's engine and blindfold games: each account's game options and games, the
 * moves of its stand-in engine (the first legal move of the list), the finished games' history and
 * their plies for review. No account is a subscriber, so a game with a subscriber choice (the
 * other engine, a skill other than zero, the two extra blindfold levels) ends at move 10.
 */
class EnginePaths {
    /** One option group: shown texts, values, spoken words, parallel; the first is the default. */
    static class Group {
        final String label;
        final List<String> strings, values, words;

        Group(String label, String strings, String values, String words) {
            this.label = label;
            this.strings = Arrays.asList(strings.split("\t"));
            this.values = Arrays.asList(values.split("\t"));
            this.words = Arrays.asList(words.split("\t"));
        }

        String shown(String value) {
            return label + ": " + strings.get(values.indexOf(value));
        }
    }

    static final Group BLIND = new Group("Blindness",
            "Pieces Share One Color\tTwo Color Disks\tOne Shared Disk Color (Subscribers)\tEmpty Board (Subscribers)",
            "2\t3\t4\t5", "pieces one color\ttwo color disks\tone disk\tempty board");
    static final Group ENGINE = new Group("Engine", "Komodo\tStockfish (Subscribers)", "komodo\tstockfish",
            "komodo\tstockfish");
    static final Group SKILL = new Group("Skill",
            "0 (Very Easy)\t5 (Subscribers)\t10 (Subscribers)\t15 (Subscribers)\t20 (Impossible to Beat, Subscribers)",
            "0\t5\t10\t15\t20", "zero\tfive\tten\tfifteen\ttwenty");
    static final Group COLOR = new Group("Color", "White\tBlack\tRandom", "w\tb\tr", "white\tblack\trandom");
    static final Group TAKEBACK = new Group("Take Back Delay", "1 Second\t2 Seconds\t3 Seconds\t5 Seconds",
            "1000\t2000\t3000\t5000", "one second\ttwo seconds\tthree seconds\tfive seconds");
    static final String[] NAMES = {"blind", "engine", "skill", "color", "takeback"};
    static final Group[] GROUPS = {BLIND, ENGINE, SKILL, COLOR, TAKEBACK};

    /** An engine or blindfold game. */
    static class Game {
        int id, level, takeback;
        boolean white, blindfold, limited, finished;
        String engine, skill, date, result = "*";
        StandinChess chess = new StandinChess();
        /** The plies before the player's last move, for a take back. */
        int beforeLastMove;
        final List<Integer> froms = new ArrayList<>(), tos = new ArrayList<>();
        final List<String> promotions = new ArrayList<>(), fens = new ArrayList<>();

        void play(StandinChess.Line line) {
            chess.play(line);
            froms.add(line.from);
            tos.add(line.to);
            promotions.add(line.promotion);
            fens.add(line.fenAfter);
        }

        /** Takes back the plies after the first ones, and the end they may have brought. */
        void rollBack(int plies) {
            finished = false;
            result = "*";
            while (chess.plies() > plies) {
                chess.undo();
                int last = froms.size() - 1;
                froms.remove(last);
                tos.remove(last);
                promotions.remove(last);
                fens.remove(last);
            }
        }

        int playerMoves() {
            return white ? (chess.plies() + 1) / 2 : chess.plies() / 2;
        }

        /** Ends the game when the side to move has no move: mate or stalemate. */
        void checkOver() {
            if (!chess.over()) return;
            finished = true;
            result = !chess.inCheck() ? "1/2-1/2" : chess.whiteToMove() ? "0-1" : "1-0";
        }
    }

    private final StandinServer server;
    private final Map<StandinServer.Account, String[]> options = new HashMap<>();
    private final Map<StandinServer.Account, List<Game>> games = new HashMap<>();
    private int nextId = 1001;

    private EnginePaths(StandinServer server) {
        this.server = server;
    }

    static void register(StandinServer server) {
        EnginePaths paths = new EnginePaths(server);
        server.path("get18_game_in_progress.php", paths::inProgress);
        server.path("get39_blind_user_info.php", paths::userInfo);
        server.path("get7_blind_options_verbal.php", paths::optionLists);
        server.path("set39_blind_options.php", paths::saveOptions);
        server.path("get18_verbal_create_game.php", paths::createGame);
        server.path("get18_verbal_engine_move.php", paths::engineMove);
        server.path("get18_load_open_game.php", paths::loadGame);
        server.path("set18_game_ended.php", paths::gameEnded);
        server.path("get51_blind_history.php", paths::history);
        server.path("get39_blind_game.php", paths::reviewGame);
    }

    /** The account's options, in the order of NAMES; the first value of each group at first. */
    private String[] options(StandinServer.Account account) {
        return options.computeIfAbsent(account, a -> new String[]{"2", "komodo", "0", "w", "1000"});
    }

    private List<Game> games(StandinServer.Account account) {
        return games.computeIfAbsent(account, a -> new ArrayList<>());
    }

    /** The account's game of that id, or null. */
    private Game game(StandinServer.Account account, String id) {
        for (Game game : games(account)) {
            if (String.valueOf(game.id).equals(id)) return game;
        }
        return null;
    }

    private synchronized Object inProgress(StandinServer.Request request) {
        JsonObject reply = new JsonObject();
        String id = "0";
        for (Game game : games(server.account(request, reply))) {
            if (!game.finished) id = String.valueOf(game.id);
        }
        reply.addProperty("gameid", id);
        return reply;
    }

    private synchronized Object userInfo(StandinServer.Request request) {
        JsonObject reply = new JsonObject();
        String[] chosen = options(server.account(request, reply));
        for (int i = 0; i < NAMES.length; i++) {
            reply.addProperty(i == 0 ? "blindness" : NAMES[i], GROUPS[i].shown(chosen[i]));
        }
        return reply;
    }

    private synchronized Object optionLists(StandinServer.Request request) {
        JsonObject reply = new JsonObject();
        String[] chosen = options(server.account(request, reply));
        for (int i = 0; i < NAMES.length; i++) {
            reply.addProperty(NAMES[i] + "_strings", String.join("\t", GROUPS[i].strings));
            reply.addProperty(NAMES[i] + "_values", String.join("\t", GROUPS[i].values));
            reply.addProperty(NAMES[i] + "_words", String.join("\t", GROUPS[i].words));
            reply.addProperty(NAMES[i] + "_initial", chosen[i]);
        }
        return reply;
    }

    private synchronized Object saveOptions(StandinServer.Request request) {
        JsonObject reply = new JsonObject();
        StandinServer.Account account = server.account(request, reply);
        String[] sent = {request.field("blindfold"), request.field("engine"), request.field("skill"),
                request.field("color"), request.field("takeback")};
        for (int i = 0; i < NAMES.length; i++) {
            if (!GROUPS[i].values.contains(sent[i])) return StandinServer.error("Unknown " + NAMES[i] + " value: " + sent[i]);
        }
        options.put(account, sent);
        return reply;
    }

    private synchronized Object createGame(StandinServer.Request request) {
        JsonObject reply = new JsonObject();
        StandinServer.Account account = server.account(request, reply);
        String[] chosen = options(account);
        Game game = new Game();
        game.id = nextId++;
        game.blindfold = request.field("blindfold").equals("1");
        game.level = game.blindfold ? Integer.parseInt(chosen[0]) : 1;
        game.engine = chosen[1];
        game.skill = chosen[2];
        game.white = chosen[3].equals("r") ? ThreadLocalRandom.current().nextBoolean() : chosen[3].equals("w");
        game.takeback = Integer.parseInt(chosen[4]);
        // No account is a subscriber: a subscriber choice limits the game to 10 moves.
        game.limited = !game.engine.equals("komodo") || !game.skill.equals("0") || game.level > 3;
        game.date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        games(account).add(game);
        reply.addProperty("gameid", game.id);
        reply.addProperty("level", game.level);
        reply.addProperty("takeback", game.takeback);
        reply.addProperty("white", game.white ? 1 : 0);
        return reply;
    }

    /** The player's move (or "PLAYER"/"ENGINE" to open the game) and the engine's answer. */
    private synchronized Object engineMove(StandinServer.Request request) {
        Game game = game(server.account(request, new JsonObject()), request.field("gameid"));
        // A move that follows a take back may follow a retracted last move of the game.
        boolean takeback = request.field("takeback").equals("1");
        if (game == null || game.finished && !takeback) return StandinServer.error("No game in progress: " + request.field("gameid"));
        String fen = request.field("fen");
        int over = 0;
        if (!fen.equals("PLAYER") && !fen.equals("ENGINE")) {
            if (takeback) game.rollBack(game.beforeLastMove);
            StandinChess.Line move = game.chess.find(Integer.parseInt(request.field("from_square")),
                    Integer.parseInt(request.field("to_square")), request.field("promotion"));
            if (move == null) return StandinServer.error("Illegal move: " + request.field("san"));
            game.beforeLastMove = game.chess.plies();
            game.play(move);
            game.checkOver();
            if (!game.finished && game.limited && game.playerMoves() >= 10) {
                game.finished = true;
                over = 10;
            }
        }
        String fenBefore = game.chess.fen();
        StandinChess.Line answer = null;
        if (!game.finished && game.chess.whiteToMove() != game.white) {
            answer = game.chess.legal().get(0);
            game.play(answer);
            game.checkOver();
        }
        JsonObject reply = game.chess.reply(answer, fenBefore);
        if (over > 0) reply.addProperty("game_is_over", over);
        reply.addProperty("engine_source", ENGINE.strings.get(ENGINE.values.indexOf(game.engine)) + " (stand-in)");
        return reply;
    }

    /** An unfinished game as it stands, with the engine's last move to show again. */
    private synchronized Object loadGame(StandinServer.Request request) {
        Game game = game(server.account(request, new JsonObject()), request.field("gameid"));
        if (game == null || game.finished) return StandinServer.error("No game in progress: " + request.field("gameid"));
        int plies = game.chess.plies();
        StandinChess.Line last = null;
        String fenBefore = game.chess.fen();
        if (plies > 0 && game.chess.whiteToMove() == game.white) {
            fenBefore = plies > 1 ? game.fens.get(plies - 2) : new StandinChess().fen();
            last = new StandinChess(fenBefore).find(game.froms.get(plies - 1), game.tos.get(plies - 1), game.promotions.get(plies - 1));
        }
        JsonObject reply = game.chess.reply(last, fenBefore);
        reply.addProperty("level", game.level);
        reply.addProperty("takeback", game.takeback);
        reply.addProperty("white", game.white ? 1 : 0);
        return reply;
    }

    private synchronized Object gameEnded(StandinServer.Request request) {
        JsonObject reply = new JsonObject();
        Game game = game(server.account(request, reply), request.field("gameid"));
        if (game == null) return StandinServer.error("No such game: " + request.field("gameid"));
        game.finished = true;
        return reply;
    }

    /** The account's finished games that have moves, newest first. */
    private synchronized Object history(StandinServer.Request request) {
        JsonObject reply = new JsonObject();
        List<List<String>> columns = new ArrayList<>();
        for (int i = 0; i < 9; i++) columns.add(new ArrayList<>());
        List<Game> list = games(server.account(request, reply));
        for (int n = list.size() - 1; n >= 0; n--) {
            Game game = list.get(n);
            if (!game.finished || game.chess.plies() == 0) continue;
            String[] row = {String.valueOf(game.id), game.blindfold ? BLIND.strings.get(BLIND.values.indexOf(String.valueOf(game.level))) : "Regular Pieces",
                    String.valueOf((game.chess.plies() + 1) / 2), ENGINE.strings.get(ENGINE.values.indexOf(game.engine)).split(" ")[0],
                    game.skill, game.date, game.white ? "White" : "Black", game.result, "0"};
            for (int i = 0; i < 9; i++) columns.get(i).add(row[i]);
        }
        String[] names = {"id", "blindness", "moves", "engine", "skills", "date", "color", "score", "reveal"};
        reply.addProperty("game_count", columns.get(0).size());
        for (int i = 0; i < 9; i++) reply.addProperty(names[i], String.join("\t", columns.get(i)));
        return reply;
    }

    /** A game's plies for review; id "0" is the account's last game. */
    private synchronized Object reviewGame(StandinServer.Request request) {
        JsonObject reply = new JsonObject();
        StandinServer.Account account = server.account(request, reply);
        List<Game> list = games(account);
        Game game = request.field("id").equals("0") && !list.isEmpty() ? list.get(list.size() - 1) : game(account, request.field("id"));
        if (game == null || game.chess.plies() == 0) return StandinServer.error("No such game: " + request.field("id"));
        List<String> froms = new ArrayList<>(), tos = new ArrayList<>(), scores = new ArrayList<>();
        for (int i = 0; i < game.froms.size(); i++) {
            froms.add(String.valueOf(game.froms.get(i)));
            tos.add(String.valueOf(game.tos.get(i)));
            // The stand-in engine gives no scores.
            scores.add("-");
        }
        reply.addProperty("sans", String.join(",", game.chess.sans()));
        reply.addProperty("fens", String.join(",", game.fens));
        reply.addProperty("froms", String.join(",", froms));
        reply.addProperty("tos", String.join(",", tos));
        reply.addProperty("promotes", String.join(",", game.promotions));
        reply.addProperty("scores", String.join(",", scores));
        reply.addProperty("white", game.white ? 1 : 0);
        reply.addProperty("move_count", (game.chess.plies() + 1) / 2);
        return reply;
    }
}
