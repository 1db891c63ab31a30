package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class BattleRulesTest {
    private static PlayerCharacter withFrames(PlayerCharacter c) {
        c.actionFrames = new byte[36][];
        for (int i = 0; i < c.actionFrames.length; i++) {
            c.actionFrames[i] = new byte[] {0, 1};
        }
        return c;
    }

    @Test
    public void statsWrittenOnThePlayerDriveDamageAndAttackBuffDoublesIt() {
        PlayerData attacker = new PlayerData();
        attacker.strength = 50;
        PlayerData target = new PlayerData();
        target.baseDefense = 20;
        target.armorTotal = 5;
        assertEquals(25, target.getDefense());
        // ratio 50*100/25 = 200, 200*200/100*200*50/(8*10000) = 50 at equal levels
        assertEquals(50, attacker.calculateDamage(target));
        attacker.setStatus(65, 30, 1, 0, 1);
        assertEquals(100, attacker.calculateDamage(target));
    }

    @Test
    public void dodgeComesFromSlot18AndTheAttackersSlot19CancelsIt() {
        PlayerCharacter defender = withFrames(new DragSprite());
        defender.statSlots[18].chance = 1;
        defender.statSlots[18].value = 100;
        Trap attacker = new Trap();
        assertTrue(defender.tryDodge(attacker));
        assertEquals(0, defender.action);
        attacker.statSlots[19].debuff = 100;
        assertFalse(defender.tryDodge(attacker));
        assertEquals(5, defender.action);
    }

    @Test
    public void poisonStopsHpAtZeroAndTheDeadTakeNoMoveOrder() {
        PlayerData player = new PlayerData();
        player.currentHp = 100;
        player.setStatus(26, 20, 500, 0, 1);
        for (int i = 0; i < 40; i++) {
            player.fillItems(new Vector());
        }
        assertEquals(0, player.currentHp);

        DragSprite ally = new DragSprite();
        ally.dead = true;
        ally.startDrag(500, 500, 0, null);
        assertTrue(ally.idle);
        ally.dead = false;
        ally.startDrag(500, 500, 0, null);
        assertFalse(ally.idle);
    }
}
