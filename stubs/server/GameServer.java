package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ChessGame;
import unnamed.MoveList;
import unnamed.SavedGame;

/**
 * Stand-in for the game server, which no registry serves: a plain HTTP server with its state in
 * memory that answers the client's binary requests (unnamed.Message in, the reply that
 * unnamed.ServerReply reads out). Players, messages, boards, seeks and games live here while it
 * runs; each game is kept on the project's own ChessGame, and "robot" plays the first legal move.
 * Start: java -cp target/classes server.GameServer PORT
 */
public class GameServer {
    static class Player {
        String id, name, password, email = "", phone = "", greeting = "";
        int points, finished;
        List<SavedGame> inbox = new ArrayList<SavedGame>();
    }

    /** One player's side of a seek and, once matched, of its game. */
    static class Seat {
        int id, time;
        Player player;
        String wanted;
        byte type, level;
        Seat other;
        Game game;
        boolean white, confirmed, declined;
        List<byte[]> moves = new ArrayList<byte[]>();
        SavedGame chat;
    }

    static class Game {
        int number;
        ChessGame board = new ChessGame(false);
        boolean over;
        Seat winner; // null with over set: a draw
    }

    private final Map<String, Player> players = new HashMap<String, Player>();
    private final Map<Integer, Seat> seats = new HashMap<Integer, Seat>();
    private final Map<Integer, List<SavedGame>> boards = new HashMap<Integer, List<SavedGame>>();
    private int nextId = 1;

