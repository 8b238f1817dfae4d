/*
 * Builds GET URLs for a route search and a station board by filling one shared, insertion-ordered
 * parameter map and passing it to addUrlParams, which appends it as a query string to the chosen
 * endpoint constant. Each build method clears the map first, so it only holds the parameters of
 * the latest call. Two static helpers convert coordinates between doubles and a digit-string form
 * whose last six digits hold the fraction. The public constants are the values callers pass for
 * product filter, tariff class, reduction card, board type and search direction.
 */
package de.selmerix.bahnlib.impl.dbahn;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class DBUrlBuilder {
    public static final String REDUCTION_NONE = "0";
    public static final String REDUCTION_BAHNCARD_25_1 = "1";
    public static final String REDUCTION_BAHNCARD_50_1 = "3";
    public static final String REDUCTION_BAHNCARD_25_2 = "2";
    public static final String REDUCTION_BAHNCARD_50_2 = "4";
    public static final String JOURNEY_PRODUCT_ALL = "1%3A1111111111000000";
    public static final String JOURNEY_PRODUCT_NO_ICE = "2%3A0111111111000000";
    public static final String JOURNEY_PRODUCT_ONLY_LOCAL =
            "4%3A0001111111000000";
    public static final String TARIFF_CLASS_1 = "1";
    public static final String TARIFF_CLASS_2 = "2";
    public static final String REALTIME_BOARD_TYPE_OUTGOING = "Abfahrt";
    public static final String REALTIME_BOARD_TYPE_INGOING = "Ankunft";
    /**
     * Passed as the forward argument of buildDbUrl, which sends it unchanged as
     * REQ0HafasSearchForw.
     */
    public static final int TIME_RULE_ARRIVAL = 0;
    public static final int TIME_RULE_DEPARTURE = 1;
    private static final String ROUTE_URL = "https://mobile.bahn.de/bin/mobil/query.exe/dox";
    private static final String REALTIME_URL =
            "https://mobile.bahn.de/bin/mobil/bhftafel.exe/dox";
    private static final String GPS_URL =
            "https://mobile.bahn.de/bin/mobil/query2.exe/dox";

    /**
     * Reused by every build call; being a LinkedHashMap, it emits parameters in the order they
     * were put.
     */
    private Map<String, String> urlParams;
    /**
     * Only buildRealtimeUrl reads this, after resetting it to the current time on each call.
     */
    private Calendar calendar;

    public DBUrlBuilder() {
        urlParams = new LinkedHashMap<>();
        calendar = Calendar.getInstance(Locale.GERMANY);
    }

    /**
     * Ensure a DB-Compatible urlCoordinate
     */
    private static String makeValidDBCoordinate(double coordinate) {
        // Pads the integer part to at least two digits and forces exactly six fraction digits,
        // truncating rather than rounding: 8.5 gives "08" and "500000", joined as "08500000",
        // which makeDoubleFromDBCoordinate turns back into 8.5.
        String[] split = String.valueOf(coordinate).split("\\.");
        if (split[0].length() < 2)
            split[0] = "0" + split[0];

        if (split[1].length() > 6) {
            split[1] = split[1].substring(0, 6);
        } else if (split[1].length() < 6) {
            int diff = 6 - split[1].length();
            for (int i = 0; i < diff; i++)
                split[1] += "0";
        }
        return split[0] + split[1];
    }

    public static double makeDoubleFromDBCoordinate(String coordinate) {
        // Puts a dot before the last six digits: "08500000" becomes 8.5. A leading minus sign is
        // dropped and six zeros, after any minus sign, are put in front, so the split index never
        // goes negative.
        String dbCoordinate = coordinate.trim();
        String withZeros = "000000";
        if (dbCoordinate.startsWith("-")) {
            withZeros = "-" + withZeros;
            dbCoordinate = dbCoordinate.substring(1);
        }
        dbCoordinate = withZeros + dbCoordinate;

        int splitAt = dbCoordinate.length() - 6;
        String left = dbCoordinate.substring(0, splitAt);
        String right = dbCoordinate.substring(splitAt);
        String combined = left + "." + right;
        return Double.parseDouble(combined);
    }

    public String buildDbUrl(String fromStop, String toStop, Calendar calendar, String productsFilter,
                             String tariffClass, String reductionCard, int forward) {
        // Calendar.MONTH is zero-based, hence the +1; nothing is zero-padded, so day 5 with month
        // index 2 yields "5.3." followed by the year.
        String date = calendar.get(Calendar.DAY_OF_MONTH) + "." + (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR);

        urlParams.clear();
        urlParams.put("ld", "15064");
        urlParams.put("n", "1");
        urlParams.put("rt", "1");
        urlParams.put("use_realtime_filter", "1");
        urlParams.put("webview", "");
        urlParams.put("queryPageDisplayed", "no");
        urlParams.put("REQ0JourneyStopsS0A", "1");
        urlParams.put("REQ0JourneyStopsS0ID", "");
        urlParams.put("REQ0JourneyStopsZ0A", "1");
        urlParams.put("REQ0JourneyStopsZ0ID", "");
        urlParams.put("start", "suchen");
        // Stop names, date and time are encoded here because addUrlParams inserts values verbatim;
        // productsFilter and the other constants arrive already in their final form.
        urlParams.put("REQ0JourneyStopsS0G", URLEncoder.encode(fromStop));
        urlParams.put("REQ0JourneyStopsZ0G", URLEncoder.encode(toStop));
        urlParams.put("REQ0JourneyDate", URLEncoder.encode(date));
        // Hour and minute are joined without padding, so 9:05 is sent as "9:5" before encoding.
        urlParams.put("REQ0JourneyTime", URLEncoder.encode(calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE)));
        urlParams.put("REQ0Tariff_TravellerAge.1", URLEncoder.encode("35"));
        urlParams.put("REQ0JourneyProduct_prod_list", productsFilter);
        urlParams.put("REQ0Tariff_Class", tariffClass);
        urlParams.put("REQ0Tariff_TravellerReductionClass.1", reductionCard);
        urlParams.put("REQ0HafasSearchForw", String.valueOf(forward));
        return addUrlParams(ROUTE_URL, urlParams);
    }

    public String buildRealtimeUrl(String stopName, String boardType) {
        // Unlike buildDbUrl, which takes the caller's calendar, the board always queries the
        // current moment.
        calendar.setTimeInMillis(System.currentTimeMillis()); //refresh
        String date = calendar.get(Calendar.DAY_OF_MONTH) + "." + (calendar.get(Calendar.MONTH) + 1) + "." + calendar.get(Calendar.YEAR);
        String time = calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);

        urlParams.clear();
        urlParams.put("ld", "96236");
        urlParams.put("rt", "1");
        urlParams.put("use_realtime_filter", "1");
        urlParams.put("input", URLEncoder.encode(stopName));
        urlParams.put("inputRef", URLEncoder.encode("#"));
        urlParams.put("date", URLEncoder.encode(date));
        urlParams.put("time", URLEncoder.encode(time));
        urlParams.put("productsFilter", "1111111111000000");
        urlParams.put("REQTrain_name", "");
        urlParams.put("maxJourneys", "20");
        urlParams.put("start", "Suchen");
        urlParams.put("boardType", boardType);
        urlParams.put("ao", "yes");
        return addUrlParams(REALTIME_URL, urlParams);
    }

    public String buildGPSUrl(double lat, double lng) {
        return "https://geoapi.example/nearbyStations/v1?lon=" + lng + "&lat=" + lat;
    }

    /**
     * Values are appended verbatim, so callers must encode them; "&" is placed between pairs only,
     * never after the last one, and an empty map yields the URL followed by a bare "?".
     */
    private String addUrlParams(String url, Map<String, String> parameters) {
        url += "?";
        int count = 0;
        for (String key : parameters.keySet()) {
            url += key;
            url += "=";
            url += parameters.get(key);
            if (count != parameters.keySet().size() - 1) {
                url += "&";
            }
            count++;
        }
        return url;
    }
}
