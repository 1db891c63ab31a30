package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 偷袭: both sides enter the duel, each 攻 is resolved by the stand-in and shown to both, the winner is paid.
 * The hero is a role created in this session with a capital in its name (issue 18): its 攻 still
 * moves the other's HP bar on its screen. The other's 封 on the hero takes its own damage,
 * not that of the 攻 before it.
 */
public class PkDuelTest {
    @Test
    public void sneakAttackDuelEndsWithTheWinnersReward() throws Exception {
        final GameCanvas game = LoginDriver.loginForm();
        LoginDriver.register("duela", "duela");
        LoginDriver.shown(6);
        LoginDriver.createRole("Winner", 0);
        LoginDriver.shown(100);
        SocialDriver.Peer loser = BoardPkDriver.peerBeside(game, "duelb", "loser");
        GameDriver.waitFor("the other player beside the hero", new GameDriver.Condition() {
            public boolean holds() {
                PlayerData hero = game.mainScreen.player;
                PlayerCharacter other = game.cityScene.cityMap.allies.size() > 0
                    ? (PlayerCharacter) game.cityScene.cityMap.allies.elementAt(0) : null;
                return other != null && Math.abs(other.anchorX - hero.anchorX) < 30 && Math.abs(other.anchorY - hero.anchorY) < 20;
            }
        });
        int copper = game.mainScreen.player.energy;
        for (int i = 0; i < 20 && game.stateCode != 104; i++) {
            GameDriver.press(-5); // the player menu, once the hero faces the other player
        }
        GameDriver.press(-2);
        GameDriver.press(-2);
        GameDriver.press(-5); // 偷袭
        assertTrue(loser.await(183).startsWith("SYSTEM2|0|winner|"));
        GameDriver.waitFor("the duel", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 80 && game.pkScreen.fighters.size() == 2;
            }
        });
        PlayerCharacter other = (PlayerCharacter) game.pkScreen.fighters.elementAt(1);
        assertTrue(other.currentHp > 0);
        PlayerData hero = game.mainScreen.player;
        int full = hero.currentHp;
        loser.send(185, "winner|00000000|1|0"); // the other's 攻
        awaitHpBelow(hero, full);
        int hit = full - hero.currentHp;
        loser.send(185, "winner|00000000|4|0"); // its 封, half a 攻 at the stand-in
        awaitHpBelow(hero, full - hit);
        assertEquals(full - hit - hit / 2, hero.currentHp);
        for (int i = 0; i < 200 && game.stateCode == 80 && !game.assets.hasHero; i++) {
            GameDriver.press(-5); // 攻, whenever the gauge allows it
            GameDriver.frames(10);
        }
        assertEquals(0, other.currentHp); // its HP bar emptied by the hero's hits
        assertEquals("金钱:  +50", game.pkScreen.statusTexts[1]);
        assertEquals("功勋:  +5", game.pkScreen.statusTexts[2]);
        assertEquals(copper + 50, game.mainScreen.player.energy);
        GameDriver.press(-5);
        GameDriver.waitFor("the city again", new GameDriver.Condition() {
            public boolean holds() {
                return game.stateCode == 100 && game.stateChanged;
            }
        });
    }

    private static void awaitHpBelow(final PlayerData hero, final int hp) {
        GameDriver.waitFor("the hit on the hero's HP bar", new GameDriver.Condition() {
            public boolean holds() {
                return hero.currentHp < hp;
            }
        });
    }
}
