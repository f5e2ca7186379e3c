package com.elnoto.it;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** File uploads as a browser sends them, and a look into the CA's database. */
final class Pages {

    private Pages() {
    }

    /** A file form (multipart/form-data) with one CSV file. */
    static Http.Reply upload(String path, String csv) throws Exception {
        return Http.postBody(path, "multipart/form-data; boundary=XyZ", "--XyZ\r\nContent-Disposition: form-data; name=\"file\";"
                + " filename=\"import.csv\"\r\nContent-Type: text/csv\r\n\r\n" + csv + "\r\n--XyZ--\r\n");
    }

    /** The first column of the rows the query gives, as text. */
    static List<String> db(String sql, Object... args) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:"
                + Paths.get(System.getProperty("collectoragent.workdir"), "collectoragent.db"));
                PreparedStatement query = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                query.setObject(i + 1, args[i]);
            }
            try (ResultSet rows = query.executeQuery()) {
                while (rows.next()) {
                    values.add(rows.getString(1));
                }
            }
        }
        return values;
    }
}
