/*
 * Part of the backend stand-in (see BackendServer): the URLs of one area of the app.
 * The user centre: profile and avatar, phone binding, follows and fans (table fans; unfollowing, del_user_fans, is the
 * readers' route), my contributions and drafts (table essays).
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class UserRoutes {
    static void register() {
        BackendServer.route("save_reguser_asp", r -> {
            Store s = BackendServer.store();
            Map<String, String> u = s.find("users", "userid", r.get("username"));
            if (u == null)
                u = s.add("users", "userid", r.get("username"), "score", r.get("score"), "coin", "0", "phone", r.get("realname"), "imgurl", "");
            u.put("netname", r.get("netname"));
            u.put("grade", r.get("grade"));
            u.put("sign", r.get("usertag"));
            return "success";
        });
        BackendServer.route("save_userimginfo_address", r -> {
            Map<String, String> u = BackendServer.store().find("users", "userid", r.get("username"));
            if (u == null || r.get("filepath").isEmpty())
                return "fail";
            u.put("imgurl", r.get("filepath"));
            return "success";
        });
        BackendServer.route("band_new_realname", r -> {
            Map<String, String> u = BackendServer.store().find("users", "userid", r.get("username"));
            if (u == null || r.get("realname").isEmpty())
                return "fail";
            u.put("phone", r.get("realname"));
            u.put("realday", r.get("realday"));
            return "successfull";
        });
        // usertype 1: my fans, 2: the users I follow
        BackendServer.route("get_fanslist_asp", r -> {
            Store s = BackendServer.store();
            boolean fans = r.num("usertype", 1) == 1;
            List<String> recs = new ArrayList<>();
            for (Map<String, String> f : s.where("fans", fans ? "userid" : "fanid", r.get("userid"))) {
                Map<String, String> u = s.find("users", "userid", f.get(fans ? "fanid" : "userid"));
                if (u != null)
                    recs.add("username=" + u.get("netname") + ";" + Store.rec(u, "userid", "score", "asknum", "answernum", "fansnum",
                            "connum", "fabiaonum", "grade", "gooduser", "imgurl"));
            }
            return Store.page(recs, r.num("page", 1), 20);
        });
        BackendServer.route("get_mypush_asp", r -> essays(r, false));
        BackendServer.route("get_mychugao_asp", r -> essays(r, true));
        BackendServer.route("del_contribute_self_asp", r -> delEssay(r.get("id"), false));
        BackendServer.route("del_chugao_self_asp", r -> delEssay(r.get("id"), true));
    }

    private static String essays(BackendServer.Req r, boolean draft) {
        List<String> recs = new ArrayList<>();
        for (Map<String, String> e : BackendServer.store().where("essays", "userid", r.get("username")))
            if ("1".equals(e.get("draft")) == draft)
                recs.add(Store.rec(e, "title") + "maintype=" + e.getOrDefault("type", "") + ";filelink=get_contribute_write_asp?id=" + e.get("id")
                        + ";goodnum=" + e.getOrDefault("zan", "0") + ";" + Store.rec(e, "cmtnum") + "subtype=;");
        return Store.page(recs, r.num("page", 1), 20);
    }

    private static String delEssay(String id, boolean draft) {
        return BackendServer.store().rows("essays").removeIf(e -> id.equals(e.get("id")) && "1".equals(e.get("draft")) == draft) ? "success" : "fail";
    }
}
