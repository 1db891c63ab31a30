package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Issue 11: walking in the city room stops at a blocked tile (the house right of the top-left corner). */
public class CityWalkBlockedTest {
    @Test
    public void aBlockedTileStopsTheWalk() throws Exception {
        SocialDriver.enterCity("walker", "walker");
        final PlayerData player = CityDriver.player();
        CityDriver.walkTo(60, 60); // row 1 of the stand-in's square: open cells 1-3, then the house
        final int y = player.anchorY;
        CityDriver.walk(-4, new GameDriver.Condition() {
            public boolean holds() {
                return player.anchorX >= 159;
            }
        });
        GameDriver.game.keyPressed(-4);
        GameDriver.frames(15);
        GameDriver.game.keyReleased(-4);
        assertEquals(159, player.anchorX); // the last px of the open cell left of the house
        assertEquals(y, player.anchorY);
        assertEquals(100, GameDriver.game.stateCode);
    }
}
