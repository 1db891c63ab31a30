package unnamed;
import org.junit.Test;
import server.ServerAccess;
public class ZzSocialBScratch {
    static void dump(GameCanvas g) {
        System.out.println("STATE code=" + g.stateCode + " state=" + g.state + " changed=" + g.stateChanged + " widgets=" + g.assets.size() + " sel=" + g.assets.selectedIndex + " hero=" + g.assets.hasHero);
        for (int i = 0; i < g.assets.size(); i++) {
            AnchoredWidget w = g.assets.get(i);
            System.out.println("  [" + i + "] " + w.getClass().getSimpleName() + " type=" + w.getType() + " text=" + w.text + " en=" + w.enabled);
        }
        PlayerData p = g.mainScreen.player;
        System.out.println("  player " + p.anchorX + "," + p.anchorY + " guild=" + p.guildName + " rank=" + p.guildRank + " copper=" + p.energy);
    }
    static void walk(GameCanvas g, int key, boolean x, int target) {
        PlayerData p = g.mainScreen.player;
        g.keyPressed(key);
        for (int i = 0; i < 200; i++) {
            int v = x ? p.anchorX : p.anchorY;
            if (Math.abs(v - target) < 6) break;
            GameDriver.frames(1);
        }
        g.keyReleased(key);
        GameDriver.frames(3);
    }
    @Test
    public void explore() throws Exception {
        GameDriver.start();
        java.lang.reflect.Field vf = server.GameServer.class.getDeclaredField("verbose"); vf.setAccessible(true); vf.set(null, true);
        new SocialDriver.Peer("alice", "alice", false).close();
        ServerAccess.setRole(GameDriver.server, "alice_", 20, 25000);
        SocialDriver.Peer bob = new SocialDriver.Peer("bob", "bob", true);
        GameCanvas g = SocialDriver.enterCity("alice", "alice");
        dump(g);
        walk(g, -4, true, 240);
        walk(g, -2, false, 330);
        GameDriver.press(-5);
        final GameCanvas gg = g;
        GameDriver.waitFor("npc menu", new GameDriver.Condition() { public boolean holds() { return gg.stateCode == 105 && gg.stateChanged && !gg.assets.hasHero; }});
        dump(g);
        GameDriver.press(-2);
        GameDriver.press(-2);
        dump(g);
        GameDriver.press(-5);
        GameDriver.waitFor("create", new GameDriver.Condition() { public boolean holds() { return gg.stateCode == 70 && gg.stateChanged; }});
        dump(g);
        ((TextInputItem) g.assets.get(1)).setText("龙门");
        GameDriver.press(-6);
        GameDriver.frames(20);
        dump(g);
        System.out.println("server: " + ServerAccess.guildOf(GameDriver.server, "alice_"));
        GameDriver.press(-5);
        GameDriver.frames(20);
        dump(g);
        bob.send(162, "龙门");
        System.out.println("bob 162: " + bob.await(162));
        GameDriver.press(-7);
        GameDriver.press(-2);
        GameDriver.press(-2);
        dump(g);
        GameDriver.press(-5);
        GameDriver.press(-2);GameDriver.press(-2);GameDriver.press(-2);
        dump(g);
        GameDriver.press(-5);
        GameDriver.frames(20);
        dump(g);
        GameDriver.press(-4);
        GameDriver.frames(20);
        dump(g);
        GameDriver.press(-6);
        GameDriver.frames(5);
        dump(g);
        GameDriver.press(-2);
        GameDriver.press(-6);
        GameDriver.frames(20);
        dump(g);
        GameDriver.press(-6);
        GameDriver.press(-2);
        dump(g);
        GameDriver.press(-6);
        System.out.println("bob 164: " + bob.await(164));
        GameDriver.frames(20);
        dump(g);
        GameDriver.press(-7);
        GameDriver.frames(20);
        dump(g);
        System.out.println("server: " + ServerAccess.guildOf(GameDriver.server, "bob___"));
        GameDriver.press(-7);
        GameDriver.frames(20);
        dump(g);
    }
}
