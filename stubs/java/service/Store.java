package service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The replacement service's data, in memory: named tables of records (field name to value). A table
 * starts from the data file NAME.tsv on the class path (a header line of field names, then one record
 * a line) when there is one, else empty.
 */
public final class Store {

    private static final Map<String, List<Map<String, Object>>> TABLES = new HashMap<>();

    private Store() {
    }

    public static synchronized List<Map<String, Object>> table(String name) {
        return TABLES.computeIfAbsent(name, Store::load);
    }

    /** Forgets every change: each table starts again from its data file. */
    public static synchronized void reset() {
        TABLES.clear();
    }

    /** The first record of the table whose field reads as the value given, or null. */
    public static synchronized Map<String, Object> find(String table, String field, Object value) {
        List<Map<String, Object>> found = where(table, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    public static synchronized List<Map<String, Object>> where(String table, String field, Object value) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> record : table(table)) {
            if (Objects.equals(String.valueOf(record.get(field)), String.valueOf(value))) {
                found.add(record);
            }
        }
        return found;
    }

    /** One more than the largest number in the table's field ID. */
    public static synchronized int nextId(String table) {
        int max = 0;
        for (Map<String, Object> record : table(table)) {
            max = Math.max(max, Integer.parseInt(String.valueOf(record.get("ID"))));
        }
        return max + 1;
    }

    private static List<Map<String, Object>> load(String name) {
        List<Map<String, Object>> records = new ArrayList<>();
        InputStream in = Store.class.getResourceAsStream("/" + name + ".tsv");
        if (in == null) {
            return records;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String[] fields = reader.readLine().split("\t");
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.isEmpty()) {
                    continue;
                }
                String[] values = line.split("\t", -1);
                Map<String, Object> record = new LinkedHashMap<>();
                for (int i = 0; i < fields.length; i++) {
                    record.put(fields[i], i < values.length ? values[i] : "");
                }
                records.add(record);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return records;
    }
}
