package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 13: a weapon equipped from the bag replaces the worn one, and the character tab's attack follows it. */
public class EquipItemTest {
    @Test
    public void equippingTheIronSpearRaisesAttackByItsBonus() throws Exception {
        GameCanvas game = ItemsDriver.enterCity("equipa", "equipa", 1002, 1); // 铁枪, attack 25
        PlayerData player = game.mainScreen.player;
        assertEquals(10, player.getAttackPower()); // the 木枪 worn from the start
        GameDriver.press(49); // '1': the bag
        ItemsDriver.settle();
        ItemsDriver.choose(1, "铁枪");
        ItemsDriver.choose(3, "装备");
        ItemsDriver.settle();
        GameDriver.press(-3);
        GameDriver.press(-3); // the 角色信息 tab
        ItemsDriver.settle();
        assertEquals(19, game.stateCode);
        assertEquals(25, player.getAttackPower());
        assertEquals(1002, player.equippedItems[0].type);
        assertEquals(1, EnhanceScreen.countItems(player, 1001)); // the old weapon went into the bag
        assertEquals(1002, ((Integer) ItemsDriver.field(((Object[]) ItemsDriver.field(ItemsDriver.role("equipa"), "equipped"))[0], "type")).intValue());
    }
}
