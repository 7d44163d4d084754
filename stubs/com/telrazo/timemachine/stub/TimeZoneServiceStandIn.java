/*
 * Stand-in for the Google Maps Time Zone web service (https://maps.googleapis.com/maps/api/timezone/json),
 * which no run or test may call. It serves the same GET over HTTPS on localhost and answers with the
 * zone of /usr/share/zoneinfo/zone.tab whose reference point lies nearest to the asked location.
 */
package com.telrazo.timemachine.stub;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Local HTTPS time zone service. {@link #start()} makes a fresh self-signed certificate for
 * localhost, makes HttpsURLConnection trust it, and returns the service URL.
 */
public class TimeZoneServiceStandIn {
    /**
     * A location farther than this from every zone.tab reference point is taken to be open sea
     * and answered with ZERO_RESULTS, like the real service does for points no zone covers. 2000 km
     * still answers the remotest land (Taymyr, West Antarctica: about 1900 km) but not the open
     * South Pacific (Point Nemo: about 2700 km).
     */
    public static final double MAX_DISTANCE_KM = 2000;
    private static final char[] PASSWORD = "standin".toCharArray();

    private final List<String> zoneIds = new ArrayList<String>();
    private final List<double[]> points = new ArrayList<double[]>();
    private HttpsServer server;

    /**
     * Start the service on a free port of localhost.
     *
     * @return the service URL, https://localhost:PORT/maps/api/timezone/json
     */
    public String start() throws Exception {
        for (String line : Files.readAllLines(Paths.get("/usr/share/zoneinfo/zone.tab"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                String[] fields = line.split("\t");
                int split = Math.max(fields[1].lastIndexOf('+'), fields[1].lastIndexOf('-'));
                zoneIds.add(fields[2]);
                points.add(new double[]{degrees(fields[1].substring(0, split), 2), degrees(fields[1].substring(split), 3)});
            }
        }

        File dir = Files.createTempDirectory("tzstandin").toFile();
        File store = new File(dir, "localhost.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD);
        }
        store.delete();
        dir.delete();

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(kmf.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("localhost", keys.getCertificate("localhost"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/maps/api/timezone/json", exchange -> {
            byte[] body = answer(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "https://localhost:" + server.getAddress().getPort() + "/maps/api/timezone/json";
    }

    /** Stop the service. */
    public void stop() {
        server.stop(0);
    }

    /**
     * Answer one query "location=LAT,LON&timestamp=SECONDS..." as the real service's JSON.
     */
    private String answer(String query) {
        double lat = Double.NaN, lon = Double.NaN;
        long timestamp = -1;
        // Only location and timestamp are read, so a missing or wrong key never brings
        // REQUEST_DENIED as it does from the real service, and a language parameter is ignored.
        for (String param : query == null ? new String[0] : query.split("&")) {
            try {
                if (param.startsWith("location=")) {
                    String[] latLon = param.substring(9).split(",");
                    lat = Double.parseDouble(latLon[0]);
                    lon = Double.parseDouble(latLon[1]);
                } else if (param.startsWith("timestamp=")) {
                    timestamp = Long.parseLong(param.substring(10));
                }
            } catch (RuntimeException e) {
                return "{\"status\":\"INVALID_REQUEST\"}";
            }
        }
        if (Double.isNaN(lat) || Double.isNaN(lon) || timestamp < 0) {
            return "{\"status\":\"INVALID_REQUEST\"}";
        }

        // The nearest reference point decides the answer, not the zone that contains the location,
        // so near a border this can name a neighbouring zone where the real service names another.
        int nearest = -1;
        double nearestKm = Double.MAX_VALUE;
        for (int i = 0; i < points.size(); i++) {
            double km = distanceKm(lat, lon, points.get(i)[0], points.get(i)[1]);
            if (km < nearestKm) {
                nearestKm = km;
                nearest = i;
            }
        }
        if (nearestKm > MAX_DISTANCE_KM) {
            return "{\"status\":\"ZERO_RESULTS\"}";
        }

        TimeZone zone = TimeZone.getTimeZone(zoneIds.get(nearest));
        long millis = timestamp * 1000L;
        int dstOffset = zone.getOffset(millis) - zone.getRawOffset();
        // Zone names always come in US English, whatever language the request asks for.
        return "{\"dstOffset\":" + dstOffset / 1000 + ",\"rawOffset\":" + zone.getRawOffset() / 1000
                + ",\"status\":\"OK\",\"timeZoneId\":\"" + zoneIds.get(nearest) + "\",\"timeZoneName\":\""
                + zone.getDisplayName(dstOffset != 0, TimeZone.LONG, Locale.US) + "\"}";
    }

    /**
     * Convert a zone.tab coordinate such as "+4852" or "-15113" (sign, degrees, minutes and
     * optional seconds) into degrees.
     */
    private static double degrees(String s, int degreeDigits) {
        double value = Integer.parseInt(s.substring(1, 1 + degreeDigits))
                + Integer.parseInt(s.substring(1 + degreeDigits, 3 + degreeDigits)) / 60.0;
        if (s.length() > 3 + degreeDigits) {
            value += Integer.parseInt(s.substring(3 + degreeDigits)) / 3600.0;
        }
        return s.charAt(0) == '-' ? -value : value;
    }

    /** Great-circle distance in km between two points given in degrees. */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(a));
    }
}
