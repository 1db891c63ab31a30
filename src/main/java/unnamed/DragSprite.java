/*
 * A character that walks toward a fixed point or another character, and can also trail beside a
 * leader. walkTo stores the destination, the target and the action to take on arrival, and leaves
 * the idle state. update then runs each tick and steers one axis at a time through setFacing and
 * setAction. It returns to idle when it reaches the point or comes within reach of the target.
 * followBehind is a separate per-tick routine that holds a slot 40 pixels beside a leader. The
 * anchor array holds the destination, while anchorX and anchorY hold the current position.
 */
package unnamed;

public final class DragSprite extends PlayerCharacter {
    public boolean following = false;
    /**
     * Destination as {x, y}; while a target is set, update overwrites it with the target's
     * position every tick.
     */
    private int[] anchor = new int[2];
    private PlayerCharacter target;
    /**
     * Action applied by update on arriving at a destination that has no target.
     */
    private int targetSide = 0;
    public boolean idle = true;
    public boolean arrived = false;
    /**
     * Read after startSequence in the idle state: travel resumes only when it is zero.
     */
    public int remaining = 0;

    public DragSprite() {
        kind = 2;
    }

    public final void walkTo(int x, int y, int side, PlayerCharacter target) {
        // Only the new destination is guarded by the dead check; the per-axis snap below runs
        // either way.
        if (!this.dead) {
            this.target = target;
            this.anchor[0] = x;
            this.anchor[1] = y;
            this.targetSide = side;
            GameUtils.randomInt(0, 1);
            this.idle = false;
        }

        // Within getMoveSpeed() on an axis, position and destination jump together on that axis.
        if (Math.abs(this.anchorX - x) <= this.getMoveSpeed()) {
            this.anchor[0] = x;
            this.anchorX = x;
        }

        if (Math.abs(this.anchorY - y) <= this.getMoveSpeed()) {
            this.anchor[1] = y;
            this.anchorY = y;
        }

    }

    public final void updateFacing(PlayerCharacter other) {
        if (other.anchorX < this.anchorX) {
            this.facingLeft = true;
        }

    }

    /**
     * Slot is 40 pixels to the leader's right when it faces left, else to its left. Example:
     * leader at (200,100) facing right gives slot (160,100); from (100,130) deltaX 60 beats deltaY
     * 30, the slot lies to the right, so direction 1 and action 1.
     */
    public final void followBehind(PlayerCharacter target) {
        int[] position = new int[2];
        if (target.facingLeft) {
            position[0] = target.anchorX + 40;
            position[1] = target.anchorY;
        } else {
            position[0] = target.anchorX - 40;
            position[1] = target.anchorY;
        }

        int deltaX = Math.abs(this.anchorX - position[0]);
        int deltaY = Math.abs(this.anchorY - position[1]);
        boolean aligned = false;
        if (deltaX <= this.getMoveSpeed() && deltaY <= this.getMoveSpeed()) {
            this.setPosition(position[0], position[1]);
            aligned = true;
        } else if (this.direction != 0 && this.direction != 1 || deltaX > this.getMoveSpeed() || deltaX <= 0) {
            if ((this.direction == 2 || this.direction == 3) && deltaY <= this.getMoveSpeed() && deltaY > 0) {
                this.setPosition(this.anchorX, position[1]);
            }
        } else {
            this.setPosition(position[0], this.anchorY);
        }

        if (aligned && target.action == 0) {
            this.setFacing(target.direction);
            this.facingLeft = target.facingLeft;
            this.setAction(0);
        } else {
            if (deltaX > this.getMoveSpeed() || deltaY > this.getMoveSpeed()) {
                int newFacing;
                // The larger gap picks the axis and a tie goes to Y; direction 0 means the slot is
                // left, 1 right, 3 at larger y, 2 at smaller y.
                if ((deltaX > deltaY ? 1 : 0) != 0) {
                    newFacing = target.direction;
                    if (this.anchorX > position[0]) {
                        newFacing = 0;
                    }

                    if (this.anchorX < position[0]) {
                        newFacing = 1;
                    }
                } else {
                    newFacing = this.anchorY < position[1] ? 3 : 2;
                }

                this.setFacing(newFacing);
            }

            // Directions 0 and 1 take action 1, directions 2 and 3 take action 2, and any other
            // direction keeps the current action.
            switch(this.direction) {
                case 0:
                case 1:
                    this.setAction(1);
                    return;
                case 2:
                case 3:
                    this.setAction(2);
                default:
            }
        }
    }

    public final void update() {
        // Cleared when the target is reached this tick, so the steering block below is skipped.
        int steering = 1;
        if (this.idle) {
            if (this.animationDone) {
                if (this.target == null) {
                    this.setAction(0);
                } else {
                    this.startSequence();
                    if (this.remaining == 0) {
                        this.idle = false;
                    }
                }
            }

        } else {
            if (this.target != null) {
                this.anchor[0] = this.target.anchorX;
                this.anchor[1] = this.target.anchorY;
                // The target's anchor point must fall in a 60 by 50 box starting 30 left of and 20
                // above the sprite; at (100,100) the box starts at (70,80), so a target at
                // (120,125) is inside it.
                if (GameUtils.rectsOverlap(this.anchorX - 30, this.anchorY - 20, 60, 50, this.target.anchorX, this.target.anchorY, 1, 1)) {
                    this.startSequence();
                    steering = 0;
                    this.animationDone = true;
                    this.idle = true;
                }

                // After the target dies, its last copied position serves as a fixed destination
                // from the next tick on.
                if (this.target.dead) {
                    this.target = null;
                }
            } else if (Math.abs(this.anchorX - this.anchor[0]) < 15 && Math.abs(this.anchorY - this.anchor[1]) < 15) {
                this.setAction(this.targetSide);
                this.animationDone = true;
                this.idle = true;
            }

            if (steering != 0) {
                // X is corrected before Y, so the path is an L shape: first horizontal until
                // within 15 pixels, then vertical.
                if (Math.abs(this.anchorX - this.anchor[0]) > 15) {
                    this.setAction(1);
                    this.setFacing(this.anchor[0] > this.anchorX ? 1 : 0);
                    if (Math.abs(this.anchorX - this.anchor[0]) < this.getMoveSpeed()) {
                        this.anchorX = this.anchor[0];
                    }
                } else if (Math.abs(this.anchorY - this.anchor[1]) > 15) {
                    this.setAction(2);
                    this.setFacing(this.anchor[1] > this.anchorY ? 3 : 2);
                    if (Math.abs(this.anchorY - this.anchor[1]) < this.getMoveSpeed()) {
                        this.anchorY = this.anchor[1];
                    }
                } else {
                    this.setAction(0);
                }
            }

        }
    }
}
