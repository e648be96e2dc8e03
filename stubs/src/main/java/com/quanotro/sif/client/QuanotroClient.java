/*
 * Stand-in for the Hub server's client library: only the ORS list request the installer sends.
 * It posts the request to http.call.url with the request's user and password (HTTP basic
 * authentication) and builds the response from the reply, one ORS id a line.
 */
package com.quanotro.sif.client;

import com.quanotro.sif.message.metadata.MetaDataOrs;
import com.quanotro.sif.message.mrm.GetOrsListRequest;
import com.quanotro.sif.message.mrm.GetOrsListResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Properties;

public class QuanotroClient {

    private final String url;

    private QuanotroClient(Properties props) {
        url = props.getProperty("http.call.url");
    }

    public static QuanotroClient newQuanotroClient(Properties props) {
        return new QuanotroClient(props);
    }

    public Object process(GetOrsListRequest request) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
        String credentials = request.getUsername() + ":" + request.getPassword().getPassword();
        http.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        try (OutputStream out = http.getOutputStream()) {
            out.write("GetOrsList".getBytes(StandardCharsets.UTF_8));
        }
        int status = http.getResponseCode();
        InputStream in = status == HttpURLConnection.HTTP_OK ? http.getInputStream() : http.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Hub server refused the request (HTTP " + status + "): " + body.trim());
        }
        ArrayList<MetaDataOrs> orsList = new ArrayList<>();
        for (String line : body.split("\n")) {
            if (!line.trim().isEmpty()) {
                orsList.add(new MetaDataOrs(line.trim()));
            }
        }
        return new GetOrsListResponse(orsList);
    }
}
