/*
 * A plain stand-in for the game's server, which is not rebuilt here: duels between players.
 */
package server;

/**
 * Duels (PkBattleScreen). 偷袭 (182 name6) on a player in the same city room starts one at once.
 * Each side then gets side|opponent data (182 to the attacker, side 1, left; 183 to the other,
 * side 2) as KeyHandler reads it. Every action (185 "target|0|action|tag") is resolved here from
 * both roles' stats and sent to both; a knock-out sends 186 the loser, 190 "money|merit" won to each and 189 (the
 * end) to both. Fleeing (187) hands the win to the other side. 191 takes a client back to the
 * city; 192 ends a charge; a potion (58) is {@link #potion}.
 */
final class PkHandler implements Handler {
    /** A duel: the two roles (0 the attacker, side 1), their duel hp and stance (1 defending). */
    static final class Duel {
        final Role[] roles;
        final int[] hp = new int[2];
        final int[] stance = new int[2];
        final long start = System.currentTimeMillis();

        Duel(Role attacker, Role target) {
            roles = new Role[]{attacker, target};
            hp[0] = attacker.maxHp;
            hp[1] = target.maxHp;
        }

        int side(Role role) {
            return roles[0] == role ? 0 : 1;
        }

        void sendBoth(int type, String body) {
            for (Role r : roles) {
                if (r.session != null) {
                    r.session.reply(type, body);
                }
            }
        }
    }

    public int[] types() {
        return new int[]{182, 185, 187, 191, 192};
    }

    public void handle(Session s, int type, String body) {
        Role role = s.role;
        Duel duel = role.duel;
        Session other = s.server.online(body.split("\\|")[0].trim());
        switch (type) {
            case 182: // name6: 偷袭
                if (!canFight(role, other)) {
                    s.reply(182, "0|1");
                } else {
                    start(role, other.role);
                }
                return;
            case 185: { // target6|00000000|action(1-5)|tag
                int action = CityHandler.num(body.split("\\|"), 2);
                if (duel != null) {
                    act(duel, duel.side(role), action);
                } else {
                    s.reply(185, "0|1");
                }
                return;
            }
            case 187: // flee: the other side wins
                if (duel != null) {
                    end(duel, 1 - duel.side(role), false);
                }
                return;
            case 191: // back to the city
                s.reply(191, "");
                return;
            case 192: // a charge ends
                if (duel != null) {
                    duel.stance[duel.side(role)] = 0;
                    duel.sendBoth(192, role.name);
                } else {
                    s.reply(192, role.name);
                }
                return;
            default:
        }
    }

    /** Both online in the same city room, neither in a duel, not the same role. */
    private static boolean canFight(Role role, Session other) {
        Role target = other == null ? null : other.role;
        return target != null && target != role && role.duel == null && target.duel == null && role.inCity
            && target.inCity && role.map == target.map && role.room == target.room;
    }

    private static void start(Role attacker, Role target) {
        Duel duel = new Duel(attacker, target);
        attacker.duel = duel;
        target.duel = duel;
        attacker.session.reply(182, "1|" + info(target, attacker));
        target.session.reply(183, "2|" + info(attacker, target));
    }

    /** KeyHandler 182/183 fields: x|name6|level|-|hp|kind|-|-|gender|chest|weapon|speed|knockback|own hp. */
    private static String info(Role opponent, Role self) {
        return "0|" + opponent.name + "|" + opponent.level + "|0|" + opponent.maxHp + "|" + opponent.kind() + "|0|0|"
            + opponent.gender + "|" + ItemTable.look(opponent.equipped[2].type) + "|"
            + ItemTable.look(opponent.equipped[0].type) + "|0|0|" + self.maxHp;
    }

