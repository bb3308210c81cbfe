/*
 * Part of the backend stand-in (see BackendServer): the library tab. Tables (seed/library.txt): banners (clicks counted),
 * tuijian (the server's recommended essays), lianzai (serialised works), jiqiao (writing tips by unit key J<grade>-<term>-<unit>),
 * qikan/qikanitems (journal issues and their articles, qk = year + week), shares (writing-material shares; readers add to them).
 * Pages: <tuijian|lianzai|jiqiao>/<title>.html, share/<id>.html and the banners' pictures under talk/; the dated snapshots the app has created are in files.
 */
package backend;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class LibraryRoutes {
    static final int PAGE = 5;

    static void register() {
        BackendServer.route("get_bannerlist_asp", r -> {
            List<String> out = new ArrayList<>();
            for (Map<String, String> b : store().rows("banners"))
                out.add(Store.rec(b, "imgurl", "shoplink", "valid"));
            return Store.list(out);
        });
        BackendServer.prefix("talk/banner/", r -> {    // a banner's picture (talk_address + imgurl): a plain grey placeholder
            if (store().find("banners", "imgurl", r.path.substring("talk/".length())) == null)
                return null;
            BufferedImage img = new BufferedImage(640, 200, BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            g.setColor(Color.LIGHT_GRAY);
            g.fillRect(0, 0, 640, 200);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            return png.toByteArray();
        });
        BackendServer.route("click_banneritem_asp", r -> {
            Map<String, String> b = store().find("banners", "shoplink", r.get("linkclick"));
            if (b == null)
                return "fail";
            b.put("clicks", String.valueOf(Store.num(b, "clicks") + 1));
            return "success";
        });
        BackendServer.route("top_ycwritelist_asp", r -> {
            List<String> out = new ArrayList<>();
            for (Map<String, String> e : Store.byNumDesc(store().rows("essays"), "zan"))
                if (!"1".equals(e.get("draft")) && e.getOrDefault("type", "").contains("原创") && out.size() < 5)
                    out.add("title=" + e.get("title") + ";subtype=" + e.get("id") + ";");
            return Store.list(out);
        });
        BackendServer.route("get_writelist_new_asp", r -> {
            String key2 = r.get("key2").equals("null") ? "" : r.get("key2");
            List<String> out = new ArrayList<>();
            for (Map<String, String> t : store().rows("tuijian"))
                if (t.get("maintype").contains(r.get("key1")) && t.get("maintype").contains(key2)
                        || t.get("title").contains(r.get("key1")) && t.get("title").contains(key2))
                    out.add("name=" + t.get("title") + ";maintype=" + t.get("maintype") + ";subtype=tuijian;wordnum=" + t.get("content").length() + ";");
            return Store.list(out);
        });
        BackendServer.route("get_ln_writelist_asp", r -> Store.page(lianzai(""), r.num("page", 1), PAGE));
        BackendServer.route("search_lianzai_asp", r -> Store.list(lianzai(r.get("key"))));
        BackendServer.route("create_lnwritelist_asp", r -> snapshot("ln/" + r.get("filename"), Store.list(lianzai("")) + "endtag=1;"));
        BackendServer.route("new_ln_writelist_asp", r -> store().files.get("ln/LN" + LocalDate.now() + ".html"));
        BackendServer.route("get_newqikan_asp", r -> issues().isEmpty() ? null : issue(issues().get(0)));
        BackendServer.route("get_qikanlist_asp", r -> {
            List<String> out = new ArrayList<>();
            for (Map<String, String> q : issues().subList(Math.min(1, issues().size()), issues().size()))
                out.add(Store.rec(q, "year", "week"));
            return Store.list(out);
        });
        for (String p : new String[]{"zlqhelp/qikan/", "zlqhelp//qikan/"})
            BackendServer.prefix(p, r -> {
                Matcher m = Pattern.compile("qikan/(\\d{4})/QK\\1(\\d+)\\.html$").matcher(r.path);
                if (m.find())
                    for (Map<String, String> q : issues())
                        if (m.group(1).equals(q.get("year")) && m.group(2).equals(q.get("week")))
                            return issue(q);
                return null;
            });
        BackendServer.prefix("get_jiqiaolist_asp", r -> {
            List<String> out = new ArrayList<>();
            for (Map<String, String> j : store().where("jiqiao", "key", r.path.substring(18).replaceFirst("\\.html$", "")))
                out.add("title=" + j.get("title") + ";maintype=" + j.get("maintype") + ";subtype=jiqiao;wordnum=" + j.get("content").length() + ";");
            return out.isEmpty() ? null : Store.list(out);
        });
        BackendServer.route("get_sharetitlelist_asp", r -> {
            List<String> out = new ArrayList<>();
            for (Map<String, String> s : store().rows("shares"))
                out.add(0, Store.rec(s, "title", "filelink", "zan", "netname") + "username=" + s.get("userid") + ";");
            return Store.list(out);
        });
        BackendServer.route("create_sharetitlelist_asp", r -> snapshot("share/" + r.get("filename"), "created"));
        BackendServer.prefix("share/", r -> {
            Map<String, String> s = store().find("shares", "filelink", r.path);
            return s == null ? null : Store.rec(s, "title", "netname", "zan") + "content=" + s.get("content");
        });
        for (String t : new String[]{"tuijian", "lianzai", "jiqiao"})
            BackendServer.prefix(t + "/", r -> {
                Map<String, String> row = store().find(t, "title", r.path.substring(r.path.lastIndexOf('/') + 1).replaceFirst("\\.html$", ""));
                return row == null ? null : row.get("content");
            });
    }

    private static Store store() {
        return BackendServer.store();
    }

    private static String snapshot(String file, String text) {
        store().files.put(file, text.getBytes(StandardCharsets.UTF_8));
        return "result=ok;";
    }

    // serialised works whose title holds the key, as FragWriteLianzaiList reads them (maintype ends in "(subtype)")
    private static List<String> lianzai(String key) {
        List<String> out = new ArrayList<>();
        for (Map<String, String> l : store().rows("lianzai"))
            if (l.get("title").contains(key))
                out.add("title=" + l.get("title") + ";maintype=" + l.get("maintype") + "(lianzai);filelink=lianzai/" + l.get("title")
                        + ".html;wordnum=" + l.get("content").length() + ";subtype=lianzai;");
        return out;
    }

    // journal issues, newest first
    private static List<Map<String, String>> issues() {
        List<Map<String, String>> out = new ArrayList<>(store().rows("qikan"));
        out.sort((a, b) -> Store.num(b, "year") * 100 + Store.num(b, "week") - Store.num(a, "year") * 100 - Store.num(a, "week"));
        return out;
    }

    // the issue's header (year, week, desc, its three top users) shares the first article's record
    private static String issue(Map<String, String> q) {
        StringBuilder sb = new StringBuilder(Store.rec(q, "year", "week", "desc"));
        for (int i = 1; i <= 3; i++) {
            Map<String, String> u = store().find("users", "userid", q.get("topuser" + i));
            sb.append("topuser").append(i).append('=').append(q.get("topuser" + i)).append(";topimg").append(i).append('=')
                    .append(u == null ? "" : u.get("imgurl")).append(';');
        }
        for (Map<String, String> item : store().where("qikanitems", "qk", q.get("year") + q.get("week")))
            sb.append(Store.rec(item, "title", "showtip", "link", "linktype")).append("<br>");
        return sb.toString();
    }
}
