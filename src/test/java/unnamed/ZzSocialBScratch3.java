package unnamed;
import org.junit.Test;
public class ZzSocialBScratch3 {
    @Test
    public void explore() throws Exception {
        GameDriver.start();
        java.lang.reflect.Field vf = server.GameServer.class.getDeclaredField("verbose"); vf.setAccessible(true); vf.set(null, true);
        SocialDriver.Peer bob = new SocialDriver.Peer("bob", "bob", true);
        GameCanvas g = SocialDriver.enterCity("alice", "alice");
        GameDriver.press(-7);
        GameDriver.press(-2);
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.frames(10);
        ZzSocialBScratch.dump(g);
        GameDriver.press(-5);
        GameDriver.frames(5);
        ZzSocialBScratch.dump(g);
        GameDriver.press(-5);
        GameDriver.frames(10);
        ZzSocialBScratch.dump(g);
        g.assets.get(0).text = "bob";
        GameDriver.press(-2);
        ZzSocialBScratch.dump(g);
        GameDriver.press(-5);
        System.out.println("bob 211: " + bob.await(211));
        GameDriver.frames(10);
        ZzSocialBScratch.dump(g);
        bob.send(212, "alice_");
        System.out.println("bob 212: " + bob.await(212));
        GameDriver.frames(10);
        ZzSocialBScratch.dump(g);
        for (int i = 0; i < 5 && g.stateCode != 100; i++) { GameDriver.press(-7); GameDriver.frames(5); System.out.println("code " + g.stateCode); }
        GameDriver.press(-7);
        GameDriver.press(-2);
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.frames(10);
        ZzSocialBScratch.dump(g);
        ScrollMenu m = (ScrollMenu) g.assets.get(0);
        System.out.println("rows " + m.getCount() + " " + m.getCell(0,0) + "/" + m.getCell(0,1) + " " + (m.getCount() > 1 ? m.getCell(1,0) + "/" + m.getCell(1,1) : ""));
        GameDriver.press(-2);
        GameDriver.press(-5);
        GameDriver.frames(5);
        ZzSocialBScratch.dump(g);
        for (int i = 0; i < 8 && !g.assets.get(2).text.equals("踢出队伍"); i++) GameDriver.press(-2);
        ZzSocialBScratch.dump(g);
        GameDriver.press(-5);
        System.out.println("bob 216: " + bob.await(216));
        GameDriver.frames(10);
        ZzSocialBScratch.dump(g);
        System.out.println("team " + g.mainScreen.player.teamMembers.size() + " leader " + g.mainScreen.player.teamLeader + " rank " + g.mainScreen.player.rankIndex);
    }
}
