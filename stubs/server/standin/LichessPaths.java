// Part of the stand-in game server and lichess (see StandinServer): the lichess paths of both.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import standin.StandinServer.Account;
import standin.StandinServer.Request;

/**
 * The stand-in's lichess: the game server's lichess paths (token, options, pairing, the game poll)
 * and the lichess /api paths the app calls. It holds tokens per uuid and per account, a few users
 * of its own, arena tournaments timed from its start, and the players' games. Its opponents answer
 * a move after THINK_MS with the first legal move of the stand-in chess, so the first poll after
 * the player's move is answered "wait" (showing a draw offer that stands) and the next one "move".
 */
class LichessPaths {
    /** How long an opponent takes over a move, and the longest a poll is held. */
    static final long THINK_MS = 1500, HOLD_MS = 1000;
    static final int UNTIMED = Integer.MAX_VALUE;
    /** Option groups: name, display strings, values, spoken words, initial value. */
    static final String[][] OPTIONS = {
            {"bot", "Stockfish level 1\tStockfish level 3\tStockfish level 5", "ai1\tai3\tai5", "level one\tlevel three\tlevel five", "ai1"},
            {"color", "White\tBlack\tRandom", "w\tb\tr", "white\tblack\trandom", "w"},
            {"rated", "No\tYes", "0\t1", "no casual\tyes rated", "0"},
            {"time_control", "10+0\t15+10\t30+0", "1000\t1510\t3000", "ten\tfifteen\tthirty", "1000"},
            {"correspondence", "1 day\t3 days\t7 days\t14 days", "1\t3\t7\t14", "one\tthree\tseven\tfourteen", "3"},
            {"takeback", "No\tYes", "0\t1", "no\tyes", "0"}};

    static class User {
        final String id, name;
        final boolean followed, online;

        User(String name, boolean followed, boolean online) {
            this.id = name.toLowerCase();
            this.name = name;
            this.followed = followed;
            this.online = online;
        }
    }

    static class Tournament {
        final String id, name, perf;
        final int limit, increment, players;
        final boolean rated;
        final long startsAt, finishesAt;
        final Set<String> joined = new HashSet<>();

        Tournament(String id, String name, String perf, int limit, int increment, boolean rated, int players, long startsAt, long minutes) {
            this.id = id;
            this.name = name;
            this.perf = perf;
            this.limit = limit;
            this.increment = increment;
            this.rated = rated;
            this.players = players;
            this.startsAt = startsAt;
            this.finishesAt = startsAt + minutes * 60000;
        }
    }

    static class Game {
        final String id, token, speed;
        final User opponent;
        final boolean playerWhite, rated, timed;
        final long increment;
        final StandinChess chess = new StandinChess();
        long whiteMs, blackMs, turnStart = System.currentTimeMillis(), opponentDue = turnStart;
        /** "" while it goes on, else mate, stalemate, outoftime, resign, abort or draw. */
        String end = "", winner = "", drawOffer = "none";
        /** The opponent's last move while the player is to move, and the position before it. */
        StandinChess.Line opponentMove;
        String fenBefore;
        boolean streaming;

        Game(String id, String token, User opponent, boolean playerWhite, boolean rated, String speed, long limit, long increment) {
            this.id = id;
            this.token = token;
            this.opponent = opponent;
            this.playerWhite = playerWhite;
            this.rated = rated;
            this.speed = speed;
            this.timed = limit > 0;
            this.whiteMs = this.blackMs = limit;
            this.increment = increment;
        }

        boolean playerToMove() {
            return chess.whiteToMove() == playerWhite;
        }

        /** The time left to white or black now, the side to move losing what its turn has taken. */
        long left(boolean white, long now) {
            long ms = white ? whiteMs : blackMs;
            return chess.plies() >= 2 && white == chess.whiteToMove() ? ms - (now - turnStart) : ms;
        }
    }

    private final StandinServer server;
    private final Map<String, String> tokensByUuid = new HashMap<>();
    private final Map<Account, String> tokensByAccount = new HashMap<>();
    private final Set<String> tokens = new HashSet<>();
    private final Map<Account, Map<String, String>> options = new HashMap<>();
    private final List<User> users = Arrays.asList(new User("Alice", true, true), new User("Bob", true, true),
            new User("Carol", true, false), new User("Dave", false, true));
    private final List<Tournament> tournaments = new ArrayList<>();
    private final Map<String, Game> games = new LinkedHashMap<>();

