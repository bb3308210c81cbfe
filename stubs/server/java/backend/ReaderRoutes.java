/*
 * Part of the backend stand-in (see BackendServer): the readers. Contributed essays (table `essays`; a page is
 * get_contribute_write_asp?id=<id>, which the lists prefix with ip_address), their comments (table
 * `comments`), likes and favourites, user profiles and follows (`fans`), new essays and drafts, material shares (`shares`).
 */
package backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ReaderRoutes {
    static void register() {
        for (String p : new String[]{"get_contribute_write_asp", "get_contribute_write_asp9", "get_showwrite_asp"})
            BackendServer.route(p, ReaderRoutes::essayPage);
        BackendServer.route("get_comment_asp", req -> {
            Map<String, String> essay = store().find("essays", "title", req.get("pushid"));
            List<String> records = new ArrayList<>();
            for (Map<String, String> c : store().where("comments", "pushid", req.get("pushid")))
                records.add(0, "username=" + c.get("userid") + ";id=" + c.get("id") + ";comment=（" + c.get("netname") + "）- " + c.get("comment") + ";");
            return "zannum=" + (essay == null ? "0" : essay.get("zan")) + ";<br>" + Store.list(records);
        });
        BackendServer.route("save_comment_asp", req -> {
            if (req.get("discontent").trim().isEmpty())
                return "fail";
            store().add("comments", "pushid", req.get("pushid"), "id", store().newId(), "userid", req.get("username"),
                    "netname", req.get("netname"), "comment", req.get("discontent"), "date", LocalDate.now().toString());
            add(store().find("essays", "title", req.get("pushid")), "cmtnum", 1);
            return "success";
        });
        BackendServer.route("del_comment_asp", req -> {
            List<Map<String, String>> rows = req.get("id").equals("0") ? store().where("comments", "userid", req.get("pushtitle"))
                    : store().where("comments", "id", req.get("id"));
            if (rows.isEmpty())
                return "fail";
            Map<String, String> c = rows.get(rows.size() - 1);
            store().rows("comments").remove(c);
            add(store().find("essays", "title", c.get("pushid")), "cmtnum", -1);
            return "success";
        });
        BackendServer.route("save_zanwrite_asp", req -> {
            for (Map<String, String> e : store().where("essays", "title", req.get("pushid")))
                if (e.get("userid").equals(req.get("username")))
                    return add(e, "zan", req.get("zantype").equals("1") ? 1 : -1);
            return "fail";
        });
        BackendServer.route("save_storearticle_asp", req -> {
            String article = req.get("article");
            int plus = article.lastIndexOf('+');
            return add(store().find("essays", "title", plus < 0 ? article : article.substring(0, plus)), "store", 1);
        });
        BackendServer.route("get_userinfo_asp", req -> {
            Map<String, String> u = store().find("users", "userid", req.get("userid"));
            return u == null ? null : "userid=" + u.get("userid") + ";username=" + u.get("netname") + ";"
                    + Store.rec(u, "grade", "score", "asknum", "answernum", "connum", "fansnum", "fabiaonum", "zannum", "imgurl", "sign");
        });
        BackendServer.route("save_user_fans", req -> follow(req, true));
        BackendServer.route("del_user_fans", req -> follow(req, false));
        BackendServer.route("save_contribute_asp", req -> {
            Map<String, String> e = store().find("essays", "id", req.get("id"));
            if (e == null) {
                Map<String, String> u = store().find("users", "userid", req.get("userid"));
                e = store().add("essays", "id", store().newId(), "userid", req.get("userid"), "netname", req.get("netname"),
                        "zan", "0", "store", "0", "cmtnum", "0", "type", "原创", "grade", u == null ? "" : u.get("grade"), "stid", req.get("stid"));
            }
            e.put("title", req.get("title"));
            e.put("content", req.get("content"));
            e.put("date", LocalDate.now().toString());
            e.put("draft", req.get("draft"));
            return "success;id=" + e.get("id") + ";";
        });
        BackendServer.route("save_sharemerterial_asp", req -> {
            String id = store().newId();
            store().add("shares", "id", id, "title", req.get("title"), "filelink", "share/" + id + ".html", "content", req.get("content"),
                    "userid", req.get("userid"), "netname", req.get("netname"), "date", LocalDate.now().toString(), "zan", "0");
            return "success";
        });
    }

    private static Store store() {
        return BackendServer.store();
    }

    private static Object essayPage(BackendServer.Req req) {
        Map<String, String> e = store().find("essays", "id", req.get("id"));
        return e == null ? null : "username=" + e.get("userid") + ";" + e.get("content");
    }

    private static String add(Map<String, String> row, String key, int n) {
        if (row == null)
            return "fail";
        row.put(key, String.valueOf(Math.max(0, Store.num(row, key) + n)));
        return "success";
    }

    private static Object follow(BackendServer.Req req, boolean on) {
        String fan = req.get("fansuser"), user = req.get("conuser");
        boolean was = store().rows("fans").removeIf(r -> user.equals(r.get("userid")) && fan.equals(r.get("fanid")));
        if (on)
            store().add("fans", "userid", user, "fanid", fan);
        if (was != on) {
            add(store().find("users", "userid", user), "fansnum", on ? 1 : -1);
            add(store().find("users", "userid", fan), "connum", on ? 1 : -1);
        }
        return "success";
    }
}
