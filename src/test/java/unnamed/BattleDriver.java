package unnamed;

import static org.junit.Assert.assertTrue;

/**
 * Shared steps of the task and battle job tests (issue 12): taking a task from an NPC by the
 * keys a user presses, starting it into its battle map, fighting there (the hero is placed next
 * to a monster instead of walked there; the attacks are key presses) and coming back to the city.
 */
final class BattleDriver {
    private BattleDriver() {
    }

    /** At the NPC: 任务, the first task, its dialog, 是否接受此任务? yes: the start prompt with the cost shows. */
    static void acceptTask(String npc) {
        CityDriver.openNpc(npc);
        CityDriver.choose("任  务");
        CityDriver.awaitState(103);
        GameDriver.waitFor("the task list", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.game.assets.size() > 0 && GameDriver.game.assets.get(0).enabled;
            }
        });
        GameDriver.press(-5); // the task: 342, its detail
        GameDriver.waitFor("the task detail", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.game.assets.size() > 1 && GameDriver.game.assets.get(1) instanceof TypewriterText;
            }
        });
        GameDriver.press(-5);
        CityDriver.awaitPopup("是否要查看任务对话?");
        GameDriver.press(-5); // yes: 27, the NPC's words
        for (int i = 0; i < 10 && CityDriver.popup().indexOf("是否接受此任务?") < 0; i++) {
            GameDriver.press(-5);
        }
        CityDriver.awaitPopup("是否接受此任务?");
        GameDriver.press(-5); // yes: 349
        CityDriver.awaitPopup("是否要立即开始此任务?");
    }

    /** Yes on the start prompt (350 and the start chain) and waits for the battle map. */
    static void startTask() {
        GameDriver.press(-5);
        awaitBattle();
    }

    static void awaitBattle() {
        GameDriver.waitFor("the battle map", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.game.stateCode == 109 && GameDriver.game.stateChanged;
            }
        });
    }

    /** The city room's NPC of that name. */
    static Behavior npc(String name) {
        java.util.Vector npcs = GameDriver.game.cityScene.cityMap.npcs;
        for (int i = 0; i < npcs.size(); i++) {
            if (((Behavior) npcs.elementAt(i)).name.equals(name)) {
                return (Behavior) npcs.elementAt(i);
            }
        }
        return null;
    }

    /** A living monster of the battle, or null. */
    static MonsterAi living() {
        java.util.Vector monsters = GameDriver.game.fightScreen.battle.monsters;
        for (int i = 0; i < monsters.size(); i++) {
            MonsterAi m = (MonsterAi) monsters.elementAt(i);
            if (!m.dead) {
                return m;
            }
        }
        return null;
    }

    /** Puts the hero just in front of the monster, turned toward it. */
    static void faceMonster(MonsterAi m, int distance) {
        PlayerData hero = CityDriver.player();
        hero.setPosition(m.anchorX + distance, m.anchorY);
        hero.setFacing(distance > 0 ? 0 : 1);
    }

    /** Attacks ('5') every monster of the room until each is killed and reported (39) and gone. */
    static void killAll() {
        for (int i = 0; i < 200 && living() != null; i++) {
            CityDriver.player().currentHp = CityDriver.player().getMaxHp();
            faceMonster(living(), 25);
            GameDriver.press(53);
        }
        assertTrue("all monsters killed", living() == null);
        GameDriver.waitFor("the kills reported", new GameDriver.Condition() {
            public boolean holds() {
                return GameDriver.game.fightScreen.battle.monsters.size() == 0;
            }
        });
    }

    static void awaitCity() {
        GameDriver.waitFor("the city", new GameDriver.Condition() {
            public boolean holds() {
                GameCanvas game = GameDriver.game;
                return game.stateCode == 100 && game.stateChanged && game.cityScene.cityMap.background != null;
            }
        });
    }

    /** From now on, what the stand-in receives from the client, in order (its verbose "<- type text" lines). */
    static java.io.ByteArrayOutputStream serverLog() throws Exception {
        java.lang.reflect.Field verbose = server.GameServer.class.getDeclaredField("verbose");
        verbose.setAccessible(true);
        verbose.setBoolean(null, true);
        java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(log, true, "UTF-8"));
        return log;
    }

    /** The stand-in role's int field (copper, exp, level ...). */
    static int field(String role, String name) throws Exception {
        return ((Integer) ItemsDriver.field(ItemsDriver.role(role), name)).intValue();
    }

    /** The stand-in role's tasks taken ({id, status, kills}). */
    static java.util.List tasks(String role) throws Exception {
        return (java.util.List) ItemsDriver.field(ItemsDriver.role(role), "tasks");
    }
}
