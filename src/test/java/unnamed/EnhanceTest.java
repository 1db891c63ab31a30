package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * Issues 13, 18: a new role's first 强化装备, its material's record (强化石) not yet cached: the
 * panel waits for the record (329), then shows with its 强化 button, and the enhance goes through.
 */
public class EnhanceTest {
    @Test
    public void firstEnhanceWaitsForTheMaterialAndGoesThrough() throws Exception {
        final GameCanvas game = ItemsDriver.enterCity("enhanc", "enhanc", 1002, 1); // 铁枪
        ItemsDriver.bag("enhanc").add(ItemsDriver.newItem(2001, 1)); // a 强化石 the client has not seen
        GameDriver.press(49); // '1': the bag
        ItemsDriver.settle();
        ItemsDriver.choose(1, "铁枪");
        ItemsDriver.choose(3, "强化装备");
        CityDriver.awaitState(91);
        ItemsDriver.settle();
        assertFalse(game.assets.hasHero); // the waiting popup gone
        assertEquals("强化", game.assets.current().text); // the button
        GameDriver.press(-5); // 强化
        CityDriver.awaitPopup("打造成功");
        assertEquals(1, game.enhanceScreen.equipment.durability);
    }
}
