/*
 * Part of the backend stand-in (see BackendServer): the clubs (社团). Tables (seed/clubs.txt): `clubs` (groupid,
 * groupname, groupdesc, username = leader, userlimit, imgurl, qqgroup, good = heat, coin), `clubusers` (groupid,
 * username, level: 4 leader, 3 vice-leader, 2 member, 1 applicant), `clubsign` (groupid, username, date, card),
 * `clubmsgs` (msgid, groupid, username, title, content, state: 0 pending / 1 shown, pid = the post or club essay
 * a reply answers), `clubrules` (text), `chengyu` (id, question, answer), `feedback` (what users send).
 * Club essays are the readers' `essays` rows whose stid is the club; they are read under shetuan/<title>.html.
 * Uploaded images are kept in store.files by path; StartRoutes serves them under the image hosts.
 */
package backend;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static backend.BackendServer.prefix;
import static backend.BackendServer.route;
import static backend.BackendServer.store;

/**
 * Registers the club routes. All state lives in the shared store's tables, and the private helpers
 * below turn rows into the app's record strings.
 */
class ClubRoutes {
    static void register() {
        // In these list records the usernum field carries the sort key (heat here, coin in the
        // next route), not the member count.
        route("get_shetuanhotlist_asp", r -> clubs(Store.byNumDesc(store().rows("clubs"), "good"), "good"));
        route("get_shetuancoinlist_asp", r -> clubs(Store.byNumDesc(store().rows("clubs"), "coin"), "coin"));
        route("get_shetuannewlist_asp", r -> {
            // Reverses a copy, because rows() is the live table (the reject route removes from it)
            // and reversing in place would reorder the store.
            List<Map<String, String>> rows = new ArrayList<>(store().rows("clubs"));
            Collections.reverse(rows);
            return clubs(rows, "good");
        });
        route("get_shetuanminelist_asp", r -> {
            List<Map<String, String>> rows = new ArrayList<>();
            // Keeps level 2 and above only: applicants (level 1) and non-members (0) are left out.
            for (Map<String, String> c : store().rows("clubs"))
                if (level(c.get("groupid"), r.get("username")) >= 2)
                    rows.add(c);
            return clubs(rows, "good");
        });
        // contains("") is true, so an empty key lists every club.
        route("search_shetuan_asp", r -> {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> c : store().rows("clubs"))
                if (c.get("groupname").contains(r.get("key")))
                    rows.add(c);
            return clubs(rows, "good");
        });
        // An unknown club gives null, so a 404. Unlike the lists, usernum here counts the members
        // at level 2 or more.
        route("get_shetuanmaininfo_asp", r -> {
            Map<String, String> c = store().find("clubs", "groupid", r.get("shetuanid"));
            return c == null ? null : Store.rec(c, "groupname", "groupdesc") + "usernum="
                    + store().where("clubusers", "groupid", c.get("groupid")).stream().filter(m -> Store.num(m, "level") >= 2).count() + ";"
                    + Store.rec(c, "userlimit", "good", "qqgroup", "imgurl");
        });

        // creating a club: the rules, the user's count of original essays, the application
        route("shetuan_shuoming", r -> store().rows("clubrules").get(0).get("text"));
        // Counts the user's essays whose type contains 原创 and whose draft is not "1"; a row with
        // no type counts as not original.
        route("getuser_native_count", r -> {
            int n = 0;
            for (Map<String, String> e : store().where("essays", "userid", r.get("username")))
                if (e.getOrDefault("type", "").contains("原创") && !"1".equals(e.get("draft")))
                    n++;
            return String.valueOf(n);
        });
        // Stores whatever fields came, and always answers success.
        route("savefeed_back_asp", r -> {
            store().add("feedback", "username", r.get("username"), "title", r.get("title"), "content", r.get("content"));
            return "success";
        });

