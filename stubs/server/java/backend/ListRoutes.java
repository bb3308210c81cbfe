/*
 * Part of the backend stand-in (see BackendServer): the collections tab and the hot-writing lists.
 * Everyone's collection = essays by favourites (field store); hot = table `hot` by hits; YC = newest 原创 essays.
 * Essay links are the readers' get_contribute_write_asp?id= pages. Each list also has a daily snapshot page the app asks the server to create (create_*), then reads.
 */
package backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

class ListRoutes {
    static final int PAGE = 5;

    static void register() {
        BackendServer.route("get_storelist_asp", r -> Store.page(storeList(), r.num("page", 1), PAGE));
        BackendServer.route("create_storelist_asp", r -> snapshot("store/" + r.get("filename"), storeList()));
        BackendServer.prefix("zlqhelp/store/", r -> BackendServer.store().files.get(r.path.substring(8)));
        BackendServer.route("get_new_writelist_asp", r -> Store.page(hotList(), r.num("page", 1), PAGE));
        BackendServer.route("create_writelist_asp", r -> snapshot("hotwrite/" + r.get("filename"), hotList()));
        BackendServer.prefix("hotwrite/", r -> BackendServer.store().files.get(r.path));
        BackendServer.route("get_ycwritelist_asp", r -> Store.page(ycList(), r.num("page", 1), PAGE));
        BackendServer.route("create_ycwritelist_asp", r -> snapshot("yc", ycList()));
        BackendServer.route("new_ycwritelist_asp", r -> BackendServer.store().files.get("yc"));
    }

    static String snapshot(String file, List<String> records) {
        BackendServer.store().files.put(file, Store.page(records, 1, PAGE).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return "result=ok;";
    }

    static List<Map<String, String>> essays() {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> e : BackendServer.store().rows("essays"))
            if (!"1".equals(e.get("draft")))
                out.add(e);
        return out;
    }

    static List<String> storeList() {
        List<String> out = new ArrayList<>();
        for (Map<String, String> e : Store.byNumDesc(essays(), "store"))
            if (Store.num(e, "store") > 0)
                out.add("article=" + e.get("title") + "+" + BackendServer.BASE + "get_contribute_write_asp?id=" + e.get("id") + ";storetime=" + e.get("store") + ";");
        return out;
    }

    static List<String> hotList() {
        List<String> out = new ArrayList<>();
        for (Map<String, String> h : Store.byNumDesc(BackendServer.store().rows("hot"), "hits"))
            out.add("title=" + h.get("title") + ";maintype=" + h.get("maintype") + "(" + h.get("subtype") + ");filelink="
                    + h.get("subtype") + "/" + h.get("title") + ".html;" + Store.rec(h, "wordnum", "subtype"));
        return out;
    }

    static List<String> ycList() {
        List<Map<String, String>> yc = new ArrayList<>();
        for (Map<String, String> e : essays())
            if (e.getOrDefault("type", "").contains("原创"))
                yc.add(e);
        yc.sort(Comparator.comparing((Map<String, String> e) -> e.getOrDefault("date", "")).reversed());
        List<String> out = new ArrayList<>();
        for (Map<String, String> e : yc)
            out.add("title=" + e.get("title") + ";wordnum=" + e.getOrDefault("content", "").length() + ";maintype=" + e.get("type")
                    + ";inputdate=" + e.get("date") + ";filelink=get_contribute_write_asp?id=" + e.get("id") + ";subtype=;");
        return out;
    }
}
