/*
 * Part of the backend stand-in (see BackendServer): the calls made at start-up and by the polling services
 * (config, user registration and score, user state, a hall's lock list), the SMS gateway and the essay
 * library's article pages (<subtype>/<title>.html). Its tables: config and pages (seed/site.txt), sms (phone,
 * code); it reads the hall locks (groupid, username = user id, dead = 1 when banned) that TalkRoutes writes.
 */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class StartRoutes {
    static void register() {
        BackendServer.route("new_config_asp", req -> {
            Store s = BackendServer.store();
            StringBuilder sb = new StringBuilder("writecount=" + s.rows("pages").size() + ";");
            for (Map.Entry<String, String> e : s.rows("config").get(0).entrySet())
                sb.append(e.getKey()).append('=').append(e.getValue()).append(';');
            return sb.toString();
        });
        BackendServer.route("reg_user_asp", req -> user(req.get("username")) == null ? "error" : "success");
        BackendServer.route("save_userscore_asp", req -> {
            Map<String, String> u = user(req.get("username"));
            if (u == null)
                return "error";
            u.put("score", req.get("score"));
            u.put("newdays", req.get("newdays"));
            return "success";
        });
        BackendServer.route("get_user_info1_asp", req -> {
            Store s = BackendServer.store();
            String uid = req.get("username");
            Map<String, String> u = s.find("users", "userid", uid);
            if (u == null)
                u = new HashMap<>();
            int answers = 0, comments = 0, groupmsgs = 0, banned = 0;
            for (Map<String, String> l : s.where("locks", "username", uid))
                banned += Store.num(l, "dead");
            for (Map<String, String> q : s.where("questions", "userid", uid))
                answers += s.where("answers", "qid", q.get("id")).size();
            for (Map<String, String> e : s.where("essays", "userid", uid))
                comments += s.where("comments", "pushid", e.get("title")).size();
            for (Map<String, String> g : s.where("groupusers", "userid", uid))
                for (Map<String, String> m : s.where("talkmsg", "groupid", g.get("groupid")))
                    groupmsgs += Store.num(g, "level") >= 2 && !uid.equals(m.get("senduid")) ? 1 : 0;
            return "curuser=" + uid + ";score=" + Store.num(u, "score") + ";answercount=" + answers
                    + ";exanswernum=" + s.where("answers", "userid", uid).size() + ";askcount=" + s.rows("questions").size()
                    + ";talkmsgcount=" + groupmsgs + ";talkmainmsgcount=" + s.where("talkmsg", "senduid", uid).size()
                    + ";fanscount=" + s.where("fans", "userid", uid).size()
                    + ";scarecount=" + Store.num(u, "scarecount") + ";pushcmtnum=" + comments
                    + ";cantalk=" + (banned > 0 ? 0 : 1) + ";valid=" + u.getOrDefault("valid", "1") + ";"
                    + Store.rec(u, "gooduser", "connum", "imgurl", "realday") + "realname=" + u.getOrDefault("phone", "")
                    + ";usertag=" + u.getOrDefault("sign", "") + ";";
        });
        BackendServer.route("get_lockuser_asp", req -> {
            Store s = BackendServer.store();
            List<String> recs = new ArrayList<>();
            for (Map<String, String> lock : s.where("locks", "groupid", req.get("groupid"))) {
                Map<String, String> u = s.find("users", "userid", lock.get("username"));
                recs.add("userid=" + lock.get("username") + ";username=" + (u == null ? lock.get("username") : u.get("netname"))
                        + ";dead=" + Store.num(lock, "dead") + ";");
            }
            return Store.list(recs) + "usercount=" + recs.size() + ";";
        });
        BackendServer.route("send_sms_asp", req -> {
            String phone = req.get("phone");
            if (!phone.matches("1\\d{10}"))
                return "<Response><Code>isv.MOBILE_NUMBER_ILLEGAL</Code></Response>";
            BackendServer.store().remove("sms", "phone", phone);
            // This stub only records the code in the sms table, replacing any code stored before
            // for this phone, and sends no text message, unlike the real gateway, which delivers
            // the code to the phone.
            BackendServer.store().add("sms", "phone", phone, "code", req.get("code"));
            return "<Response><Code>OK</Code></Response>";
        });
        for (String host : new String[]{"img/", "img1/", "img2/"})     // the image hosts: uploaded files by path
            BackendServer.prefix(host, req -> BackendServer.store().files.get(req.path.substring(req.path.indexOf('/') + 1)));
        BackendServer.route("yssm.html", req -> "<html><body>隐私说明：爱写作文只在服务器上保存你的昵称、年级、积分和你发表的内容。</body></html>");
        BackendServer.prefix("", req -> {    // the library's pages, under ip_address
            int slash = req.path.lastIndexOf('/');
            String subtype = req.path.substring(0, Math.max(0, slash));
            String title = req.path.substring(slash + 1).replaceFirst("\\.html$", "");
            for (Map<String, String> page : BackendServer.store().where("pages", "subtype", subtype))
                if (title.equals(page.get("title")))
                    return page.get("content");
            return null;
        });
    }

    /** The user's row; a new user is added (with zero counts) when it is not there yet. */
    private static Map<String, String> user(String uid) {
        Store s = BackendServer.store();
        if (uid.isEmpty())
            return null;
        Map<String, String> u = s.find("users", "userid", uid);
        return u != null ? u : s.add("users", "userid", uid, "netname", "", "score", "0");
    }
}
