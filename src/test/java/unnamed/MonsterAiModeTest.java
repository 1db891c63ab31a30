/*
 * With aiSwitch set to 1 and 50, updateAi leaves aiModelIndex at 0 while the hero stands 200 units
 * from the monster on its row, and sets it to 1 once the hero is 30 away.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MonsterAiModeTest {
    @Test
    public void monsterSwitchesAttackSetWhenTargetComesWithinSwitchDistance() {
        MonsterAi monster = new MonsterAi();
        monster.info.aiSwitch[0] = 1;
        monster.info.aiSwitch[1] = 50;
        monster.setPosition(100, 100);
        monster.bounds = new int[] {0, 0, 200, 200};
        PlayerData hero = new PlayerData();
        hero.setPosition(300, 100);
        monster.updateAi(hero);
        assertEquals(0, monster.aiModelIndex);
        hero.setPosition(130, 100);
        monster.updateAi(hero);
        assertEquals(1, monster.aiModelIndex);
    }
}