    /**
     * One action of side a against the other: 1 攻 (half on a defender), 3 技 (double, breaks the
     * defence), 4 封 (half, seals), 2 防 (defend until the next action), 5 蓄 (charge). Reply 185
     * "1|attacker|defender|0|action|damage to the defender|damage to the attacker|effects|effects|".
     */
    private static void act(Duel duel, int a, int action) {
        int d = 1 - a;
        Role attacker = duel.roles[a];
        Role defender = duel.roles[d];
        int base = Math.max(1, attack(attacker) * 2 - defense(defender));
        int damage = action == 1 ? (duel.stance[d] == 1 ? base / 2 : base) : action == 3 ? base * 2 : action == 4 ? base / 2 : 0;
        duel.stance[a] = action == 2 ? 1 : action == 5 ? 3 : 0;
        duel.hp[d] = Math.max(0, duel.hp[d] - damage);
        duel.sendBoth(185, "1|" + attacker.name + "|" + defender.name + "|0|" + action + "|" + damage + "|0|||");
        if (duel.hp[d] == 0) {
            end(duel, a, true);
        }
    }

    /**
     * The duel ends with side w the winner (a knock-out, or the other side fled): 186 and 189 to
     * both on a knock-out, 187 the one who fled to the winner; the winner gets copper and merit by
     * the loser's level (190, to each its own), a duel won (pkKills, pkFastest) and achievements.
     */
    private static void end(Duel duel, int w, boolean knockOut) {
        Role winner = duel.roles[w];
        Role loser = duel.roles[1 - w];
        int money = 50 * loser.level;
        int merit = 5 * loser.level;
        winner.copper += money;
        winner.merit += merit;
        winner.pkKills++;
        int seconds = (int) ((System.currentTimeMillis() - duel.start) / 1000);
        if (knockOut) {
            loser.pkDeaths++;
            winner.pkFastest = winner.pkFastest == 0 ? seconds : Math.min(winner.pkFastest, seconds);
            duel.sendBoth(186, loser.name);
        }
        if (winner.session != null) {
            winner.session.reply(190, money + "|" + merit);
        }
        if (loser.session != null && knockOut) {
            loser.session.reply(190, "0|0");
        }
        if (knockOut) {
            duel.sendBoth(189, winner.name);
        } else if (winner.session != null) {
            winner.session.reply(187, loser.name);
        }
        winner.duel = null;
        loser.duel = null;
        AchievementHandler.check(winner);
    }

    static int attack(Role r) {
        return r.level * 20 + stat(r.equipped[0].type);
    }

    static int defense(Role r) {
        int d = r.defense;
        for (int i = 1; i < Role.EQUIP_SLOTS; i++) {
            d += stat(r.equipped[i].type);
        }
        return d;
    }

    /** An item's first stat (ItemTable): attack, defence, or a potion's buff type. */
    private static int stat(int id) {
        Object[] row = ItemTable.row(id);
        return row == null ? 0 : Integer.parseInt(((String) row[10]).split("\\|")[0]);
    }

    /**
     * C->S 58 in a duel (药): the potion leaves the bag and heals its amount (the item's second
     * stat); both sides get "name6|2|amount|". False when the role is not in a duel (the item
     * handler then uses the item as usual).
     */
    static boolean potion(Session s, String body) {
        Duel duel = s.role == null ? null : s.role.duel;
        if (duel == null) {
            return false;
        }
        int id = CityHandler.num(new String[]{body}, 0);
        int pos = -1;
        for (int i = 0; i < s.role.bag.size() && pos < 0; i++) {
            pos = s.role.bag.get(i).type == id ? i : -1;
        }
        Object[] row = ItemTable.row(id);
        String[] stats = row == null ? new String[0] : ((String) row[10]).split("\\|");
        if (pos < 0 || stats.length < 2) {
            s.reply(58, "");
            return true;
        }
        s.role.take(2, pos, 1);
        int side = duel.side(s.role);
        int heal = Integer.parseInt(stats[1]);
        duel.hp[side] = Math.min(s.role.maxHp, duel.hp[side] + heal);
        duel.sendBoth(58, s.role.name + "|2|" + heal + "|");
        return true;
    }

    /** A player who goes away during a duel flees it. */
    static void leave(Role role) {
        if (role != null && role.duel != null) {
            end(role.duel, 1 - role.duel.side(role), false);
        }
    }
}
