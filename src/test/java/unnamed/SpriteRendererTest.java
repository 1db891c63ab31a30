package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpriteRendererTest {
    @Test
    public void walkGridFromTheRoomHeaderOpensAndBlocksSteps() {
        SpriteRenderer map = new SpriteRenderer(null);
        // 4 x 3 cells of 10 px: door 0 at (0,1), open cells (1,1), (2,1) and (1,2); one tile follows.
        assertEquals(1, map.parseRoomHeader("SYSTEM1|Room|4|3|10|0000A1100100|-1|0|1"));
        assertEquals(40, map.bounds[2]);
        PlayerData player = new PlayerData();
        player.setPosition(15, 15);
        assertFalse(player.moveWithCollision(10, 0, map.terrain)); // into open (2,1)
        assertEquals(25, player.anchorX);
        assertTrue(player.moveWithCollision(10, 0, map.terrain)); // (3,1) is blocked: stops at the edge
        assertEquals(29, player.anchorX);
        assertTrue(player.moveWithCollision(0, 10, map.terrain)); // (2,2) is blocked
        assertEquals(19, player.anchorY);
        player.setPosition(15, 15);
        assertFalse(player.moveWithCollision(0, 10, map.terrain)); // (1,2) is open
        player.setPosition(15, 15);
        assertFalse(player.moveWithCollision(-10, 0, map.terrain)); // the open door
        map.setDoor(0, false);
        player.setPosition(15, 15);
        assertTrue(player.moveWithCollision(-10, 0, map.terrain)); // the door closed
        assertEquals(10, player.anchorX);
    }
}
