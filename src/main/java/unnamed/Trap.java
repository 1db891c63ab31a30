/*
 * Marks a character as kind 5 and adds two flags, both starting false.
 */
package unnamed;

public final class Trap extends PlayerCharacter {
    public boolean hostile = false;
    public boolean hasHit = false;

    public Trap() {
        this.kind = 5;
    }
}