    private LichessPaths(StandinServer server) {
        this.server = server;
        long now = System.currentTimeMillis();
        tournaments.add(new Tournament("hourRap1", "Hourly Rapid Arena", "rapid", 600, 0, true, 37, now - 600000, 60));
        tournaments.add(new Tournament("hourBlz1", "Hourly Blitz Arena", "blitz", 180, 2, true, 112, now - 1200000, 57));
        tournaments.add(new Tournament("rapShld1", "Rapid Shield Arena", "rapid", 600, 0, true, 21, now - 300000, 120));
        tournaments.add(new Tournament("dayRap01", "Daily Rapid Arena", "rapid", 600, 5, false, 4, now + 1800000, 60));
        tournaments.add(new Tournament("wkRap001", "Weekly Rapid Arena", "rapid", 900, 10, true, 9, now + 7200000, 90));
    }

    static void register(StandinServer server) {
        LichessPaths lichess = new LichessPaths(server);
        server.path("get151_verbal_lichess_token.php", lichess::token);
        server.path("lichess_callback.php", lichess::callback);
        server.path("get_lichess_disconnect.php", lichess::disconnect);
        server.path("get_verbal_lichess_options.php", lichess::getOptions);
        server.path("set_verbal_lichess_options.php", lichess::setOptions);
        server.path("get_verbal_rapid_game.php", lichess::rapidGame);
        server.path("get_verbal_friend_game.php", lichess::friendGame);
        server.path("kill_one_lichess_game_stream.php", lichess::killStream);
        server.path("get_verbal_lichess_opponent_move.php", lichess::poll);
        server.path("/api/tournament", lichess::tournaments);
        server.prefix("/api/tournament/", lichess::joinOrWithdraw);
        server.path("/api/rel/following", lichess::following);
        server.path("/api/users/status", lichess::status);
        server.path("/api/account/playing", lichess::playing);
        server.path("/api/board/seek", lichess::seek);
        server.prefix("/api/board/game/", lichess::boardGame);
    }

    // ---- the game server's lichess paths ----

    private synchronized Object token(Request request) {
        JsonObject reply = new JsonObject();
        Account account = server.account(request, reply);
        String token = tokensByUuid.get(request.field("u"));
        // The disconnect request sends only the cookie, so the token is tied to the account too.
        if (token != null) tokensByAccount.put(account, token);
        reply.addProperty("t", token == null ? "" : token);
        return reply;
    }

    /** Where lichess sends the browser once the user approves: a new token for the uuid in state. */
    private synchronized Object callback(Request request) {
        if (request.field("code").isEmpty() || request.field("state").isEmpty()) return "Missing code or state";
        String token = "lio_" + UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        tokensByUuid.put(request.field("state"), token);
        return "Verbal Chess is connected to your Lichess account. You may close this page.";
    }

    private synchronized Object disconnect(Request request) {
        JsonObject reply = new JsonObject();
        String token = tokensByAccount.remove(server.account(request, reply));
        if (token != null) {
            tokens.remove(token);
            tokensByUuid.values().remove(token);
        }
        reply.addProperty("disconnected", token != null);
        return reply;
    }

    private synchronized Map<String, String> options(Account account) {
        return options.computeIfAbsent(account, a -> {
            Map<String, String> initial = new HashMap<>();
            for (String[] group : OPTIONS) initial.put(group[0], group[4]);
            return initial;
        });
    }

    private Object getOptions(Request request) {
        JsonObject reply = new JsonObject();
        Map<String, String> chosen = options(server.account(request, reply));
        for (String[] group : OPTIONS) {
            reply.addProperty(group[0] + "_strings", group[1]);
            reply.addProperty(group[0] + "_values", group[2]);
            reply.addProperty(group[0] + "_words", group[3]);
            reply.addProperty(group[0] + "_initial", chosen.get(group[0]));
        }
        return reply;
    }

    private Object setOptions(Request request) {
        JsonObject reply = new JsonObject();
        Map<String, String> chosen = options(server.account(request, reply));
        for (String[] group : OPTIONS) {
            if (!Arrays.asList(group[2].split("\t")).contains(request.field(group[0]))) {
                return StandinServer.error("Unknown " + group[0] + " value: " + request.field(group[0]));
            }
        }
        for (String[] group : OPTIONS) chosen.put(group[0], request.field(group[0]));
        return reply;
    }

    /** Pairs the player with the first free online user: "" when nobody is free. */
    private synchronized Object rapidGame(Request request) {
        JsonObject reply = new JsonObject();
        Account account = server.account(request, reply);
        String token = tokensByAccount.get(account);
        if (token == null) return StandinServer.error("Not connected to Lichess");
        User opponent = null;
        for (User user : users) {
            if (opponent == null && free(user)) opponent = user;
        }
        reply.addProperty("gameid", opponent == null ? "" : newGame(token, opponent, options(account), "rapid").id);
        return reply;
    }

