/*
 * Part of the backend stand-in (see BackendServer): the questions tab. Tables `questions`
 * (id, title, content, userid, netname, score = bounty, date) and `answers` (qid, userid, netname, content, date).
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Registers the question routes on BackendServer; every answer reads or changes the questions,
 * answers and users tables of the shared store.
 */
class AskRoutes {
    /**
     * Page size that list hands to Store.page.
     */
    static final int PAGE = 10;

    static void register() {
        BackendServer.route("get_helplsit_asp", r -> list(r, BackendServer.store().rows("questions")));
        // Req.get gives "" for a missing username, so the filter then compares userid against an
        // empty string.
        BackendServer.route("get_selfhelplist_asp", r -> list(r, BackendServer.store().where("questions", "userid", r.get("username"))));
        BackendServer.route("get_answerlist_asp", r -> {
            // Collects the questions that have at least one answer by this user; the contains
            // check adds a question only once, however many answers the user gave.
            List<Map<String, String>> qs = new ArrayList<>();
            for (Map<String, String> q : BackendServer.store().rows("questions"))
                for (Map<String, String> a : answers(q))
                    if (a.get("userid").equals(r.get("username")) && !qs.contains(q))
                        qs.add(q);
            return list(r, qs);
        });
        BackendServer.prefix("help/", r -> {
            // Strips everything up to the last slash and the .html suffix, so help/42.html gives
            // the id 42.
            Map<String, String> q = BackendServer.store().find("questions", "id", r.path.replaceAll(".*/|\\.html$", ""));
            // Unknown id: the null answer makes the server send a 404.
            if (q == null)
                return null;
            StringBuilder sb = new StringBuilder(q.get("title") + "<br>" + q.get("netname") + " 悬赏：" + q.get("score") + "<br>" + q.get("content"));
            for (Map<String, String> a : answers(q))
                sb.append("<br>").append(a.get("netname")).append("：").append(a.get("content"));
            return sb.toString();
        });
        BackendServer.route("save_pushhelp_asp", r -> {
            Map<String, String> u = BackendServer.store().find("users", "userid", r.get("username"));
            // Both the bounty and the push fee are paid, and missing or non-numeric values count
            // as 0. With score=30 and pushscore=10 the cost is 40, so a user with 35 points is
            // refused and one with 100 is left with 60.
            int cost = r.num("score", 0) + r.num("pushscore", 0);
            if (u == null || r.get("title").trim().isEmpty() || Store.num(u, "score") < cost)
                return "result=nok;";
            // Only the bounty is saved on the question; the push fee is just deducted from the
            // user.
            u.put("score", String.valueOf(Store.num(u, "score") - cost));
            u.put("asknum", String.valueOf(Store.num(u, "asknum") + 1));
            // The date pattern sorts as text in time order, which list relies on to put the newest
            // first.
            BackendServer.store().add("questions", "id", BackendServer.store().newId(), "title", r.get("title").trim(), "content", r.get("content"),
                    "userid", u.get("userid"), "netname", u.get("netname"), "score", String.valueOf(r.num("score", 0)),
                    "date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            return "result=ok;";
        });
    }

    static List<Map<String, String>> answers(Map<String, String> q) {
        return BackendServer.store().where("answers", "qid", q.get("id"));
    }

    /** Questions newest first, a page of `helptitle=…;helpuser=…;score=…;helpdate=…;helplink=…;answernum=…;` records. */
    static String list(BackendServer.Req r, List<Map<String, String>> qs) {
        // Sorts a copy, because rows() gives the store's live table and sorting in place would
        // reorder it.
        List<Map<String, String>> sorted = new ArrayList<>(qs);
        sorted.sort(Comparator.comparing((Map<String, String> q) -> q.get("date")).reversed());
        List<String> out = new ArrayList<>();
        for (Map<String, String> q : sorted)
            out.add("helptitle=" + q.get("title") + ";helpuser=" + q.get("netname") + ";score=" + q.get("score") + ";helpdate="
                    + q.get("date") + ";helplink=" + q.get("id") + ".html;answernum=" + answers(q).size() + ";");
        // The page number defaults to 1.
        return Store.page(out, r.num("page", 1), PAGE);
    }
}
