package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Issue 12: a task taken from an NPC, started for its copper, its monsters killed in its battle
 * map and handed in at the marked NPC: copper and experience rise by its reward, on the screen
 * and in the stand-in's record.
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
        BattleDriver.killAll();
        assertEquals(3, player.mount.statusCounters[2]);
        BattleDriver.awaitCity(); // the task done, the countdown ends the battle
        copper = player.energy;
        int exp = player.minDamage;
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
        assertEquals(exp + 50, player.minDamage);
        assertEquals(player.energy, BattleDriver.field("hunter", "copper"));
        assertEquals(player.minDamage, BattleDriver.field("hunter", "exp"));
        assertEquals(0, player.guildMembers.size());
    }
}
