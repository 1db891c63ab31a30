package unnamed;

/**
 * One status or bonus slot. PlayerCharacter keeps 70 of them indexed by status id, and its
 * setStatus, applyStatEffect and updateStatus give them their behaviour.
 */
public final class StatSlot {

    public int index = 0;
    public int value = 0;
    /**
     * Strength of a negative or damage-over-time effect.
     */
    public int debuff = 0;
    public boolean isDebuff = false;
    public int chance = 0;
    /**
     * Milliseconds left; 0 means expired.
     */
    public int remaining = 0;
    /**
     * Milliseconds between periodic applications, and the time since the last one.
     */
    public int interval = 0;
    public int elapsed = 0;
    /**
     * 1 while on, 3 for a team aura source.
     */
    public int active = 0;
    public int charges = 0;
    public int target = 0;
}