        // members and levels
        route("get_shetuanuserLV_asp", r -> String.valueOf(level(r.get("groupid"), r.get("curusername"))));
        // members takes an inclusive level range: 1 to 4 lists everyone including applicants, 2 to
        // 4 only accepted members, and 1 to 1 only applicants.
        route("get_shetuanuserlist_asp", r -> members(r.get("groupid"), 1, 4));
        route("get_shetuancardlist_asp", r -> members(r.get("groupid"), 2, 4));
        route("get_shetuanprelist_asp", r -> members(r.get("groupid"), 1, 1));
        // Any existing row for the user, whatever its level, blocks a second application, and so
        // does an unknown club; a new row starts at level 1, an applicant.
        route("save_joinstuser_asp", r -> {
            if (row(r.get("groupid"), r.get("username")) != null || store().find("clubs", "groupid", r.get("groupid")) == null)
                return "fail";
            store().add("clubusers", "groupid", r.get("groupid"), "username", r.get("username"), "level", "1");
            return "success";
        });
        // setLevel moves a member only from the exact given level: accepting works on applicants
        // (1 to 2), promoting on members (2 to 3) and demoting on vice-leaders (3 to 2).
        route("save_acceptstuser_asp", r -> setLevel(r, 1, "2"));
        // Accepts every applicant of the club at once; the answer is success even when none were
        // waiting.
        route("save_acceptstuserall_asp", r -> {
            for (Map<String, String> m : store().where("clubusers", "groupid", r.get("groupid")))
                if (Store.num(m, "level") == 1)
                    m.put("level", "2");
            return "success";
        });
        route("set_shetuanmgruser_asp", r -> setLevel(r, 2, "3"));
        route("del_shetunmgruser_asp", r -> setLevel(r, 3, "2"));
        route("save_rejectstuser_asp", r -> {
            Map<String, String> m = row(r.get("groupid"), r.get("username"));
            // The leader's row (level 4) is never removed; any other row is taken out of the live
            // clubusers list.
            if (m == null || Store.num(m, "level") == 4)
                return "fail";
            store().rows("clubusers").remove(m);
            return "success";
        });

        // daily sign-in: once a day per club, card 2 is the double sign-in paid with points
        route("save_shetuanqiandao_asp", r -> {
            // today is LocalDate's ISO yyyy-MM-dd text, compared as a string with the stored date,
            // so a second sign-in in the same club on the same day fails before any level check.
            String gid = r.get("groupid"), uid = r.get("curusername"), today = LocalDate.now().toString();
            for (Map<String, String> s : store().where("clubsign", "groupid", gid))
                if (uid.equals(s.get("username")) && today.equals(s.get("date")))
                    return "fail";
            // Only members at level 2 or more may sign in.
            if (level(gid, uid) < 2)
                return "fail";
            // A missing card counts as 1. The card value is both added to the club's heat and
            // summed by members as sign-in days, so a card-1 day followed by a card-2 day shows
            // qiandao=3.
            int card = r.num("card", 1);
            store().add("clubsign", "groupid", gid, "username", uid, "date", today, "card", String.valueOf(card));
            heat(gid, card);
            return "success";
        });

        // posts: members post, managers approve (save_acceptstmsg_asp) or reject/delete; members reply
        route("get_shetuanmainmsg_asp", r -> posts(r.get("groupid"), "1"));
        route("get_shetuanpremsg_asp", r -> posts(r.get("groupid"), "0"));
        // Needs a member at level 2 or more and a non-blank title; the post starts pending (state
        // 0) with an empty pid, which marks it as top-level.
        route("save_shetuanmsg_asp", r -> {
            if (level(r.get("groupid"), r.get("username")) < 2 || r.get("title").trim().isEmpty())
                return "fail";
            store().add("clubmsgs", "msgid", "m" + store().newId(), "groupid", r.get("groupid"), "username", r.get("username"),
                    "title", r.get("title"), "content", r.get("content"), "state", "0", "pid", "");
            return "success";
        });
        // Approval sets state 1 and adds 1 to the club's heat.
        route("save_acceptstmsg_asp", r -> {
            Map<String, String> m = store().find("clubmsgs", "msgid", r.get("msgid"));
            if (m == null)
                return "fail";
            m.put("state", "1");
            heat(m.get("groupid"), 1);
            return "success";
        });
        route("save_rejectstmsg_asp", r -> {
            // Replies (pid equal to the post id) are removed first; the answer then shows only
            // whether the post itself was found and removed.
            store().remove("clubmsgs", "pid", r.get("msgid"));
            return store().remove("clubmsgs", "msgid", r.get("msgid")) ? "success" : "fail";
        });
        route("get_shetuanmsgsub_asp", r -> {
            // The id is looked up both as a post and as an essay; a post wins, and an essay is
            // shown in post shape through essay().
            Map<String, String> m = store().find("clubmsgs", "msgid", r.get("msgid")), e = store().find("essays", "id", r.get("msgid"));
            if (m == null && e != null)
                m = essay(e);
            if (m == null)
                return null;
            // The first record is the post or essay itself, followed by its replies in table
            // order.
            List<String> recs = new ArrayList<>();
            recs.add(msg(m));
            for (Map<String, String> reply : store().where("clubmsgs", "pid", r.get("msgid")))
                recs.add(msg(reply));
            return Store.list(recs);
        });
        route("save_shetuanmsgsub_asp", r -> {
            // Replies need level 2 or more and non-blank content; unlike posts they are shown at
            // once (state 1), and pid links them to the post or essay they answer.
            if (level(r.get("groupid"), r.get("username")) < 2 || r.get("content").trim().isEmpty())
                return "fail";
            store().add("clubmsgs", "msgid", "m" + store().newId(), "groupid", r.get("groupid"), "username", r.get("username"),
                    "title", "", "content", r.get("content"), "state", "1", "pid", r.get("msgid"));
            return "success";
        });