    /** Challenges a friend, who accepts when online and not playing: "" otherwise. */
    private synchronized Object friendGame(Request request) {
        JsonObject reply = new JsonObject();
        Account account = server.account(request, reply);
        String token = tokensByAccount.get(account);
        if (token == null) return StandinServer.error("Not connected to Lichess");
        User friend = user(request.field("friend"));
        if (friend == null) return StandinServer.error("No such user: " + request.field("friend"));
        reply.addProperty("gameid", free(friend) ? newGame(token, friend, options(account), "rapid").id : "");
        return reply;
    }

    private synchronized Object killStream(Request request) {
        JsonObject reply = new JsonObject();
        server.account(request, reply);
        Game game = games.get(request.field("gameid"));
        if (game == null) return StandinServer.error("No such game: " + request.field("gameid"));
        reply.addProperty("closed", game.streaming);
        game.streaming = false;
        return reply;
    }

    /** The app's long poll: held until the player is to move or the game ends, HOLD_MS at most. */
    private Object poll(Request request) throws InterruptedException {
        JsonObject reply = new JsonObject();
        Game game;
        synchronized (this) {
            String token = tokensByAccount.get(server.account(request, reply));
            game = games.get(request.field("gameid"));
            if (game == null || !game.token.equals(token)) {
                reply.addProperty("status", "error");
                reply.addProperty("message", token == null ? "Not connected to Lichess" : "No such game");
                return reply;
            }
            game.streaming = true;
        }
        long until = System.currentTimeMillis() + HOLD_MS;
        while (true) {
            synchronized (this) {
                settle(game);
                if (!game.end.isEmpty() || game.playerToMove() || System.currentTimeMillis() >= until) {
                    return state(game, reply);
                }
            }
            Thread.sleep(25);
        }
    }

    /** The poll's reply for the game as it stands (server-protocol §4.5). */
    private JsonObject state(Game game, JsonObject reply) {
        String status;
        switch (game.end) {
            case "": status = game.playerToMove() ? "move" : "wait"; break;
            case "resign": case "abort": case "draw": status = game.end; break;
            default: status = "gameover";
        }
        reply.addProperty("status", status);
        if (status.equals("resign") || status.equals("abort") || status.equals("draw")) return reply;
        boolean showMove = game.opponentMove != null && !status.equals("wait");
        if (status.equals("gameover")) {
            reply.addProperty("gameover", game.winner.isEmpty() ? "draw (" + game.end + ")" : game.winner);
            reply.addProperty("eng_count", showMove ? 1 : 0);
            if (!showMove) return reply;
        }
        long now = System.currentTimeMillis();
        List<String> sans = game.chess.sans();
        reply.addProperty("draw", game.drawOffer);
        reply.addProperty("display_fen", showMove ? game.fenBefore : game.chess.fen());
        reply.addProperty("pgn", pgn(sans, 0));
        reply.addProperty("pgn_last10", pgn(sans, Math.max(0, sans.size() - 10)));
        reply.addProperty("opponent_time", game.timed ? Math.max(0, game.left(!game.playerWhite, now)) : UNTIMED);
        reply.addProperty("player_time", game.timed ? Math.max(0, game.left(game.playerWhite, now)) : UNTIMED);
        reply.addProperty("opponent", game.opponent.name);
        reply.addProperty("color", game.playerWhite ? "w" : "b");
        reply.addProperty("move_number", game.chess.plies() / 2 + 1);
        if (status.equals("wait")) return reply;
        JsonObject move = game.chess.reply(showMove ? game.opponentMove : null, showMove ? game.fenBefore : game.chess.fen());
        for (String name : move.keySet()) reply.add(name, move.get(name));
        return reply;
    }

    // ---- lichess.org ----

