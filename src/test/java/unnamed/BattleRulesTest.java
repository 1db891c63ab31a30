/*
 * Checks combat rules directly on character objects, without a running game. Status slots written
 * by setStatus or set field by field feed damage, defence, dodge and attack. Per-tick effects are
 * advanced by calling tick with an empty Vector, and the tests check HP and debuff expiry
 * afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class BattleRulesTest {
    /**
     * Fills each of the 36 action slots with the frame bytes 0 and 1, for tests whose calls change
     * the character's action.
     */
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
        // With status 65 set this way, the same attacker and target give twice the base damage: 50
        // becomes 100.
        attacker.setStatus(65, 30, 1, 0, 1);
        assertEquals(100, attacker.calculateDamage(target));
    }

    @Test
    public void dodgeComesFromSlot18AndTheTargetsDodgeDownCancelsIt() {
        PlayerCharacter defender = withFrames(new PlayerData());
        // A chance of 1 with a value of 100 is enough for the dodge to succeed, leaving action 0.
        defender.statSlots[18].chance = 1;
        defender.statSlots[18].value = 100;
        Trap attacker = new Trap();
        attacker.statSlots[19].debuff = 100; // the attacker's own dodge-down is not the target's
        assertTrue(defender.tryDodge(attacker));
        assertEquals(0, defender.action);
        defender.setStatus(19, 20, 100, 0, 1); // -闪, left by an earlier attacker
        assertFalse(defender.tryDodge(attacker));
        // A failed dodge leaves the defender in action 5.
        assertEquals(5, defender.action);
    }

    @Test
    public void attackDownFromAnAttackerLowersTheTargetsAttackNotItsOwn() {
        PlayerData attacker = new PlayerData();
        attacker.strength = 50;
        // These slot 5 values on the attacker make a hit lower the target's attack. The target
        // drops from 50 to 40 while the attacker still reports 50.
        attacker.statSlots[5].chance = 100;
        attacker.statSlots[5].value = 10;
        PlayerCharacter target = withFrames(new PlayerData());
        target.strength = 50;
        assertEquals(50, attacker.getAttackPower());
        assertFalse(target.tryDodge(attacker));
        assertEquals(40, target.getAttackPower()); // -攻
    }

    @Test
    public void poisonTicksEveryTwoSecondsAndDefenceAndDodgeDownRunOut() {
        PlayerCharacter monster = withFrames(new MonsterAi());
        monster.currentHp = 100;
        monster.baseDefense = 20;
        monster.setStatus(26, 20, 5, 0, 1);
        monster.setStatus(10, 1, 15, 0, 1);
        monster.setStatus(19, 1, 30, 0, 1);
        // Defence down 15 from status 10 takes the base of 20 to 5.
        assertEquals(5, monster.getDefense());
        for (int i = 0; i < 30; i++) { // 30 * 70 ms: one poison tick, and the 1 s debuffs are over
            monster.tick(new Vector());
        }
        // The single poison tick takes 5 HP, from 100 to 95.
        assertEquals(95, monster.currentHp);
        assertEquals(20, monster.getDefense());
        assertEquals(0, monster.statSlots[19].debuff);
    }

    @Test
    public void frameAndPartBytesFrom128UpReadAsTheirUnsignedValue() {
        PlayerCharacter c = new PlayerCharacter();
        // (byte) 128 holds -128 and (byte) 255 holds -1; toUnsigned adds 256 to negative bytes,
        // while 127 stays as it is.
        assertEquals(128, c.toUnsigned((byte) 128));
        assertEquals(255, c.toUnsigned((byte) 255));
        assertEquals(127, c.toUnsigned((byte) 127));
    }

    @Test
    public void poisonStopsHpAtZeroAndTheDeadTakeNoMoveOrder() {
        PlayerData player = new PlayerData();
        player.currentHp = 100;
        // A 500-point poison on 100 HP must stop at 0, not go negative; 40 ticks of 70 ms cover at
        // least one 2-second tick.
        player.setStatus(26, 20, 500, 0, 1);
        for (int i = 0; i < 40; i++) {
            player.tick(new Vector());
        }
        assertEquals(0, player.currentHp);

        DragSprite ally = new DragSprite();
        ally.dead = true;
        // A dead sprite ignores the move order and stays idle; once alive, the same call starts a
        // walk.
        ally.walkTo(500, 500, 0, null);
        assertTrue(ally.idle);
        ally.dead = false;
        ally.walkTo(500, 500, 0, null);
        assertFalse(ally.idle);
    }
}