        // club essays
        route("get_shetuanarticle_asp", r -> {
            List<String> recs = new ArrayList<>();
            // Lists the essays whose stid is this club, drafts excluded, each in post shape so
            // that msg can count its replies.
            for (Map<String, String> e : store().where("essays", "stid", r.get("groupid")))
                if (!"1".equals(e.get("draft")))
                    recs.add(msg(essay(e)));
            return Store.list(recs);
        });
        route("get_shetuanwrite_html", r -> {
            List<String> recs = new ArrayList<>();
            // Covers every non-draft essay whose stid names an existing club, across all clubs;
            // the reverse below puts later rows first.
            for (Map<String, String> e : store().rows("essays")) {
                Map<String, String> c = store().find("clubs", "groupid", e.get("stid"));
                if (c != null && !"1".equals(e.get("draft")))
                    recs.add("username=" + e.get("userid") + ";groupid=" + c.get("groupid") + ";wlink=shetuan;wtitle=" + clean(e.get("title"))
                            + ";msgid=" + e.get("id") + ";shetuanname=" + c.get("groupname") + ";" + Store.rec(c, "userlimit", "imgurl")
                            + "msgdate=" + e.getOrDefault("date", "") + ";");
            }
            Collections.reverse(recs);
            return Store.list(recs);
        });
        prefix("shetuan/", r -> {
            // The path shetuan/<title>.html gives the title, already URL-decoded by Req.parse; the
            // first essay with that title and an existing club is the answer, with <br> turned
            // into newlines.
            String title = r.path.substring("shetuan/".length()).replaceFirst("\\.html$", "");
            for (Map<String, String> e : store().where("essays", "title", title))
                if (store().find("clubs", "groupid", e.get("stid")) != null)
                    return e.get("content").replace("<br>", "\n");
            // No matching club essay: a 404.
            return null;
        });

        // the club's picture: the image upload (shared with the user centre), its web page, saving it to the club
        route("img2/upload/upload-file28.ashx", r -> {
            // The file must arrive in the multipart field named picture; it is stored under a
            // fresh upload/<id>.jpg path, which the JSON answer returns in msg.
            if (r.files.get("picture") == null)
                return "{\"state\":\"fail\",\"msg\":\"\"}";
            String path = "upload/" + store().newId() + ".jpg";
            store().files.put(path, r.files.get("picture"));
            return "{\"state\":\"success\",\"msg\":\"" + path + "\"}";
        });
        route("upload_shetuanphoto_address", r -> {
            // Without a file, the route serves an HTML form that posts the picture back to this
            // same URL and carries groupid in a hidden field.
            if (r.files.get("picture") == null)
                return "<html><body><form method=\"post\" enctype=\"multipart/form-data\"><input type=\"hidden\" name=\"groupid\" value=\""
                        + r.get("groupid") + "\"><input type=\"file\" name=\"picture\" accept=\"image/*\"><input type=\"submit\" value=\"上传\"></form></body></html>";
            // With a file, it is stored as in the plain upload, and the page sends the browser to
            // save_grpphoto_asp with the group id and the new path.
            String path = "upload/" + store().newId() + ".jpg";
            store().files.put(path, r.files.get("picture"));
            return "<html><body><script>location.href='" + BackendServer.BASE + "save_grpphoto_asp?groupid=" + r.get("groupid")
                    + "&filepath=" + path + "';</script></body></html>";
        });
        // Sets the club's picture path; an unknown club or an empty filepath fails.
        route("save_shetuanimginfo_address", r -> {
            Map<String, String> c = store().find("clubs", "groupid", r.get("groupid"));
            if (c == null || r.get("filepath").isEmpty())
                return "fail";
            c.put("imgurl", r.get("filepath"));
            return "success";
        });