    public static HttpServer start(int port) throws IOException {
        final GameServer state = new GameServer();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                synchronized (state) {
                    state.answer(new DataInputStream(ex.getRequestBody()), new DataOutputStream(bytes), ex);
                }
                // A network's delay: MicroEmulator shows a plain setCurrent later, from its event
                // queue, but an alert at once, so an answer faster than that queue would be covered
                // by the spinner shown just before the request.
                Thread.sleep(100);
                ex.sendResponseHeaders(200, bytes.size());
                ex.getResponseBody().write(bytes.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
            }
            ex.close();
        });
        http.start();
        return http;
    }

    public static void main(String[] args) throws IOException {
        int port = start(Integer.parseInt(args[0])).getAddress().getPort();
        System.out.println("Game server stand-in on 127.0.0.1:" + port);
    }

    private void answer(DataInputStream in, DataOutputStream out, HttpExchange ex) throws IOException {
        byte type = in.readByte();
        in.readUTF(); // client version
        byte sub = in.readByte();
        if (type == 1) {
            player(sub, in, out);
        } else if (type == 2) {
            seek(sub, players.get(in.readUTF()), in, out, ex);
        } else {
            Player p = players.get(in.readUTF());
            SavedGame chat = in.readBoolean() ? readSaved(in) : null;
            move(sub, p, chat, in, out);
        }
    }

    private static SavedGame readSaved(DataInputStream in) throws IOException {
        SavedGame s = new SavedGame();
        s.read(in);
        return s;
    }

    private static void head(DataOutputStream out, int type, int kind, String error) throws IOException {
        out.writeByte(type);
        out.writeByte(kind);
        out.writeByte(error == null ? 0 : 1);
        if (error != null) out.writeUTF(error);
    }

    private Player byName(String name) {
        for (Player p : players.values()) if (p.name.equals(name)) return p;
        return null;
    }

    // ---- type 1: players, messages, stats
    private void player(byte sub, DataInputStream in, DataOutputStream out) throws IOException {
        switch (sub) {
        case 4:
            head(out, 1, 4, null);
            out.writeByte(11);
            out.writeUTF("");
            return;
        case 1:
        case 3: {
            String name = in.readUTF(), password = in.readUTF();
            Player p = byName(name);
            if (sub == 1 && p != null) {
                head(out, 1, 1, "The name " + name + " is taken.");
            } else if (sub == 3 && (p == null || !p.password.equals(password))) {
                head(out, 1, 3, "Wrong name or password.");
            } else {
                if (p == null) {
                    p = new Player();
                    p.id = "P" + nextId++;
                    p.name = name;
                    p.password = password;
                    players.put(p.id, p);
                }
                head(out, 1, sub, null);
                out.writeUTF(p.id);
            }
            return;
        }
        }
        Player p = players.get(in.readUTF());
        if (p == null) {
            head(out, 1, sub == 8 ? 9 : sub, "Unknown player.");
            return;
        }
        switch (sub) {
        case 2:
            head(out, 1, 2, null);
            out.writeUTF(p.name);
            break;
        case 6:
            p.email = in.readUTF();
            p.phone = in.readUTF();
            p.greeting = in.readUTF();
            head(out, 1, 6, null);
            break;
        case 5: {
            in.readByte(); // game type: the stand-in has one
            int rank = 1;
            for (Player q : players.values()) if (q.points > p.points) rank++;
            head(out, 1, 5, null);
            out.writeInt(p.finished);
            out.writeInt(p.points);
            out.writeUTF(Integer.toString(rank));
            out.writeUTF(p.finished + " games finished.");
            break;
        }
        case 8: {
            SavedGame msg = readSaved(in);
            byte code = in.readByte();
            if (code == 114) {
                Player to = byName(msg.recipient);
                if (to == null) {
                    head(out, 1, 9, "No player named " + msg.recipient + ".");
                    return;
                }
                to.inbox.add(msg);
            } else {
                board(code).add(msg);
            }
            list(p, code, out);
            break;
        }
        case 9:
            list(p, in.readByte(), out);
            break;
        }
    }

    private List<SavedGame> board(int code) {
        if (!boards.containsKey(code)) boards.put(code, new ArrayList<SavedGame>());
        return boards.get(code);
    }

    private void list(Player p, byte code, DataOutputStream out) throws IOException {
        List<SavedGame> items = code == 114 ? p.inbox : board(code);
        head(out, 1, 9, null);
        out.writeByte(code);
        out.writeInt(items.size());
        for (SavedGame s : items) s.write(out);
        if (code == 114) p.inbox = new ArrayList<SavedGame>();
    }

    // ---- type 2: finding and leaving a game
    private void seek(byte sub, Player p, DataInputStream in, DataOutputStream out, HttpExchange ex) throws IOException {
        if (sub == 1) {
            Seat s = new Seat();
            s.id = nextId++;
            s.player = p;
            s.wanted = in.readUTF();
            s.type = in.readByte();
            s.level = in.readByte();
            s.time = in.readInt();
            seats.put(s.id, s);
            if (s.wanted.equals("robot")) {
                Seat robot = new Seat();
                robot.confirmed = true;
                match(s, robot);
            } else {
                for (Seat w : seats.values()) {
                    if (w != s && w.other == null && !w.declined && w.type == s.type && w.player != p
                            && (s.wanted.equals("") ? w.wanted.equals("")
                                : s.wanted.equals(w.player.name) && w.wanted.equals(p.name))) {
                        match(w, s);
                        break;
                    }
                }
            }
            head(out, 2, 1, null);
            out.writeInt(s.id);
            out.writeByte(1);
            return;
        }
        Seat s = seats.get(in.readInt());
        if (s == null || s.player != p) {
            head(out, 2, sub, "Unknown game.");
            return;
        }
        switch (sub) {
        case 4:
            if (s.other == null || s.other.declined) {
                head(out, 2, 4, null);
                out.writeInt(s.id);
                out.writeByte(s.other == null ? 1 : 4);
                if (s.other != null) seats.remove(s.id);
            } else {
                Seat first = s.white ? s : s.other;
                head(out, 2, 5, null);
                out.writeInt(s.id);
                out.writeInt(s.game.number);
                out.writeByte(s.white ? 1 : 0);
                out.writeUTF(s.other.player == null ? "robot" : s.other.player.name);
                out.writeInt(s.other.player == null ? 0 : s.other.player.points);
                out.writeByte(s.level);
                out.writeInt(first.time);
                out.writeByte(s.type);
                out.writeUTF(ex.getRequestHeaders().getFirst("Host"));
            }
            break;
        case 2:
            if (s.other != null && s.other.declined) {
                head(out, 2, 2, "Opponent declined the game.");
                seats.remove(s.id);
                break;
            }
            s.confirmed = true;
            head(out, 2, 2, null);
            out.writeInt(s.id);
            out.writeByte(s.other != null && s.other.confirmed ? 2 : 1);
            out.writeByte(s.type);
            break;
        case 3:
            s.declined = true;
            if (s.other == null) seats.remove(s.id);
            head(out, 2, 3, null);
            out.writeInt(s.id);
            break;
        case 7:
            if (s.game != null && !s.game.over) end(s, s.other);
            head(out, 2, 7, null);
            out.writeInt(s.id);
            break;
        }
    }

    /** The seek that waited plays white and moves first. */
    private void match(Seat waiting, Seat late) {
        Game g = new Game();
        g.number = nextId++;
        waiting.other = late;
        late.other = waiting;
        waiting.game = late.game = g;
        waiting.white = waiting.player != null;
        late.white = !waiting.white;
    }

    /** Ends the game that seat s plays; a null winner is a draw: 2 points a win, 1 a draw. */
    private void end(Seat s, Seat winner) {
        s.game.over = true;
        s.game.winner = winner;
        for (Seat q : new Seat[] {s, s.other}) {
            if (q.player == null) continue;
            q.player.finished++;
            q.player.points += winner == null ? 1 : q == winner ? 2 : 0;
        }
    }

    // ---- type 3: moves
    private void move(byte sub, Player p, SavedGame chat, DataInputStream in, DataOutputStream out) throws IOException {
        Seat s = seats.get(in.readInt());
        in.readInt(); // count
        if (s == null || s.player != p || s.game == null) {
            head(out, 3, sub, "Unknown game.");
            return;
        }
        if (chat != null && s.other.player != null) {
            if (s.other.chat == null) s.other.chat = chat;
            else s.other.chat.text += "\n" + chat.text;
        }
        if (sub == 2) {
            MoveList list = new MoveList();
            list.read(in);
            for (Object o : list.getMoveList()) play(s, (byte[]) o);
            if (s.other.player == null) robot(s.other);
        }
        if (sub == 8 || s.game.over && sub == 2) {
            head(out, 3, 8, null);
            writeChat(s, out);
            out.writeByte(s.game.winner == null ? 9 : s.game.winner == s ? 7 : 8);
            out.writeInt(p.points);
            return;
        }
        head(out, 3, sub, null);
        writeChat(s, out);
        if (sub == 4) {
            out.writeByte(s.moves.size());
            for (byte[] m : s.moves) out.write(m);
            out.writeByte(s.game.over ? 2 : s.moves.isEmpty() ? 1 : 0);
            s.moves.clear();
        } else {
            out.writeByte(0);
        }
    }

    private static void writeChat(Seat s, DataOutputStream out) throws IOException {
        out.writeBoolean(s.chat != null);
        if (s.chat != null) s.chat.write(out);
        s.chat = null;
    }

    /** Plays one move of seat s on the game's board and hands it to the other seat. */
    private byte play(Seat s, byte[] m) {
        if (s.game.over) return 2;
        byte result;
        try {
            result = s.game.board.play(m[0], m[1], m[2], m[3]);
        } catch (Exception e) {
            return 2;
        }
        if (result == 2) return result;
        s.other.moves.add(m);
        if (result == 3 || result == 4) end(s, s);
        if (result == 5) end(s, null);
        return result;
    }

    /** The robot plays the first move its board accepts, a promotion completed with a queen. */
    private void robot(Seat r) {
        for (byte i = 0; i < 64 && !r.game.over; i++) {
            for (byte j = 0; j < 64; j++) {
                byte result = play(r, new byte[] {(byte) (i / 8), (byte) (i % 8), (byte) (j / 8), (byte) (j % 8)});
                if (result == 0) play(r, new byte[] {(byte) (j / 8), (byte) (j % 8), 13, -9});
                if (result != 2) return;
            }
        }
    }
}
