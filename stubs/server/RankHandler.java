/*
 * A plain stand-in for the game's server, which is not rebuilt here: the rankings.
 */
package server;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Reply 291 for the tab the client names: "2" players killed in duels and "3" deaths in duels,
 * as name6|count| pairs, best first; "5" one row per title of RankingPanel's fixed list (杀人最快,
 * 称号最多, 死亡最多, 杀敌最多, 金钱最多, 消费最多, 成就最多) as name6|name6| of the role that leads
 * it (the client shows the first and looks up the second); "6" (leaving a guild's info) has no
 * rows. Every role the server keeps is ranked, online or not; no field is ever empty.
 */
final class RankHandler implements Handler {
    static final int ROWS = 20;

    public int[] types() {
        return new int[]{291};
    }

    public void handle(Session s, int type, String body) {
        List<Role> roles = s.server.accounts.roles();
        StringBuilder b = new StringBuilder();
        String tab = body.trim();
        if (tab.equals("2") || tab.equals("3")) {
            sort(roles, tab.equals("2") ? 0 : 1);
            for (int i = 0; i < roles.size() && i < ROWS; i++) {
                Role r = roles.get(i);
                b.append(r.name).append('|').append(tab.equals("2") ? r.pkKills : r.pkDeaths).append('|');
            }
        } else if (tab.equals("5")) {
            for (int measure = 2; measure < 9 && !roles.isEmpty(); measure++) {
                sort(roles, measure);
                b.append(roles.get(0).name).append('|').append(roles.get(0).name).append('|');
            }
        }
        s.reply(291, b.toString());
    }

    /** Best first by a measure: 0 duel kills, 1 duel deaths, 2.. the titles of tab "5". */
    private static void sort(List<Role> roles, final int measure) {
        Collections.sort(roles, new Comparator<Role>() {
            public int compare(Role a, Role b) {
                return Long.compare(value(b, measure), value(a, measure));
            }
        });
    }

    private static long value(Role r, int measure) {
        switch (measure) {
            case 0: return r.pkKills;
            case 1: return r.pkDeaths;
            case 2: return r.pkFastest > 0 ? -r.pkFastest : Integer.MIN_VALUE; // fewest seconds
            case 3: return r.titles;
            case 4: return r.deaths;
            case 5: return r.kills;
            case 6: return r.copper;
            case 7: return r.spent;
            default: return r.achievements;
        }
    }
}
