/*
 * A plain stand-in for the game's server, which is not rebuilt here. It is a small working
 * replacement that lets the client run: it listens on 127.0.0.1, reads the client's frames and
 * answers each request from the state it keeps while it runs and from its own small world table.
 */
package server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The socket and dispatch core. One Session thread per client; every request runs under this
 * object's lock, so handlers share the accounts and the world without further locking.
 */
public class GameServer {
    /** Request types the client sends without waiting for a reply (PacketSender.ackTypes). */
    static final int[] ACK_TYPES = {215, 382, 383, 321, 358, 23, 8, 53, 9, 77, 187, 57, 191, 24, 63};

    static boolean verbose;
    final Accounts accounts = new Accounts();
    final List<Session> sessions = new ArrayList<Session>();
    private final Map<Integer, Handler> handlers = new HashMap<Integer, Handler>();
    private final ServerSocket socket;
    private final ChatHandler chat = new ChatHandler();

    public GameServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        register(new LoginHandler());
        register(new CityHandler());
        register(new TaskHandler());
        register(new BattleHandler());
        register(new TeamHandler());
        register(new GuildHandler());
        register(new RankHandler());
        register(chat);
        register(new MailHandler());
        register(new FriendHandler());
        register(new BoardHandler());
        register(new PkHandler());
        register(new AchievementHandler());
        register(new ItemHandler());
        register(new NpcHandler());
        register(new AuctionHandler());
    }

    private void register(Handler handler) {
        for (int type : handler.types()) {
            handlers.put(type, handler);
        }
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** Accepts clients on a daemon thread and returns at once (for tests). */
    public GameServer start() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "server-accept");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Session session = new Session(this, client);
                synchronized (this) {
                    sessions.add(session);
                }
                session.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    public void close() throws IOException {
        socket.close();
        synchronized (this) {
            for (Session s : new ArrayList<Session>(sessions)) {
                s.close();
            }
        }
    }

    synchronized void dispatch(Session s, int type, String body) {
        Handler handler = handlers.get(type);
        try {
            if (handler != null) {
                handler.handle(s, type, body);
                return;
            }
        } catch (RuntimeException e) {
            e.printStackTrace(); // a request the state cannot answer still gets its frame below
        }
        // The client's queue waits for a frame of each type it sends outside ACK_TYPES: a request
        // no handler takes, or one a handler failed on, gets an empty one. No request of the
        // jobs here comes this way: 26 (talk to a battle room's NPC) needs NPCs that no battle
        // room has; 385 (公会副本's task list) comes from an NPC menu entry no NPC's pattern
        // offers, and an empty list would show 没有可接任务了; 387, 388 and 389 belong to the team
        // task battles (modes 4 and 5), which start only from the team and guild task lists (381,
        // 385), and this world has no such tasks.
        if (!isAck(type)) {
            s.reply(type, "");
        }
    }

    synchronized void closed(Session s) {
        sessions.remove(s);
        chat.left(s);
        if (s.role != null && s.role.session == s) { // not when the role was taken over by a new login
            CityHandler.leaveRoom(this, s);
            TeamHandler.leave(s.role);
            PkHandler.leave(s.role);
            s.role.session = null;
        }
        s.role = null;
    }

    static boolean isAck(int type) {
        for (int t : ACK_TYPES) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    /** The sessions whose role stands in the given city room. */
    List<Session> inRoom(int map, int room) {
        List<Session> list = new ArrayList<Session>();
        for (Session s : sessions) {
            if (s.role != null && s.role.inCity && s.role.map == map && s.role.room == room) {
                list.add(s);
            }
        }
        return list;
    }

    /** The online session of a role name (6-char key), or null. */
    Session online(String name) {
        for (Session s : sessions) {
            if (s.role != null && s.role.name.equals(name)) {
                return s;
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 1868);
        verbose = true;
        System.out.println("Stand-in game server listening on 127.0.0.1:" + server.port());
        server.acceptLoop();
    }
}
