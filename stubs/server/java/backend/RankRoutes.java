/*
 * Part of the backend stand-in (see BackendServer): the rankings tab and the user search, from the `users` table.
 * Each board ranks by its own measure (usertype 3 and 5 answers, 6 coins, 7 likes, otherwise score);
 * the roster (get_usermmlist_asp) holds only the good users (gooduser=1), the full board everyone, in pages.
 */
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class RankRoutes {
    static final int PAGE = 3;

    static void register() {
        BackendServer.route("get_usermmlist_asp", r -> Store.list(board(BackendServer.store().where("users", "gooduser", "1"), r.num("usertype", 5))) + "endtag=1;");
        BackendServer.route("get_top_userlist_asp", r -> Store.page(board(users(), r.num("usertype", 1)), r.num("page", 1), PAGE));
        BackendServer.route("create_top_userlist_asp", r -> snapshot(r.get("filename"), Store.page(board(users(), r.num("usertype", 1)), 1, PAGE)));
        BackendServer.route("get_gooduserlist_asp", r -> Store.list(board(users(), 5)) + "endtag=1;");
        BackendServer.route("create_gooduser_asp", r -> snapshot("good_user_list.html", Store.list(board(users(), 5)) + "endtag=1;"));
        BackendServer.prefix("talk/bangdan/", r -> BackendServer.store().files.get("bangdan/" + r.path.substring(13)));
        BackendServer.route("get_searchuser_asp", r -> {
            List<Map<String, String>> found = new ArrayList<>();
            for (Map<String, String> u : users())
                if (!r.get("key").trim().isEmpty() && u.get("netname").contains(r.get("key").trim()))
                    found.add(u);
            return Store.list(board(found, 1)) + "endtag=1;";
        });
    }

    static List<Map<String, String>> users() {
        return BackendServer.store().rows("users");
    }

    static String snapshot(String file, String body) {
        BackendServer.store().files.put("bangdan/" + file, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return "result=ok;";
    }

    /** The users ranked by the board's measure, as `username=…;userid=…;…` records. */
    static List<String> board(List<Map<String, String>> users, int type) {
        String key = type == 3 || type == 5 ? "answernum" : type == 6 ? "coin" : type == 7 ? "zannum" : "score";
        List<String> out = new ArrayList<>();
        for (Map<String, String> u : Store.byNumDesc(users, key))
            out.add("username=" + u.get("netname") + ";" + Store.rec(u, "userid", "newdays", "score", "coin", "asknum", "answernum",
                    "fansnum", "connum", "fabiaonum", "zannum", "grade", "gooduser", "imgurl"));
        return out;
    }
}
