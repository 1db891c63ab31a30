package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Issue 12: a task taken from an NPC shows in the task log ('9'); 放弃 there (352) removes it,
 * from the log and from the stand-in's record, and the NPC offers it again.
 */
public class TaskAbandonTest {
    @Test
    public void abandoningATaskInTheLogDropsIt() throws Exception {
        SocialDriver.enterCity("quits", "quits");
        PlayerData player = CityDriver.player();
        BattleDriver.acceptTask("杂货商");
        GameDriver.press(-7); // not now: the task stays taken
        BattleDriver.awaitCity();
        assertEquals(1, player.guildMembers.size());
        assertEquals(1, BattleDriver.tasks("quits").size());
        GameDriver.press(57); // '9': the task log
        CityDriver.awaitState(110);
        assertEquals("清剿野狼", GameDriver.game.assets.get(0).text);
        GameDriver.press(-5); // its buttons: 查看, 放弃
        GameDriver.press(-2);
        assertEquals("放  弃", GameDriver.game.assets.current().text);
        GameDriver.press(-5);
        CityDriver.awaitPopup("已经放弃了任务");
        assertEquals(0, player.guildMembers.size());
        assertEquals(0, BattleDriver.tasks("quits").size());
        GameDriver.waitFor("the NPC's mark: a task to give again", new GameDriver.Condition() {
            public boolean holds() {
                return BattleDriver.npc("杂货商").flagged;
            }
        });
    }
}
