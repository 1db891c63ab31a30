/*
 * A plain stand-in for the game's server, which is not rebuilt here: achievements and titles.
 */
package server;

/**
 * Achievements (AchievementScreen): the overview (70 "total|done|points|titles|titles done"),
 * the achievements reached, one a page (67 page: name|title|points|condition) and the titles
 * earned (69 page: id|title pairs, 8 a page). Each achievement is reached by a count of the
 * role's: tasks handed in (Role.handedIn), monsters killed (Role.kills) or duels won
 * (Role.pkKills), and gives its title. Whoever raises a count calls {@link #check}.
 */
final class AchievementHandler implements Handler {
    static final int PAGE = 8;
    /** id, name, title, points, condition, count kind (0 tasks, 1 monsters, 2 duels), count. */
    static final Object[][] TABLE = {
        {1, "初出茅庐", "新手", 10, "完成1个任务", 0, 1},
        {2, "有求必应", "热心人", 30, "完成10个任务", 0, 10},
        {3, "小试牛刀", "猎手", 10, "击败1只怪物", 1, 1},
        {4, "百战不殆", "勇士", 50, "击败100只怪物", 1, 100},
        {5, "狭路相逢", "侠客", 20, "在切磋中获胜1次", 2, 1},
        {6, "独孤求败", "剑圣", 50, "在切磋中获胜10次", 2, 10},
    };

    public int[] types() {
        return new int[]{67, 69, 70};
    }

    public void handle(Session s, int type, String body) {
        Role role = s.role;
        int page = CityHandler.num(new String[]{body}, 0);
        int done = 0, points = 0;
        StringBuilder b = new StringBuilder();
        for (Object[] a : TABLE) {
            if (!reached(role, a)) {
                continue;
            }
            if (type == 67 && done == page) {
                b.append(a[1]).append('|').append(a[2]).append('|').append(a[3]).append('|').append(a[4]);
            } else if (type == 69 && done >= page * PAGE && done < (page + 1) * PAGE) {
                b.append(b.length() == 0 ? "" : "|").append(a[0]).append('|').append(a[2]);
            }
            done++;
            points += (Integer) a[3];
        }
        if (type == 70) {
            b.append(TABLE.length).append('|').append(done).append('|').append(points).append('|')
                .append(TABLE.length).append('|').append(done);
        }
        s.reply(type, b.toString());
    }

    static boolean reached(Role role, Object[] a) {
        int kind = (Integer) a[5];
        return (kind == 0 ? role.handedIn : kind == 1 ? role.kills : role.pkKills) >= (Integer) a[6];
    }

    /**
     * After a count of the role's rose: 66 "id|name" (获得成就) for each achievement newly reached,
     * and the role's achievement and title counts (rankings) kept up to date.
     */
    static void check(Role role) {
        int done = 0;
        for (Object[] a : TABLE) {
            int bit = 1 << (Integer) a[0];
            if (reached(role, a)) {
                done++;
                if ((role.achieved & bit) == 0 && role.session != null) {
                    role.session.reply(66, a[0] + "|" + a[1]);
                }
                role.achieved |= bit;
            }
        }
        role.achievements = done;
        role.titles = done;
    }
}
