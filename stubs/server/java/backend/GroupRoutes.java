/*
 * Part of the backend stand-in (see BackendServer): the chat groups. Table `groups` (groupid, groupname, groupdesc,
 * username = owner, imgurl), table `groupusers` (groupid, userid, level: 4 owner, 2 member, 1 applicant).
 * A group's (or a club's) chat is kept in TalkRoutes' `talkmsg` with talktype "group".
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.route;
import static backend.BackendServer.store;

class GroupRoutes {
    static void register() {
        route("get_grouplist_asp", r -> {
            List<String> mine = new ArrayList<>(), others = new ArrayList<>();
            for (Map<String, String> g : store().rows("groups"))
                (level(g.get("groupid"), r.get("username")) > 0 ? mine : others).add(
                        Store.rec(g, "groupid", "groupname", "groupdesc", "username", "imgurl") + "usernum=" + members(g.get("groupid"), 2).size() + ";");
            mine.addAll(others);
            return Store.list(mine);
        });
        route("get_groupinfoall_asp", r -> {
            String gid = r.get("groupid");
            Map<String, String> g = store().find("groups", "groupid", gid);
            return g == null ? null : Store.rec(g, "groupname", "groupdesc", "username", "imgurl") + "userlevel=" + level(gid, r.get("username"))
                    + ";usercount=" + members(gid, 2).size() + ";preusernum=" + members(gid, 1).size() + ";";
        });
        route("save_group_asp", r -> {
            String gid = r.get("groupid"), uid = r.get("username");
            if (r.get("groupname").trim().isEmpty() || store().find("users", "userid", uid) == null)
                return "fail：名称不能为空";
            Map<String, String> g = store().find("groups", "groupid", gid);
            if (g == null) {
                gid = "g" + store().newId();
                g = store().add("groups", "groupid", gid, "username", uid, "imgurl", "");
                store().add("groupusers", "groupid", gid, "userid", uid, "level", "4");
            } else if (!uid.equals(g.get("username")))
                return "fail：只有群主可以修改";
            g.put("groupname", r.get("groupname").trim());
            g.put("groupdesc", r.get("groupdesc").trim());
            return "success";
        });
        route("save_grpphoto_asp", r -> {
            Map<String, String> g = store().find("groups", "groupid", r.get("groupid"));
            if (g == null) // a club's picture, from its web upload page
                g = store().find("clubs", "groupid", r.get("groupid"));
            if (g == null || r.get("filepath").isEmpty())
                return "fail";
            g.put("imgurl", r.get("filepath"));
            return "success";
        });
        route("erase_talkgroup_asp", r -> {
            String gid = r.get("groupid");
            store().remove("groupusers", "groupid", gid);
            store().rows("talkmsg").removeIf(m -> gid.equals(m.get("groupid")) && "group".equals(m.get("talktype")));
            return store().remove("groups", "groupid", gid) ? "success" : "fail";
        });
        route("save_joinuser_asp", r -> {
            String gid = r.get("groupid");
            if (store().find("groups", "groupid", gid) == null || level(gid, r.get("username")) > 0)
                return "fail：已经申请过了";
            store().add("groupusers", "groupid", gid, "userid", r.get("username"), "level", "1");
            return "success";
        });
        // an applicant turned down, a member leaving or a member removed from the chat (a club's, too)
        route("save_rejectuser_asp", r -> {
            String gid = r.get("groupid"), uid = r.get("username");
            boolean done = store().rows("groupusers").removeIf(u -> gid.equals(u.get("groupid")) && uid.equals(u.get("userid"))
                    && !"4".equals(u.get("level")));
            done |= store().rows("clubusers").removeIf(u -> gid.equals(u.get("groupid")) && uid.equals(u.get("username"))
                    && Store.num(u, "level") < 3);
            return done ? "success" : "fail";
        });
        route("save_acceptuser_asp", r -> accept(r.get("groupid"), r.get("username")));
        route("save_acceptuserall_asp", r -> accept(r.get("groupid"), null));
        route("get_grppreuserlist_asp", r -> users(members(r.get("groupid"), 1)));
        route("get_grpuserlist_asp", r -> users(members(r.get("groupid"), 2)));
        route("get_grpmsg_asp", r -> TalkRoutes.list(r.get("groupid"), "group", r.get("userid1"), r.num("newid", 0)));
        route("save_grpmsg_asp", r -> store().find("groups", "groupid", r.get("groupid")) != null && level(r.get("groupid"), r.get("senduid")) < 2
                ? "fail" : TalkRoutes.save(r, "group", "text", r.get("msg")));
        route("del_grpmsg_asp", TalkRoutes::del);
    }

    private static int level(String gid, String uid) {
        for (Map<String, String> u : store().where("groupusers", "groupid", gid))
            if (u.get("userid").equals(uid))
                return Store.num(u, "level");
        return 0;
    }

    /** The group's users at this level (2 = every member, the owner first). */
    private static List<Map<String, String>> members(String gid, int lvl) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> u : Store.byNumDesc(store().where("groupusers", "groupid", gid), "level"))
            if (lvl == 1 ? Store.num(u, "level") == 1 : Store.num(u, "level") >= 2)
                out.add(u);
        return out;
    }

    private static String users(List<Map<String, String>> rows) {
        List<String> recs = new ArrayList<>();
        for (Map<String, String> m : rows) {
            Map<String, String> u = store().find("users", "userid", m.get("userid"));
            if (u != null)
                recs.add("username=" + u.get("netname") + ";" + Store.rec(u, "userid", "score", "asknum", "answernum", "fansnum",
                        "connum", "fabiaonum", "grade", "imgurl"));
        }
        return Store.list(recs);
    }

    private static String accept(String gid, String uid) {
        int n = 0;
        for (Map<String, String> u : members(gid, 1))
            if (uid == null || uid.equals(u.get("userid"))) {
                u.put("level", "2");
                n++;
            }
        return n > 0 ? "success" : "fail";
    }
}