        // the board's reading list (the library's pages) and idiom riddles
        route("get_readmeanlist_asp", r -> {
            // Lists each row of the pages table by its title and subtype.
            List<String> recs = new ArrayList<>();
            for (Map<String, String> p : store().rows("pages"))
                recs.add(Store.rec(p, "title", "subtype"));
            return Store.list(recs);
        });
        // Returns the riddle after the one whose id was sent, wrapping round: with three rows, the
        // id of the third gives (2+1)%3 = 0. An unknown or missing id also gives row 0, and an
        // empty table makes get(0) throw, which handle answers with a 500.
        route("get_chengyu_asp", r -> {
            List<Map<String, String>> all = store().rows("chengyu");
            int next = 0;
            for (int i = 0; i < all.size(); i++)
                if (all.get(i).get("id").equals(r.get("id")))
                    next = (i + 1) % all.size();
            return Store.rec(all.get(next), "id", "question", "answer");
        });
    }

    /**
     * Writes the value under numKey into the usernum field, so one record shape carries heat, coin
     * or whichever key the caller sorts by.
     */
    private static String clubs(List<Map<String, String>> rows, String numKey) {
        List<String> recs = new ArrayList<>();
        for (Map<String, String> c : rows)
            recs.add(Store.rec(c, "groupname", "groupid") + "usernum=" + c.get(numKey) + ";"
                    + Store.rec(c, "userlimit", "groupdesc", "username", "imgurl", "qqgroup"));
        return Store.list(recs);
    }

    /**
     * Lists the memberships whose level lies between minLevel and maxLevel, both inclusive.
     */
    private static String members(String gid, int minLevel, int maxLevel) {
        List<String> recs = new ArrayList<>();
        for (Map<String, String> m : store().where("clubusers", "groupid", gid)) {
            if (Store.num(m, "level") < minLevel || Store.num(m, "level") > maxLevel)
                continue;
            // qiandao sums the card values of the member's sign-ins in this club, so a double
            // sign-in counts as two days.
            int days = 0;
            for (Map<String, String> s : store().where("clubsign", "groupid", gid))
                if (m.get("username").equals(s.get("username")))
                    days += Store.num(s, "card");
            // A member with no users row is shown with the username as netname.
            Map<String, String> u = user(m.get("username"));
            recs.add(Store.rec(m, "username", "groupid") + Store.rec(u, "netname") + Store.rec(m, "level") + "qiandao=" + days + ";"
                    + Store.rec(u, "imgurl"));
        }
        return Store.list(recs);
    }

    private static String posts(String gid, String state) {
        List<String> recs = new ArrayList<>();
        for (Map<String, String> m : store().where("clubmsgs", "groupid", gid))
            if (m.get("pid").isEmpty() && state.equals(m.get("state")))
                recs.add(msg(m));
        // Reversed so that later rows come first.
        Collections.reverse(recs);
        return Store.list(recs);
    }

    /** A post, reply or club essay as the app reads it (good = the number of replies). */
    private static String msg(Map<String, String> m) {
        // good counts the rows whose pid is this msgid; for an essay in post shape, that is the
        // essay id.
        Map<String, String> u = user(m.get("username"));
        return Store.rec(m, "username", "groupid") + Store.rec(u, "netname") + "good=" + store().where("clubmsgs", "pid", m.get("msgid")).size()
                + ";msgid=" + m.get("msgid") + ";title=" + clean(m.get("title")) + ";content=" + clean(m.get("content")) + ";"
                + Store.rec(u, "imgurl");
    }

    /** A club essay in the shape of a post. */
    private static Map<String, String> essay(Map<String, String> e) {
        // Copies only the fields msg reads, renaming id, userid and stid to msgid, username and
        // groupid.
        Map<String, String> m = new HashMap<>();
        m.put("msgid", e.get("id"));
        m.put("username", e.get("userid"));
        m.put("groupid", e.get("stid"));
        m.put("title", e.get("title"));
        m.put("content", e.get("content"));
        return m;
    }

    /** Text safe inside a `key=value;` record of a `<br>` list. */
    private static String clean(String s) {
        // A plain ; would end the field, so it becomes the full-width ；, and <br> would split the
        // list, so it becomes a newline; null gives an empty string.
        return s == null ? "" : s.replace(";", "；").replace("<br>", "\n");
    }

    private static Map<String, String> user(String uid) {
        Map<String, String> u = store().find("users", "userid", uid);
        // An unknown user gets a read-only one-entry map whose netname is the uid itself; callers
        // here only read it.
        return u != null ? u : Collections.singletonMap("netname", uid);
    }

    /**
     * Returns the first membership row for this user in this club, or null.
     */
    private static Map<String, String> row(String gid, String uid) {
        for (Map<String, String> m : store().where("clubusers", "groupid", gid))
            if (m.get("username").equals(uid))
                return m;
        return null;
    }

    private static int level(String gid, String uid) {
        Map<String, String> m = row(gid, uid);
        // 0 means not a member, which every level check here treats like any level below 2.
        return m == null ? 0 : Store.num(m, "level");
    }

    private static String setLevel(BackendServer.Req r, int from, String to) {
        Map<String, String> m = row(r.get("groupid"), r.get("username"));
        // Only a row at exactly the from level moves; any other level, or no row, fails.
        if (m == null || Store.num(m, "level") != from)
            return "fail";
        m.put("level", to);
        return "success";
    }

    /**
     * Adds to the club's good (its heat); an unknown club is ignored.
     */
    private static void heat(String gid, int add) {
        Map<String, String> c = store().find("clubs", "groupid", gid);
        if (c != null)
            c.put("good", String.valueOf(Store.num(c, "good") + add));
    }
}
