package unnamed;

import java.util.Vector;

public final class Behavior extends PlayerCharacter {

    public byte pattern = 0;
    public int baseId = 6010;
    public int rank = 0;
    public boolean flagged = false;
    private int cooldown = 0;
    public boolean active = false;

    public Behavior() {
        // The first action waits for a random delay.
        this.cooldown = GameUtils.randomInt(30, 70);
        this.kind = 3;
    }

    /**
     * battleId must lie between 6001 and 6017. Any other value indexes outside the 17-entry table.
     */
    public static final int getActionCode(int battleId) {
        return (new int[]{28, 26, 31, 32, 36, 34, 35, 37, 25, 27, 29, 30, 33, 42, 43, 44, 45})[battleId - 6001];
    }

    /**
     * pattern must lie between 0 and 18. A new table is built on every call.
     */
    public static final int[] getSequence(Behavior self) {
        int[][] sequences = new int[][]{{0, 1, 2, 3}, {0, 1, 3}, {0, 1, 5, 6, 3}, {0, 1, 4, 3}, {0, 1, 10, 11, 3}, {0, 1, 3}, {0, 1, 27, 3}, {0, 1, 10, 11, 3}, {0, 1, 3}, {0, 1, 11, 3}, {0, 1, 3}, {0, 1, 13, 15, 29, 3}, {0, 1, 21, 3}, {0, 1, 22, 3}, {0, 1, 3}, {0, 17, 3}, {0, 23, 3}, {0, 28, 1, 25, 3}, {0, 19, 3}};
        return sequences[self.pattern];
    }

    // Waits a random number of ticks, then picks the next action
    public final void tick(Vector walkAreas) {
        if (this.cooldown > 0) {
            --this.cooldown;
            this.actionFrame = 0;
        } else if (this.animationDone) {
            this.cooldown = GameUtils.randomInt(30, 70);

            switch (this.pattern) {
                case 1:
                case 5:
                case 8:
                case 10:
                    // Patterns 1, 5, 8 and 10 choose action 0 or 1; all others always use 0.
                    this.action = GameUtils.randomInt(0, 1) == 0 ? 0 : 1;
                    break;
                default:
                    this.action = 0;
                    break;
            }
        }
    }
}
