/*
 * Part of the backend stand-in (see BackendServer): the server's data, in memory. Tables of rows,
 * each row a map of text fields, loaded from the seed files (one row a line: `table: key=value;key=value;`,
 * `#` starts a comment) and changed by the routes as the app posts to them. Uploaded files are kept by path.
 */
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Store {
    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    public final Map<String, byte[]> files = new HashMap<>();
    private int lastId = 1000;

    static Store load(Path dir) {
        Store s = new Store();
        List<Path> seeds;
        try (Stream<Path> list = Files.list(dir)) {
            seeds = list.filter(p -> p.toString().endsWith(".txt")).sorted().collect(Collectors.toList());
            for (Path p : seeds) {
                for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
                    line = line.trim();
                    int colon = line.indexOf(':');
                    if (line.isEmpty() || line.startsWith("#") || colon < 0)
                        continue;
                    s.add(line.substring(0, colon).trim(), parse(line.substring(colon + 1)));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("backend: cannot read the seed files in " + dir, e);
        }
        return s;
    }

    /** Parses `key=value;key=value;` into a row. */
    public static Map<String, String> parse(String record) {
        Map<String, String> row = new LinkedHashMap<>();
        for (String field : record.split(";")) {
            int eq = field.indexOf('=');
            if (eq > 0)
                row.put(field.substring(0, eq).trim(), field.substring(eq + 1).trim());
        }
        return row;
    }

    /** The rows of a table, in the order they were added (a new table is empty). */
    public List<Map<String, String>> rows(String table) {
        return tables.computeIfAbsent(table, k -> new ArrayList<>());
    }

    /** The rows whose field key equals value. */
    public List<Map<String, String>> where(String table, String key, String value) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : rows(table))
            if (value != null && value.equals(row.get(key)))
                out.add(row);
        return out;
    }

    /** The first row whose field key equals value, or null. */
    public Map<String, String> find(String table, String key, String value) {
        List<Map<String, String>> rows = where(table, key, value);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Map<String, String> add(String table, Map<String, String> row) {
        rows(table).add(row);
        return row;
    }

    /** Adds a row from key, value pairs. */
    public Map<String, String> add(String table, String... keyValues) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keyValues.length; i += 2)
            row.put(keyValues[i], keyValues[i + 1]);
        return add(table, row);
    }

    public boolean remove(String table, String key, String value) {
        return rows(table).removeIf(row -> value != null && value.equals(row.get(key)));
    }

    /** A new id, unique in this store. */
    public String newId() {
        return String.valueOf(++lastId);
    }

    /** The number in a field (0 when it is not a number). */
    public static int num(Map<String, String> row, String key) {
        try {
            return Integer.parseInt(row.getOrDefault(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Rows sorted by a numeric field, highest first. */
    public static List<Map<String, String>> byNumDesc(List<Map<String, String>> rows, String key) {
        List<Map<String, String>> out = new ArrayList<>(rows);
        out.sort(Collections.reverseOrder((a, b) -> Integer.compare(num(a, key), num(b, key))));
        return out;
    }

    /** `key=value;` for each key, in the order given (a missing field is empty). */
    public static String rec(Map<String, String> row, String... keys) {
        StringBuilder sb = new StringBuilder();
        for (String k : keys)
            sb.append(k).append('=').append(row.getOrDefault(k, "")).append(';');
        return sb.toString();
    }

    /** One page of records, each ended by `<br>`; `endtag=1;` follows when it is the last page. */
    public static String page(List<String> records, int page, int pageSize) {
        StringBuilder sb = new StringBuilder();
        int from = Math.max(0, (page - 1) * pageSize);
        for (int i = from; i < Math.min(records.size(), from + pageSize); i++)
            sb.append(records.get(i)).append("<br>");
        if (from + pageSize >= records.size())
            sb.append("endtag=1;");
        return sb.toString();
    }

    /** Every record, each ended by `<br>`. */
    public static String list(List<String> records) {
        StringBuilder sb = new StringBuilder();
        for (String r : records)
            sb.append(r).append("<br>");
        return sb.toString();
    }
}
