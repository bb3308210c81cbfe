/*
 * Part of the backend stand-in (see BackendServer): the chat halls. Messages in `talkmsg`, per hall (groupid)
 * and channel (talktype); hall managers in `talkmgr` (level 1 mutes, 2 also bans); mutes and bans in `locks`
 * (groupid, username = user id, dead; StartRoutes' get_lockuser_asp reads it). The chat groups
 * (GroupRoutes) keep their messages here too.
 */
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.route;
import static backend.BackendServer.store;

class TalkRoutes {
    static void register() {
        route("get_talkmsg_main_asp", r -> list(r.get("groupid"), r.get("talktype"), r.get("userid1"), 0));
        route("get_talkmsg_other_asp", r -> list(r.get("groupid"), r.get("talktype"), r.get("userid1"), r.num("newid", 0)));
        route("save_talkmsg_main1_asp", r -> save(r, r.get("talktype"), "text", r.get("msg")));
        route("save_sharemsg_main1_asp", r -> save(r, r.get("talktype"), "link", r.get("msg")));
        route("save_mainbigphoto_address", r -> save(r, r.get("talktype"), "image", r.get("filepath")));
        route("del_talkmsg_main_asp", r -> del(r));
        route("upload_mainbigphoto_address", r -> {
            if (r.files.get("picture") == null)
                return "{\"state\":\"fail\",\"msg\":\"\"}";
            String path = "talk/" + store().newId() + ".jpg";
            store().files.put(path, r.files.get("picture"));
            return "{\"state\":\"success\",\"msg\":\"" + path + "\"}";
        });
        route("save_lockuser_asp", r -> {
            String gid = r.get("groupid"), uid = r.get("username");
            if (level(gid, r.get("mgruid")) <= 0 || locked(gid, uid) != null)
                return "fail";
            lock(gid, uid, "0");
            return "success";
        });
        route("del_lockuser_asp", r -> store().rows("locks").removeIf(l -> r.get("groupid").equals(l.get("groupid"))
                && r.get("username").equals(l.get("username"))) ? "success" : "fail");
        route("save_deaduser_asp", r -> {
            // a ban holds in every hall the user has written in
            String uid = r.get("username");
            for (Map<String, String> m : store().where("talkmsg", "senduid", uid)) {
                Map<String, String> l = locked(m.get("groupid"), uid);
                if (l != null)
                    l.put("dead", "1");
                else if (!"group".equals(m.get("talktype")))
                    lock(m.get("groupid"), uid, "1");
            }
            return "success";
        });
    }

    /** The messages of a hall channel (or a group) newer than newid, newest first, then the counters. */
    static String list(String gid, String type, String uid, int newid) {
        Map<String, String> user = store().find("users", "userid", uid);
        String img = user != null && "1".equals(user.get("gooduser")) ? "1" : "0";
        List<String> recs = new ArrayList<>();
        int max = newid;
        for (Map<String, String> m : store().rows("talkmsg")) {
            int id = Store.num(m, "messageid");
            if (!gid.equals(m.get("groupid")) || !type.equals(m.get("talktype")))
                continue;
            max = Math.max(max, id);
            if (id > newid)
                recs.add(0, Store.rec(m, "senduid", "senduserimg", "messageid", "cnttype", "sendnetname", "msg", "talkdate")
                        + "cansendimg=" + img + ";");
        }
        return Store.page(recs, 1, 30) + "talkmsgcount=" + store().where("talkmsg", "senduid", uid).size()
                + ";maxmsgid=" + max + ";talkmgr=" + level(gid, uid) + ";";
    }

    /** Stores a message from the posted form, unless it is empty or its sender is muted there. */
    static String save(BackendServer.Req r, String type, String cnttype, String msg) {
        if (msg.trim().isEmpty() || locked(r.get("groupid"), r.get("senduid")) != null)
            return "fail";
        store().add("talkmsg", "messageid", store().newId(), "groupid", r.get("groupid"), "talktype", type,
                "senduid", r.get("senduid"), "senduserimg", r.get("senduserimg"), "sendnetname", r.get("netname"),
                "msg", msg, "talkdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), "cnttype", cnttype);
        return "success";
    }

    static String del(BackendServer.Req r) {
        return store().remove("talkmsg", "messageid", r.get("messageid")) ? "success" : "fail";
    }

    private static int level(String gid, String uid) {
        for (Map<String, String> m : store().where("talkmgr", "userid", uid))
            if (gid.equals(m.get("groupid")))
                return Store.num(m, "level");
        return 0;
    }

    private static Map<String, String> locked(String gid, String uid) {
        for (Map<String, String> l : store().where("locks", "username", uid))
            if (gid.equals(l.get("groupid")))
                return l;
        return null;
    }

    private static void lock(String gid, String uid, String dead) {
        store().add("locks", "groupid", gid, "username", uid, "dead", dead);
    }
}
