package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 12: a task taken from an NPC, started for its copper, its monsters killed in its battle
 * map and handed in at the marked NPC: copper and experience rise by its reward, on the screen
 * and in the stand-in's record. The skill hint goes when the skill is used, and the last kill (39)
 * reaches the stand-in before the battle's finish (351) (issue 18).
 */
public class TaskHandInTest {
    @Test
    public void killingTheTasksMonstersAndHandingItInPaysItsReward() throws Exception {
        SocialDriver.enterCity("hunter", "hunter");
        PlayerData player = CityDriver.player();
        int copper = player.energy;
        BattleDriver.acceptTask("杂货商");
        assertEquals("进入此任务需要花费50铜币,是否要立即开始此任务?", CityDriver.popup());
        BattleDriver.startTask();
        assertEquals(copper - 50, player.energy);
        assertEquals(3, player.mount.statusCounters[1]); // 清除野狼:0/3
        final SpriteRenderer battle = GameDriver.game.fightScreen.battle;
        player.mana = 1000; // the skill gauge full: 绝技已就绪,按9键发动
        GameDriver.waitFor("the skill hint", new GameDriver.Condition() {
            public boolean holds() {
                return battle.hints[4];
            }
        });
        BattleDriver.faceMonster(BattleDriver.living(), 25);
        GameDriver.press(57); // '9': the skill, and the hint goes
        assertFalse(battle.hints[4]);
        java.io.ByteArrayOutputStream log = BattleDriver.serverLog();
        BattleDriver.killAll();
        assertEquals(3, player.mount.statusCounters[2]);
        BattleDriver.awaitCity(); // the task done, the countdown ends the battle
        String sent = log.toString("UTF-8");
        assertTrue(sent.lastIndexOf("<- 39 ") >= 0 && sent.lastIndexOf("<- 39 ") < sent.indexOf("<- 351 ")); // the last kill, then the finish
        copper = player.energy;
        int exp = player.exp;
        GameDriver.waitFor("the hand-in mark", new GameDriver.Condition() {
            public boolean holds() {
                return BattleDriver.npc("杂货商").active;
            }
        });
        Behavior npc = BattleDriver.npc("杂货商");
        CityDriver.walkTo(npc.anchorX - 20, npc.anchorY);
        // select on the marked NPC: 351, its thanks (27) paged through, 30 and the reward list closed
        for (int i = 0; i < 20 && player.mount != null; i++) {
            GameDriver.press(-5);
            GameDriver.frames(5);
        }
        assertEquals(copper + 200, player.energy);
        assertEquals(exp + 50, player.exp);
        assertEquals(player.energy, BattleDriver.field("hunter", "copper"));
        assertEquals(player.exp, BattleDriver.field("hunter", "exp"));
        assertEquals(0, player.guildMembers.size());
    }
}
