package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Issue 12: a monster's hit that takes the hero's HP to 0 kills it: above level 5 the death is
 * reported (71) and the stand-in takes its penalty (a tenth of the copper and exp), the task
 * fails and the hero is back in the city, where the task can be started again.
 */
public class BattleDeathTest {
    @Test
    public void theHeroDiesAtZeroHpAndLosesTheTask() throws Exception {
        SocialDriver.enterCity("dying", "dying");
        final PlayerData hero = CityDriver.player();
        setLevel(6); // levels a user would need hours for: deaths above level 5 are penalized
        BattleDriver.acceptTask("杂货商");
        BattleDriver.startTask();
        final int copper = hero.energy;
        assertEquals(copper, BattleDriver.field("dying", "copper"));
        for (int i = 0; i < 300 && !hero.dead; i++) {
            hero.currentHp = 1; // one hit is enough
            MonsterAi wolf = BattleDriver.living();
            BattleDriver.faceMonster(wolf, wolf.facingLeft ? -20 : 20);
            GameDriver.frames(2);
        }
        assertTrue("the hero died", hero.dead);
        assertEquals(0, hero.currentHp);
        GameDriver.waitFor("the death penalty (71)", new GameDriver.Condition() {
            public boolean holds() {
                return hero.energy == copper - copper / 10;
            }
        });
        assertEquals(copper - copper / 10, BattleDriver.field("dying", "copper"));
        BattleDriver.awaitCity();
        assertNull(hero.mount); // 任务 清剿野狼 失败
        assertEquals(1, hero.currentHp);
        assertEquals(0, ((int[]) BattleDriver.tasks("dying").get(0))[1]); // taken, not started: it can start again
    }

    private static void setLevel(int level) throws Exception {
        java.lang.reflect.Field f = ItemsDriver.role("dying").getClass().getDeclaredField("level");
        f.setAccessible(true);
        f.setInt(ItemsDriver.role("dying"), level);
        CityDriver.player().level = level;
    }
}
