/*
 * A plain stand-in for the game's server, which is not rebuilt here: the message board.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The board (ForumPostPage): official notices by page (271 start row, 1-based) and one notice
 * (274); the threads, newest first, by cursor (273 "0|id" the page after thread id, "1|id" the
 * page before it, nearest first; "0|1" the first page), one thread (276), its replies (277
 * "thread|n"), a reply (280 "thread|text", answered "1|replies") and a new thread (279
 * "title|text"). The client skips empty fields, so every field is sent non-empty and ends with
 * '|'; times are 12 digits (yyyyMMddHHmm). Threads are kept for every player while it runs.
 */
final class BoardHandler implements Handler {
    static final int PAGE = 8;
    /** Notices: title, time, text; the id is the row number. */
    static final String[][] NOTICES = {
        {"开服公告", "201001010800", "欢迎各位侠士来到洛阳城,祝大家游戏愉快。"},
        {"新手指南", "201001010900", "按5键与身边的人物交谈,按0键打开地图。"},
        {"任务说明", "201001011000", "在城中人物处接取任务,完成后回去交还。"},
        {"切磋规则", "201001011100", "走到其他玩家身边按5键选择偷袭即可切磋,胜者获得金钱与功勋。"},
        {"成就说明", "201001011200", "完成任务、击败怪物、切磋获胜都能达成成就并获得称号。"},
        {"留言板", "201001011300", "在主留言区可以发表留言和回复其他玩家。"},
        {"公会说明", "201001011400", "在公会管理员处可以建立公会。"},
        {"银行说明", "201001011500", "钱庄掌柜可以保管物品,也可以扩充背包。"},
        {"维护公告", "201001020800", "每周一早上八点例行维护一小时。"},
        {"防骗提示", "201001030800", "请勿相信任何索要账号密码的消息。"},
    };

    /**
     * The notice pages of login reply 4: the count, then one page a notice ("title: text"). The
     * client takes every 7-char field of that reply as a role, and no page is that short.
     */
    static String pages() {
        StringBuilder b = new StringBuilder().append(NOTICES.length);
        for (String[] notice : NOTICES) {
            b.append('|').append(notice[0]).append(": ").append(notice[2]);
        }
        return b.toString();
    }

    /** The title of the newest notice (the latest time), which a role entering the world gets on 306. */
    static String newest() {
        String[] newest = NOTICES[0];
        for (String[] notice : NOTICES) {
            newest = notice[1].compareTo(newest[1]) > 0 ? notice : newest;
        }
        return newest[0];
    }

    /** A thread or one of its replies. */
    static final class Post {
        final int id;
        final String title, author, time, text;
        final List<Post> replies = new ArrayList<Post>();

        Post(int id, String title, String author, String text) {
            this.id = id;
            this.title = title;
            this.author = author;
            this.time = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());
            this.text = text;
        }

        /** Reply 276/277: author|time|text| (276 adds the reply count). */
        String detail() {
            return author + "|" + time + "|" + text + "|";
        }
    }

    /** Threads, oldest first; a thread's id is its position + 1. */
    private final List<Post> threads = new ArrayList<Post>();

    public int[] types() {
        return new int[]{271, 273, 274, 276, 277, 279, 280};
    }

    public void handle(Session s, int type, String body) {
        String[] f = body.split("\\|", 2);
        int n = CityHandler.num(f, 0);
        switch (type) {
            case 271: { // start row: total| then id|title| pairs
                StringBuilder b = new StringBuilder().append(NOTICES.length).append('|');
                for (int i = Math.max(n, 1) - 1; i < NOTICES.length && i < Math.max(n, 1) - 1 + PAGE; i++) {
                    b.append(i + 1).append('|').append(NOTICES[i][0]).append('|');
                }
                s.reply(271, b.toString());
                return;
            }
            case 274: { // notice id: title|time|text|
                String[] notice = n >= 1 && n <= NOTICES.length ? NOTICES[n - 1] : NOTICES[0];
                s.reply(274, notice[0] + "|" + notice[1] + "|" + notice[2] + "|");
                return;
            }
            case 273: { // dir|id: total| then title|author|id| triples
                int cursor = CityHandler.num(f, 1);
                StringBuilder b = new StringBuilder().append(threads.size()).append('|');
                if (n == 0) { // older: the threads below the cursor, newest first
                    for (int id = cursor == 1 ? threads.size() : cursor - 1, k = 0; id >= 1 && k < PAGE; id--, k++) {
                        row(b, threads.get(id - 1));
                    }
                } else { // newer: the threads above it, nearest first (the client flips them)
                    for (int id = cursor + 1, k = 0; id <= threads.size() && k < PAGE; id++, k++) {
                        row(b, threads.get(id - 1));
                    }
                }
                s.reply(273, b.toString());
                return;
            }
            case 276: { // thread: author|time|text|replies|
                Post t = thread(n);
                s.reply(276, t == null ? "" : t.detail() + t.replies.size() + "|");
                return;
            }
            case 277: { // thread|n: reply n
                Post t = thread(n);
                int k = CityHandler.num(f, 1);
                s.reply(277, t == null || k < 1 || k > t.replies.size() ? "" : t.replies.get(k - 1).detail());
                return;
            }
            case 279: // title|text
                if (f.length == 2 && clean(f[0]).length() > 0 && clean(f[1]).length() > 0) {
                    threads.add(new Post(threads.size() + 1, clean(f[0]), s.role.name, clean(f[1])));
                    s.reply(279, "1");
                } else {
                    s.reply(279, "0");
                }
                return;
            case 280: { // thread|text: "1|replies"
                Post t = thread(n);
                if (t == null || f.length < 2 || clean(f[1]).length() == 0) {
                    s.reply(280, "0");
                    return;
                }
                t.replies.add(new Post(t.replies.size() + 1, t.title, s.role.name, clean(f[1])));
                s.reply(280, "1|" + t.replies.size());
                return;
            }
            default:
        }
    }

    private Post thread(int id) {
        return id >= 1 && id <= threads.size() ? threads.get(id - 1) : null;
    }

    private static void row(StringBuilder b, Post t) {
        b.append(t.title).append('|').append(t.author).append('|').append(t.id).append('|');
    }

    /** Text as a field: no '|' (the separator) and no surrounding blanks. */
    private static String clean(String text) {
        return text.replace('|', '｜').trim();
    }
}
