package railserver;

import com.javadocmd.simplelatlng.LatLng;
import com.javadocmd.simplelatlng.LatLngTool;
import com.javadocmd.simplelatlng.util.LengthUnit;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the rail servers that the app calls, which can't be reached here: the station
 * search by name, the stations near a position, the connection pages, and the departure and
 * arrival boards. It listens on
 * 127.0.0.1:443 (TLS, with the key pair that the build makes) and on 127.0.0.1:80, and computes
 * every answer from the request and the station table stubs/railserver/stations.csv.
 */
public class RailStandIn {

    static class Station {
        final String name;
        final String id;
        final LatLng position;

        Station(String line) {
            String[] fields = line.split(";");
            name = fields[0];
            id = fields[1];
            position = new LatLng(Double.parseDouble(fields[2]), Double.parseDouble(fields[3]));
        }
    }

    private static final List<Station> STATIONS = new ArrayList<>();
    private static boolean sStarted = false;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Rail stand-in listening on 127.0.0.1:443 and :80");
        Thread.currentThread().join();
    }

    /**
     * Starts both servers once; later calls find them running.
     */
    public static synchronized void start() throws Exception {
        if (sStarted) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get("stubs/railserver/stations.csv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#")) {
                STATIONS.add(new Station(line));
            }
        }
        char[] password = System.getProperty("stub.pass", "standin").toCharArray();
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("PKCS12", "SUN");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", RailStandIn::handle);
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", RailStandIn::handle);
        http.start();
        sStarted = true;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        try {
            if (path.startsWith("/bin/ajax-getstop.exe")) {
                // The term comes percent-encoded in ISO-8859-1.
                reply(exchange, "application/javascript", suggestByName(params(query, StandardCharsets.ISO_8859_1).get("S")));
            } else if (path.startsWith("/nearbyStations")) {
                Map<String, String> params = params(query, StandardCharsets.UTF_8);
                reply(exchange, "application/json", nearby(Double.parseDouble(params.get("lat")), Double.parseDouble(params.get("lon"))));
            } else if (path.startsWith("/bin/mobil/query.exe")) {
                reply(exchange, "text/html", connections(query, params(query, StandardCharsets.UTF_8)));
            } else if (path.startsWith("/bin/mobil/bhftafel.exe")) {
                reply(exchange, "text/html", board(params(query, StandardCharsets.UTF_8)));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        }
        exchange.close();
    }

    private static void reply(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> params(String rawQuery, Charset charset) {
        Map<String, String> params = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), charset));
            }
        }
        return params;
    }

    /**
     * The stations whose names hold the term, as the suggestion script that the app reads: eight
     * characters, then an object whose first member is the array of suggestions.
     */
    static String suggestByName(String term) {
        StringBuilder json = new StringBuilder("SLs.sls={\"suggestions\":[");
        String separator = "";
        for (Station station : STATIONS) {
            if (nameHolds(station, term)) {
                json.append(separator).append("{\"value\":\"").append(station.name)
                        .append("\",\"id\":\"A=1@O=").append(station.name).append("@L=").append(station.id)
                        .append("@\",\"xcoord\":\"").append(dbCoordinate(station.position.getLongitude()))
                        .append("\",\"ycoord\":\"").append(dbCoordinate(station.position.getLatitude())).append("\"}");
                separator = ",";
            }
        }
        return json.append("]};SLs.showSuggestion();").toString();
    }

    private static boolean nameHolds(Station station, String term) {
        return station.name.toLowerCase(Locale.GERMANY).contains(term.trim().toLowerCase(Locale.GERMANY));
    }

    /**
     * The whole degrees padded to two digits, then six fraction digits, without a dot.
     */
    private static String dbCoordinate(double degrees) {
        long micro = Math.round(Math.abs(degrees) * 1e6);
        return (degrees < 0 ? "-" : "") + String.format(Locale.ROOT, "%02d%06d", micro / 1000000, micro % 1000000);
    }

    /**
     * The five stations nearest the position, nearest first, as [name, id, [lon, lat]].
     */
    static String nearby(double lat, double lon) {
        LatLng here = new LatLng(lat, lon);
        List<Station> sorted = new ArrayList<>(STATIONS);
        sorted.sort(Comparator.comparingDouble(s -> LatLngTool.distance(here, s.position, LengthUnit.METER)));
        StringBuilder json = new StringBuilder("{\"stations\":[");
        for (int i = 0; i < 5 && i < sorted.size(); i++) {
            Station station = sorted.get(i);
            json.append(i == 0 ? "" : ",").append("[\"").append(station.name).append("\",\"").append(station.id)
                    .append(String.format(Locale.ROOT, "\",[\"%.6f\",\"%.6f\"]]",
                            station.position.getLongitude(), station.position.getLatitude()));
        }
        return json.append("]}").toString();
    }

    private static Station find(String name) {
        for (Station station : STATIONS) {
            if (station.name.equalsIgnoreCase(name.trim())) {
                return station;
            }
        }
        for (Station station : STATIONS) {
            if (!name.trim().isEmpty() && nameHolds(station, name)) {
                return station;
            }
        }
        return null;
    }

    private static double km(Station a, Station b) {
        return LatLngTool.distance(a.position, b.position, LengthUnit.KILOMETER);
    }

    /**
     * The moment that a request asks for, given as d.m.yyyy and H:m.
     */
    private static Calendar at(String date, String time) {
        String[] day = date.split("\\.");
        String[] clock = time.split(":");
        Calendar at = Calendar.getInstance();
        at.clear();
        at.set(Integer.parseInt(day[2]), Integer.parseInt(day[1]) - 1, Integer.parseInt(day[0]),
                Integer.parseInt(clock[0]), Integer.parseInt(clock[1]));
        return at;
    }

    /**
     * A query gives a list of three connections linking to their details pages; a details page
     * (CONNECTION and details=opened) gives the rides of that connection. Up to 250 km a connection
     * is one ride, beyond that two, changing at the station with the shortest detour.
     */
    static String connections(String rawQuery, Map<String, String> params) {
        Station from = find(params.get("REQ0JourneyStopsS0G"));
        Station to = find(params.get("REQ0JourneyStopsZ0G"));
        if (from == null || to == null || from == to) {
            return "<html><body><h1>Fehler</h1><p>Keine Verbindung gefunden.</p></body></html>";
        }
        List<Station> stops = new ArrayList<>();
        stops.add(from);
        if (km(from, to) > 250) {
            Station via = null;
            for (Station station : STATIONS) {
                if (km(from, station) > 100 && km(station, to) > 100
                        && (via == null || km(from, station) + km(station, to) < km(from, via) + km(via, to))) {
                    via = station;
                }
            }
            stops.add(via);
        }
        stops.add(to);
        // 120 km/h and 10 minutes a ride, 12 minutes to change trains.
        int[] rideMinutes = new int[stops.size() - 1];
        int total = 0;
        for (int i = 0; i < rideMinutes.length; i++) {
            rideMinutes[i] = (int) Math.round(km(stops.get(i), stops.get(i + 1)) / 2) + 10;
            total += rideMinutes[i] + (i > 0 ? 12 : 0);
        }

        Calendar asked = at(params.get("REQ0JourneyDate"), params.get("REQ0JourneyTime"));
        boolean byDeparture = !"0".equals(params.get("REQ0HafasSearchForw"));

        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
        String connection = params.get("CONNECTION");
        for (int k = 0; k < 3; k++) {
            // Departures from 7 minutes after the time asked, or arrivals up to 5 minutes before it.
            Calendar departure = (Calendar) asked.clone();
            departure.add(Calendar.MINUTE, byDeparture ? 7 + 30 * k : -5 - 30 * (2 - k) - total);
            if (connection == null) {
                Calendar arrival = (Calendar) departure.clone();
                arrival.add(Calendar.MINUTE, total);
                html.append("<p><a href=\"https://mobile.bahn.de/bin/mobil/query.exe/dox?").append(rawQuery)
                        .append("&amp;CONNECTION=").append(k).append("&amp;details=opened\">")
                        .append(String.format(Locale.ROOT, "%tR - %tR, %d Umstieg(e)", departure, arrival, stops.size() - 2))
                        .append("</a></p>");
            } else if (connection.equals(String.valueOf(k))) {
                html.append(String.format(Locale.ROOT, "<div id=\"dtlOpen_2\"><div>%1$td.%1$tm.%1$ty</div><div class=\"routeStart\">", departure));
                for (int i = 0; i < rideMinutes.length; i++) {
                    Station a = stops.get(i);
                    Station b = stops.get(i + 1);
                    Calendar arrival = (Calendar) departure.clone();
                    arrival.add(Calendar.MINUTE, rideMinutes[i]);
                    int train = 100 + (int) ((Long.parseLong(a.id) + Long.parseLong(b.id) + k) % 900);
                    html.append(String.format(Locale.ROOT, "<div><span class=\"bold\">%s</span><br />ab %tR Gl. %d<br /></div><div><span class=\"bold\">ICE  %d</span></div>"
                                    + "<div><br />an %tR Gl. %d<br /><span class=\"bold\">%s</span></div>",
                            html(a.name), departure, 1 + train % 12, train, arrival, 1 + (train + 5) % 12, html(b.name)));
                    departure = arrival;
                    departure.add(Calendar.MINUTE, 12);
                }
                html.append("</div></div>");
            }
        }
        return html.append("</body></html>").toString();
    }

    /**
     * The board of the station in input: trains from it (Abfahrt) or to it (Ankunft) every ten
     * minutes from the date and time asked on, the other end stations taken in the table's order,
     * at most maxJourneys rows.
     */
    static String board(Map<String, String> params) {
        Station here = find(params.get("input"));
        if (here == null) {
            return "<html><body><h1>Fehler</h1><p>Keine Haltestelle gefunden.</p></body></html>";
        }
        boolean arrivals = "Ankunft".equals(params.get("boardType"));
        List<Station> others = new ArrayList<>(STATIONS);
        others.remove(here);
        Calendar row = at(params.get("date"), params.get("time"));
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>")
                .append(String.format(Locale.ROOT, "<h1>%s %s</h1><p>%td.%<tm.%<ty</p><table>",
                        arrivals ? "Ankunft" : "Abfahrt", html(here.name), row));
        row.add(Calendar.MINUTE, (10 - row.get(Calendar.MINUTE) % 10) % 10);
        int rows = Integer.parseInt(params.get("maxJourneys"));
        for (int i = 0; i < rows && !others.isEmpty(); i++) {
            Station other = others.get(i % others.size());
            int train = 100 + (int) ((Long.parseLong(here.id) + Long.parseLong(other.id) + i) % 900);
            html.append(String.format(Locale.ROOT, "<tr><td>%tR</td><td>ICE  %d</td><td>%s %s</td></tr>",
                    row, train, arrivals ? "von" : "nach", html(other.name)));
            row.add(Calendar.MINUTE, 10);
        }
        return html.append("</table></body></html>").toString();
    }

    /**
     * Writes every character outside ASCII as a numeric character reference.
     */
    private static String html(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            out.append(c < 128 ? String.valueOf(c) : "&#" + (int) c + ";");
        }
        return out.toString();
    }
}
