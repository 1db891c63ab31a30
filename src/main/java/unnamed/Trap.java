package unnamed;

public final class Trap extends PlayerCharacter {
    public boolean blocked = false;
    public boolean visible = false;

    /**
     * Sets kind to 5; Behavior uses 3 in the same field.
     */
    public Trap() {
        this.kind = 5;
    }
}
