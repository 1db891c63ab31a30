package server;

/** For tests in other packages: a kept role set up as a job needs it (the stand-in has no other way to level). */
public final class ServerAccess {
    private ServerAccess() {
    }

    /** Sets the level and copper of a role (6-char key) the server keeps; reply 11 then gives them. */
    public static void setRole(GameServer server, String name, int level, int copper) {
        synchronized (server) {
            Role role = server.accounts.findRole(name);
            role.level = level;
            role.copper = copper;
        }
    }

    /** The guild name and rank (0 none .. 4 leader) the server keeps for a role. */
    public static String guildOf(GameServer server, String name) {
        synchronized (server) {
            Role role = server.accounts.findRole(name);
            return role.guild + ":" + role.guildRank;
        }
    }
}