    private synchronized Object tournaments(Request request) {
        // Lichess serves its tournament list without any token, but here a request without a known
        // bearer token gets an error. Lichess also lists recent finished tournaments under
        // "finished", which this reply leaves out.
        if (!tokens.contains(bearer(request))) return StandinServer.error("No such token");
        JsonObject reply = new JsonObject();
        JsonArray started = new JsonArray(), created = new JsonArray();
        long now = System.currentTimeMillis();
        for (Tournament tournament : tournaments) {
            if (tournament.finishesAt <= now) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("id", tournament.id);
            entry.addProperty("fullName", tournament.name);
            entry.addProperty("nbPlayers", tournament.players + tournament.joined.size());
            entry.addProperty("rated", tournament.rated);
            entry.addProperty("startsAt", tournament.startsAt);
            entry.addProperty("finishesAt", tournament.finishesAt);
            entry.addProperty("minutes", (tournament.finishesAt - tournament.startsAt) / 60000);
            JsonObject clock = new JsonObject(), variant = new JsonObject(), perf = new JsonObject();
            clock.addProperty("limit", tournament.limit);
            clock.addProperty("increment", tournament.increment);
            variant.addProperty("key", "standard");
            variant.addProperty("name", "Standard");
            perf.addProperty("key", tournament.perf);
            entry.add("clock", clock);
            entry.add("variant", variant);
            entry.add("perf", perf);
            (tournament.startsAt <= now ? started : created).add(entry);
        }
        reply.add("created", created);
        reply.add("started", started);
        return reply;
    }

