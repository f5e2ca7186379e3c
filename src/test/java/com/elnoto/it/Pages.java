package com.elnoto.it;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** What a browser adds to a form post (the page it came from, file uploads), and a look into the CA's database. */
final class Pages {

    private Pages() {
    }

    /** A form posted from the page (sent as Referer, as a browser does). */
    static Http.Reply post(String page, String path, String... pairs) throws Exception {
        byte[] body = Http.form(pairs).getBytes(StandardCharsets.UTF_8); // first: Http sets the cookie handler
        HttpURLConnection c = (HttpURLConnection) new URL(Http.BASE + path).openConnection();
        c.setRequestMethod("POST");
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Referer", Http.BASE + "/" + page);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.setDoOutput(true);
        c.getOutputStream().write(body);
        Http.Reply r = new Http.Reply();
        r.code = c.getResponseCode();
        r.location = c.getHeaderField("Location");
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            r.body = s.hasNext() ? s.next() : "";
        }
        return r;
    }

    /** A file form (multipart/form-data) with one CSV file. */
    static Http.Reply upload(String path, String csv) throws Exception {
        return Http.post(path, "multipart/form-data; boundary=XyZ", "--XyZ\r\nContent-Disposition: form-data; name=\"file\";"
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
