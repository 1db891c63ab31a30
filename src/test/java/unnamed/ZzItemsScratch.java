package unnamed;

import org.junit.Test;

public class ZzItemsScratch {
    static GameCanvas g;
    static void dump(String tag) {
        System.out.println("STATE[" + tag + "] code=" + g.stateCode + " state=" + g.state + " changed=" + g.stateChanged + " widgets=" + g.assets.size() + " sel=" + g.assets.selectedIndex + " hero=" + g.assets.hasHero);
        for (int i = 0; i < g.assets.size(); i++) {
            AnchoredWidget w = g.assets.get(i);
            System.out.println("  [" + i + "] " + w.getClass().getSimpleName() + " type=" + w.getType() + " text=" + w.text + " en=" + w.enabled + " sel=" + w.selected);
        }
    }
    static void shot(String name) throws Exception {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(240, 320);
        g.paint(img.getGraphics());
        int[] rgb = new int[240 * 320];
        img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 240, 320, rgb, 0, 240);
        javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/items/" + name + ".png"));
    }
    static void choose(int widget, String label) {
        ScrollMenu m = (ScrollMenu) g.assets.get(widget);
        int idx = -1;
        for (int i = 0; i < m.getCount(); i++) if (m.getCell(i, 0).equals(label)) idx = i;
        if (idx < 0) throw new RuntimeException("no " + label);
        while (m.selected < idx) GameDriver.press(-2);
        while (m.selected > idx) GameDriver.press(-1);
        GameDriver.press(-5);
    }
    static String bag() {
        StringBuilder b = new StringBuilder();
        for (ItemTemplate t : g.mainScreen.player.bagItems) b.append(t.type).append('x').append(t.stackSize).append(' ');
        return b.toString();
    }
    static void give(String role, int type, int count) throws Exception {
        java.lang.reflect.Field af = server.GameServer.class.getDeclaredField("accounts"); af.setAccessible(true);
        Object accounts = af.get(GameDriver.server);
        java.lang.reflect.Method fr = accounts.getClass().getDeclaredMethod("findRole", String.class); fr.setAccessible(true);
        Object r = fr.invoke(accounts, role);
        Class<?> ic = Class.forName("server.Item");
        java.lang.reflect.Constructor<?> c = ic.getDeclaredConstructor(int.class, int.class); c.setAccessible(true);
        java.lang.reflect.Field bf = r.getClass().getDeclaredField("bag"); bf.setAccessible(true);
        ((java.util.List) bf.get(r)).add(c.newInstance(type, count));
    }
    @Test
    public void explore() throws Exception {
        java.lang.reflect.Field vf = server.GameServer.class.getDeclaredField("verbose"); vf.setAccessible(true); vf.set(null, true);
        g = ItemsDriver.enterCity("itemsa", "itema", 1002, 1, 1201, 1, 5004, 1, 1004, 1, 1005, 1);
        PlayerData p = g.mainScreen.player;
        System.out.println("hp " + p.currentHp + "/" + p.getMaxHp() + " atk " + p.getAttackPower() + " def " + p.getDefense() + " bag " + bag());
        GameDriver.press(49);
        ItemsDriver.settle();
        String[] names = {"肉包", "回城卷轴", "铁枪", "铜盔", "新手礼包", "双剑", "霸王枪"};
        // sell the scroll
        GameDriver.press(-2);
        GameDriver.press(-5);
        choose(3, "卖出物品");
        GameDriver.frames(5);
        dump("sellconfirm"); shot("sellconfirm");
        GameDriver.press(-5);
        ItemsDriver.settle();
        dump("sold"); shot("sold");
        System.out.println("copper " + p.energy + " bag " + bag());
        // info of the helmet (now row 2: 肉包, 铁枪, 铜盔 ...)
        GameDriver.press(-2);
        GameDriver.press(-5);
        choose(3, "物品信息");
        ItemsDriver.settle();
        dump("info"); shot("iteminfo");
        GameDriver.press(-5);
        GameDriver.frames(5);
        // dismantle the helmet
        GameDriver.press(-5);
        dump("helmet menu");
        choose(3, "分解装备");
        GameDriver.frames(5);
        dump("dism confirm"); shot("dismconfirm");
        GameDriver.press(-5);
        ItemsDriver.settle();
        dump("dismantled"); shot("dismantled");
        System.out.println("bag " + bag());
        GameDriver.press(-5);
        GameDriver.frames(5);
        dump("before prize");
        GameDriver.press(-5);
        choose(3, "领取奖品");
        ItemsDriver.settle();
        dump("prize"); shot("prize");
        GameDriver.press(-5);
        ItemsDriver.settle();
        dump("prize ok"); shot("prizeok");
        System.out.println("bag " + bag());
        // the dual swords (female only) at row 2 now
        GameDriver.press(-5);
        dump("swords menu");
        choose(3, "装备");
        ItemsDriver.settle();
        dump("swords"); shot("swords");
        GameDriver.press(-5);
        GameDriver.frames(5);
        GameDriver.press(-2);
        GameDriver.press(-5);
        choose(3, "装备");
        ItemsDriver.settle();
        dump("lvl20"); shot("lvl20");
        GameDriver.press(-5);
        GameDriver.frames(5);
        GameDriver.press(-3);
        ItemsDriver.settle();
        dump("equip tab"); shot("equiptab");
        GameDriver.press(-5);
        GameDriver.frames(5);
        dump("same type"); shot("sametype");
        GameDriver.press(-5);
        ItemsDriver.settle();
        dump("worn"); shot("worn");
        System.out.println("atk " + p.getAttackPower() + " bag " + bag());
        GameDriver.press(53);
        GameDriver.frames(5);
        dump("worn menu");
        choose(1, "强化装备");
        ItemsDriver.settle();
        dump("enhance"); shot("enhance");
        GameDriver.press(-5);
        ItemsDriver.settle();
        dump("enhanced"); shot("enhanced");
        System.out.println("atk " + p.getAttackPower() + " copper " + p.energy + " bag " + bag() + " lvl " + p.equippedItems[0].durability);
        GameDriver.press(-5);
        GameDriver.frames(5);
        GameDriver.press(-5);
        GameDriver.frames(5);
        dump("nomoney"); shot("nomoney");
        GameDriver.press(-5);
        GameDriver.frames(5);
        java.lang.reflect.Field cf = ItemsDriver.role("itema").getClass().getDeclaredField("copper"); cf.setAccessible(true);
        cf.setInt(ItemsDriver.role("itema"), 100000); p.energy = 100000;
        for (int i = 0; i < 4; i++) {
            GameDriver.press(-5);
            ItemsDriver.settle();
            dump("enh" + i); shot("enh" + i);
            System.out.println("lvl " + p.equippedItems[0].durability + " copper " + p.energy + " server " + cf.getInt(ItemsDriver.role("itema")) + " bag " + bag());
            if (g.assets.hasHero && g.assets.current().text.indexOf("是否继续") >= 0) {
                GameDriver.press(-5);
                ItemsDriver.settle();
                dump("enh yes" + i); shot("enhyes" + i);
                System.out.println("lvl " + p.equippedItems[0].durability + " copper " + p.energy + " server " + cf.getInt(ItemsDriver.role("itema")) + " bag " + bag());
            }
            GameDriver.press(-5);
            GameDriver.frames(5);
        }
        System.out.println("bag " + bag());
    }
}
