/*
 * Holds one item's listing data with defaults, along with shared tables for bind status names, the
 * fill and outline colors for each status, and equipment type names.
 */
package unnamed;

public final class ItemTemplate {

    public int type = 0;
    public int listingId = 0;
    public String label = "";
    public int iconId = 0;
    public int durability = 0;
    public int stackSize = 1;
    public int quality = 1;
    public String seller = "";
    public int hoursLeft = 0;
    public byte bindState = 1;
    public byte equipSlot = 0;
    public int value = 0;
    public byte enchantLevel = 0;
    public byte rarity = 0;
    public String description = "";
    /**
     * The three bind tables each have five entries, so an index into them must stay between 0 and
     * 4. Entries 0 and 1 share the same name.
     */
    public static final String[] bindStatusNames = {"不绑定", "不绑定", "拾取绑定", "装备绑定", "已绑定"};
    public static final int[] bindColors = {9803157, 15989732, 5169738, 4889826, 11101671};
    public static final int[] bindOutlineColors = {3092014, 15989732, 425731, 738190, 7866479};
    /**
     * Entry 0 is the empty string; the table has 14 entries in all.
     */
    public static final String[] equipTypeNames = {"", "长枪", "锤", "双剑", "头盔", "胸甲", "护臂", "护胫", "靴子", "耳饰", "手环", "护符", "道具", "材料"};
}
