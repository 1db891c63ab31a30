package unnamed;
import org.junit.Test;
public class ZzSocialScratch {
    static void dump(GameCanvas g) {
        System.out.println("STATE code=" + g.stateCode + " state=" + g.state + " changed=" + g.stateChanged + " widgets=" + g.assets.size() + " sel=" + g.assets.selectedIndex + " hero=" + g.assets.hasHero + " copper=" + g.mainScreen.player.energy);
        for (int i = 0; i < g.assets.size(); i++) {
            AnchoredWidget w = g.assets.get(i);
            System.out.println("  [" + i + "] " + w.getClass().getSimpleName() + " type=" + w.getType() + " text=" + w.text + " en=" + w.enabled);
        }
    }
    @Test
    public void explore() throws Exception {
        GameCanvas g = SocialDriver.enterCity("alice", "alice");
        SocialDriver.Peer bob = new SocialDriver.Peer("bob", "bob", true);
        SocialDriver.menu(4, -1); GameDriver.frames(10); dump(g);
        GameDriver.press(-5); GameDriver.frames(10); dump(g);
        GameDriver.press(-5); SocialDriver.type("bob"); GameDriver.press(-2); dump(g); GameDriver.press(-5); GameDriver.frames(10); dump(g);
        System.out.println("stats " + java.util.Arrays.toString(g.teamScreen.playerStats) + " " + g.teamScreen.selectedPlayer);
        GameDriver.press(-7); GameDriver.frames(10); dump(g);
        SocialDriver.menu(4, -1); GameDriver.frames(10);
        GameDriver.press(-2); GameDriver.press(-5); GameDriver.frames(10); dump(g);
        GameDriver.press(-2); GameDriver.press(-5); GameDriver.frames(10); dump(g);
        System.out.println("stats " + java.util.Arrays.toString(g.teamScreen.playerStats) + " " + g.teamScreen.selectedPlayer);
    }
}