    /** POST /api/tournament/{id}/join or /withdraw. */
    private synchronized Object joinOrWithdraw(Request request) {
        String token = bearer(request);
        if (!tokens.contains(token)) return StandinServer.error("No such token");
        String[] parts = request.path.substring("/api/tournament/".length()).split("/");
        Tournament tournament = null;
        for (Tournament t : tournaments) {
            if (t.id.equals(parts[0])) tournament = t;
        }
        if (tournament == null || parts.length != 2) return StandinServer.error("Not found");
        if (parts[1].equals("join")) {
            tournament.joined.add(token);
        } else if (parts[1].equals("withdraw")) {
            tournament.joined.remove(token);
        } else {
            return StandinServer.error("Not found");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", true);
        return reply;
    }

    /** The users the player follows, one JSON object a line (ndjson). */
    private synchronized Object following(Request request) {
        if (!tokens.contains(bearer(request))) return StandinServer.error("No such token");
        StringBuilder lines = new StringBuilder();
        for (User user : users) {
            if (!user.followed) continue;
            // Each line carries only the id and the username, where lichess sends a fuller user
            // record for each followed player.
            JsonObject line = new JsonObject();
            line.addProperty("id", user.id);
            line.addProperty("username", user.name);
            lines.append(line).append('\n');
        }
        return lines.toString();
    }

    private synchronized Object status(Request request) {
        JsonArray reply = new JsonArray();
        for (String id : request.field("ids").split(",")) {
            User user = user(id);
            if (user == null) continue;
            JsonObject entry = new JsonObject();
            entry.addProperty("id", user.id);
            entry.addProperty("name", user.name);
            if (user.online) entry.addProperty("online", true);
            reply.add(entry);
        }
        return reply;
    }

    /** The player's games that go on. */
    private synchronized Object playing(Request request) {
        String token = bearer(request);
        if (!tokens.contains(token)) return StandinServer.error("No such token");
        JsonArray playing = new JsonArray();
        for (Game game : games.values()) {
            settle(game);
            if (!game.token.equals(token) || !game.end.isEmpty()) continue;
            // Each entry leaves out fields that lichess sends for a game in progress, such as the
            // full id, the last move and the seconds left.
            JsonObject entry = new JsonObject(), variant = new JsonObject(), opponent = new JsonObject();
            entry.addProperty("gameId", game.id);
            entry.addProperty("fen", game.chess.fen());
            entry.addProperty("color", game.playerWhite ? "white" : "black");
            entry.addProperty("isMyTurn", game.playerToMove());
            entry.addProperty("rated", game.rated);
            entry.addProperty("speed", game.speed);
            variant.addProperty("key", "standard");
            variant.addProperty("name", "Standard");
            opponent.addProperty("id", game.opponent.id);
            opponent.addProperty("username", game.opponent.name);
            entry.add("variant", variant);
            entry.add("opponent", opponent);
            playing.add(entry);
        }
        JsonObject reply = new JsonObject();
        reply.add("nowPlaying", playing);
        return reply;
    }

    /** A correspondence seek, which the first stand-in user accepts at once. */
    private synchronized Object seek(Request request) {
        String token = bearer(request);
        if (!tokens.contains(token)) return StandinServer.error("No such token");
        if (request.field("days").isEmpty()) return StandinServer.error("Only correspondence seeks are served here");
        String color = request.field("color");
        boolean white = color.equals("white") || !color.equals("black") && games.size() % 2 == 0;
        Game game = new Game(id(), token, users.get(0), white, request.field("rated").equals("true"), "correspondence", 0, 0);
        games.put(game.id, game);
        JsonObject reply = new JsonObject();
        reply.addProperty("id", game.id);
        return reply;
    }

    /** POST /api/board/game/{id}/move/{uci}, /abort, /resign, /draw/{yes|no}. */
    private synchronized Object boardGame(Request request) {
        String[] parts = request.path.substring("/api/board/game/".length()).split("/");
        Game game = games.get(parts[0]);
        if (game == null || !game.token.equals(bearer(request)) || parts.length < 2) return StandinServer.error("Not found");
        settle(game);
        if (!game.end.isEmpty()) return StandinServer.error("Game already over");
        long now = System.currentTimeMillis();
        String argument = parts.length > 2 ? parts[2] : "";
        switch (parts[1]) {
            case "move":
                if (!game.playerToMove()) return StandinServer.error("Not your turn, or game already over");
                StandinChess.Line line = game.chess.find(argument);
                if (line == null) return StandinServer.error("Illegal move: " + argument);
                move(game, line, now);
                game.opponentMove = null;
                game.opponentDue = now + THINK_MS;
                break;
            case "abort":
                if (game.chess.plies() >= 2) return StandinServer.error("This game cannot be aborted");
                game.end = "abort";
                break;
            case "resign":
                game.end = "resign";
                game.winner = game.playerWhite ? "black" : "white";
                break;
            case "draw":
                // The opponent never offers a draw, and declines the player's offer by moving.
                if (!argument.equals("yes") && !argument.equals("no")) return StandinServer.error("Not found");
                if (argument.equals("yes")) game.drawOffer = "player";
                break;
            default:
                return StandinServer.error("Not found");
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("ok", true);
        return reply;
    }

    // ---- helpers ----

    /** Brings the game up to now: a flag fallen, or the opponent's move once it is due. */
    private void settle(Game game) {
        long now = System.currentTimeMillis();
        if (!game.end.isEmpty()) return;
        boolean white = game.chess.whiteToMove();
        if (game.timed && game.left(white, now) <= 0) {
            game.end = "outoftime";
            game.winner = white ? "black" : "white";
        } else if (!game.playerToMove() && now >= game.opponentDue) {
            game.fenBefore = game.chess.fen();
            game.opponentMove = game.chess.legal().get(0);
            game.drawOffer = "none";
            move(game, game.opponentMove, game.opponentDue);
        }
    }

    private void move(Game game, StandinChess.Line line, long at) {
        boolean white = game.chess.whiteToMove();
        if (game.timed && game.chess.plies() >= 2) {
            long left = game.left(white, at) + game.increment;
            if (white) game.whiteMs = left; else game.blackMs = left;
        }
        game.chess.play(line);
        game.turnStart = at;
        if (game.chess.over()) {
            game.end = game.chess.inCheck() ? "mate" : "stalemate";
            game.winner = game.chess.inCheck() ? (white ? "white" : "black") : "";
        }
    }

    private Game newGame(String token, User opponent, Map<String, String> chosen, String speed) {
        String color = chosen.get("color");
        boolean white = color.equals("w") || !color.equals("b") && games.size() % 2 == 0;
        String time = chosen.get("time_control");
        Game game = new Game(id(), token, opponent, white, chosen.get("rated").equals("1"), speed,
                Integer.parseInt(time.substring(0, 2)) * 60000L, Integer.parseInt(time.substring(2, 4)) * 1000L);
        games.put(game.id, game);
        return game;
    }

    private boolean free(User user) {
        if (!user.online) return false;
        for (Game game : games.values()) {
            settle(game);
            if (game.opponent == user && game.end.isEmpty()) return false;
        }
        return true;
    }

    private User user(String id) {
        for (User user : users) {
            if (user.id.equals(id.toLowerCase())) return user;
        }
        return null;
    }

    private String id() {
        return String.format("gm%06d", games.size() + 1);
    }

    private static String bearer(Request request) {
        String header = request.headers.getOrDefault("authorization", "");
        return header.startsWith("Bearer ") ? header.substring(7) : "";
    }

    /** Numbered moves from ply from: "1. e4 e5 2. Nf3", or "2... Nc6 3. Bb5". */
    static String pgn(List<String> sans, int from) {
        StringBuilder pgn = new StringBuilder();
        for (int i = from; i < sans.size(); i++) {
            if (i % 2 == 0) pgn.append(i / 2 + 1).append(". ");
            else if (i == from) pgn.append(i / 2 + 1).append("... ");
            pgn.append(sans.get(i)).append(' ');
        }
        return pgn.toString().trim();
    }
}
