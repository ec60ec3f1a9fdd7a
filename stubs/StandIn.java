// Stand-in for the rail web sites that the app reads (erail.in, www.goibibo.com, runningstatus.in),
// which these machines can't reach. It serves, over HTTPS on 127.0.0.1:443, the seven pages the app
// reads, each computed from the request, the clock and the data in timetable.txt, in markup written
// from what the app's parsers select. It reads each request line itself, so the raw PNR query
// {"pnr":"..."} is accepted as the app sends it. run.sh starts it; it is not part of the app.
//
// Usage: java StandIn.java <timetable.txt> <keystore.p12> <password>

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

public class StandIn {

    static class Stop {
        String code, arrival, departure, platforms;
        int day, km;
    }

    static class Train {
        String number, name, days;
        int delay;
        List<Stop> stops = new ArrayList<>();

        Stop first() {
            return stops.get(0);
        }

        Stop last() {
            return stops.get(stops.size() - 1);
        }

        int indexOf(String code) {
            for (int i = 0; i < stops.size(); i++) {
                if (stops.get(i).code.equals(code)) {
                    return i;
                }
            }
            return -1;
        }
    }

    static final Map<String, String> stations = new LinkedHashMap<>();
    static final Map<String, Train> trains = new LinkedHashMap<>();
    static final List<String[]> cancelled = new ArrayList<>(), diverted = new ArrayList<>(), pnrs = new ArrayList<>();
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.ENGLISH);

    public static void main(String[] args) throws Exception {
        load(args[0]);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            keys.load(in, args[2].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, args[2].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) tls.getServerSocketFactory()
                .createServerSocket(443, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("stand-in sites on https://127.0.0.1:443");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void load(String file) throws IOException {
        try (BufferedReader in = new BufferedReader(new FileReader(file, StandardCharsets.UTF_8))) {
            Train train = null;
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\\|", -1);
                switch (f[0]) {
                    case "station":
                        stations.put(f[1], f[2]);
                        break;
                    case "train":
                        train = new Train();
                        train.number = f[1];
                        train.name = f[2];
                        train.days = f[3];
                        train.delay = Integer.parseInt(f[4]);
                        trains.put(train.number, train);
                        break;
                    case "stop":
                        Stop stop = new Stop();
                        stop.code = f[1];
                        stop.day = Integer.parseInt(f[2]);
                        stop.arrival = f[3];
                        stop.departure = f[4];
                        stop.km = Integer.parseInt(f[5]);
                        stop.platforms = f[6];
                        train.stops.add(stop);
                        break;
                    case "cancelled":
                        cancelled.add(f);
                        break;
                    case "diverted":
                        diverted.add(f);
                        break;
                    case "pnr":
                        pnrs.add(f);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            String[] lines = head.toString(StandardCharsets.UTF_8).split("\r\n");
            String target = lines[0].substring(lines[0].indexOf(' ') + 1, lines[0].lastIndexOf(' '));
            String host = "";
            for (String line : lines) {
                if (line.toLowerCase().startsWith("host:")) {
                    host = line.substring(5).trim();
                }
            }
            String page = page(host, target);
            byte[] body = (page == null ? "<html><body>Not Found</body></html>" : page).getBytes(StandardCharsets.UTF_8);
            OutputStream out = s.getOutputStream();
            out.write(((page == null ? "HTTP/1.1 404 Not Found" : "HTTP/1.1 200 OK")
                    + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            // a client that went away, such as run.sh's check that the port is open
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    /** The page at host and target, or null when there is none. */
    static String page(String host, String target) {
        Matcher m;
        if (host.equals("erail.in") && (m = Pattern.compile("/train-enquiry/(\\w+)").matcher(target)).matches()) {
            return trainEnquiry(trains.get(m.group(1)));
        }
        if (host.equals("erail.in") && (m = Pattern.compile("/station-live/(\\w+)/(\\w+)").matcher(target)).matches()) {
            return stationLive(m.group(1), m.group(2));
        }
        if (host.equals("www.goibibo.com")
                && (m = Pattern.compile("/trains/app/trainstatus/results/\\?train=(\\w+)&station=&date=(\\d{8})").matcher(target)).matches()) {
            return runningStatus(trains.get(m.group(1)), LocalDate.parse(m.group(2), DateTimeFormatter.BASIC_ISO_DATE));
        }
        if (host.equals("www.goibibo.com")
                && (m = Pattern.compile("/trains/app/pnr-status/\\?hquery=\\{\"pnr\":\"(.*)\"}").matcher(target)).matches()) {
            return pnrStatus(m.group(1));
        }
        if (host.equals("runningstatus.in")
                && (m = Pattern.compile("/trains/(\\w+)-to-(\\w+)-on-(\\d\\d-\\d\\d-\\d{4})-quota-GN").matcher(target)).matches()) {
            return trainsBetween(m.group(1), m.group(2), m.group(3));
        }
        if (host.equals("runningstatus.in") && target.equals("/cancelledtrains")) {
            return cancelledTrains();
        }
        if (host.equals("runningstatus.in") && target.equals("/divertedtrains")) {
            return divertedTrains();
        }
        return null;
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>\n"
                + body + "</body></html>\n";
    }

    static String station(String code) {
        return stations.getOrDefault(code, code);
    }

    /** A train's route: a row per stop with serial, station, arrival, departure, km and platforms. */
    static String trainEnquiry(Train train) {
        if (train == null) {
            return null;
        }
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < train.stops.size(); i++) {
            Stop stop = train.stops.get(i);
            rows.append("<tr><td>").append(i + 1).append("</td><td class=\"RL\">").append(station(stop.code))
                    .append(" (").append(stop.code).append(")</td><td>").append(stop.arrival.isEmpty() ? "-" : stop.arrival)
                    .append("</td><td>").append(stop.departure.isEmpty() ? "-" : stop.departure)
                    .append("</td><td>").append(stop.km).append("</td><td>").append(stop.platforms).append("</td></tr>\n");
        }
        return html(train.number + " " + train.name, "<h1>" + train.number + " " + train.name + "</h1>\n"
                + "<table class=\"table zebra DataTable\">\n<tr><th>#</th><th>Station</th><th>Arr</th><th>Dep</th><th>Km</th><th>PF</th></tr>\n"
                + rows + "</table>\n");
    }

    static int minutes(String time) {
        return LocalTime.parse(time).toSecondOfDay() / 60;
    }

    /** The trains that call at from and later at to. */
    static List<Train> callingAt(String from, String to) {
        List<Train> found = new ArrayList<>();
        for (Train train : trains.values()) {
            if (train.indexOf(from) >= 0 && train.indexOf(to) > train.indexOf(from)) {
                found.add(train);
            }
        }
        return found;
    }

    /** Minutes from leaving start to reaching end. */
    static int travel(Stop start, Stop end) {
        return (end.day - start.day) * 24 * 60 + minutes(end.arrival) - minutes(start.departure);
    }

    /** The trains calling at from and later at to, leaving from within the next twelve hours. */
    static String stationLive(String from, String to) {
        int now = LocalTime.now().toSecondOfDay() / 60;
        StringBuilder rows = new StringBuilder();
        for (Train train : callingAt(from, to)) {
            Stop start = train.stops.get(train.indexOf(from)), end = train.stops.get(train.indexOf(to));
            if (Math.floorMod(minutes(start.departure) - now, 24 * 60) >= 12 * 60) {
                continue;
            }
            int duration = travel(start, end);
            rows.append("<tr><td><a href=\"/train-enquiry/").append(train.number).append("\"><span class=\"tno\">")
                    .append(train.number).append("</span> ").append(train.name).append("</a></td><td>Runs ")
                    .append(runDays(train)).append(", ").append(String.format("%d.%02d hr", duration / 60, duration % 60))
                    .append(", ").append(end.km - start.km).append(" km</td><td><span class=\"blackbold\">")
                    .append(start.departure).append("</span><div class=\"break\"></div><span class=\"blackbold\">")
                    .append(end.arrival).append("</span></td><td>")
                    .append(train.name.matches(".*(Shatabdi|Rajdhani|Gatimaan).*") ? "<span class=\"red\">No General Class</span>" : "")
                    .append("</td></tr>\n");
        }
        return html("Station live", "<table class=\"table zebra tablestation\">\n"
                + "<tr><th>Train</th><th>Days and duration</th><th>Departs and arrives</th><th>Note</th></tr>\n" + rows + "</table>\n");
    }

    static final String[] WEEK = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};

    static String runDays(Train train) {
        List<String> days = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            if (train.days.charAt(i) == '1') {
                days.add(WEEK[i]);
            }
        }
        return days.size() == 7 ? "Daily" : String.join(" ", days);
    }

    static LocalDateTime at(LocalDate runDate, Stop stop, String time) {
        return runDate.plusDays(stop.day).atTime(LocalTime.parse(time));
    }

    static String delay(int minutes) {
        return minutes == 0 ? "on time" : (minutes / 60) + "h " + (minutes % 60) + "m late";
    }

    /**
     * The run of a train that starts on runDate: a station is passed once its actual time, the
     * schedule plus the train's delay after the source, has come; the train is at the last one passed.
     */
    static String runningStatus(Train train, LocalDate runDate) {
        if (train == null) {
            return null;
        }
        LocalDateTime now = LocalDateTime.now();
        StringBuilder items = new StringBuilder();
        String at = null;
        for (int i = 0; i < train.stops.size(); i++) {
            Stop stop = train.stops.get(i);
            boolean source = i == 0;
            String label = source ? "Departure" : "Arrival";
            int late = source ? 0 : train.delay;
            LocalDateTime scheduled = at(runDate, stop, source ? stop.departure : stop.arrival);
            LocalDateTime actual = scheduled.plusMinutes(late);
            boolean passed = !actual.isAfter(now);
            if (passed) {
                at = stop.code;
            }
            items.append("<li id=\"st").append(i).append("\">")
                    .append("<p><span class=\"fl ico16\">").append(stop.code).append(" - ").append(station(stop.code))
                    .append("</span><span class=\"fr ico14\">").append(delay(late)).append("</span></p>")
                    .append("<p><span class=\"fl\">Scheduled ").append(label).append("</span><span class=\"fr txtRight\">")
                    .append(scheduled.toLocalTime()).append("</span></p>")
                    .append("<p><span class=\"fl\">").append(passed ? "Actual " : "Expected ").append(label)
                    .append("</span><span class=\"fr txtRight\">").append(actual.toLocalTime()).append("</span></p>");
            if (!stop.arrival.isEmpty() && !stop.departure.isEmpty()) {
                items.append("<p><span class=\"fr txtRight\">").append(minutes(stop.departure) - minutes(stop.arrival))
                        .append("m</span></p>");
            }
            items.append("</li>\n");
        }
        return html(train.number + " running status", "<h1>" + train.number + " " + train.name + "</h1>\n"
                + (at == null ? "" : "<span id=\"last_location\">Train is at " + at + " (" + station(at) + ")</span>\n")
                + "<ul>\n" + items + "</ul>\n");
    }

    /** A booking of the data, or a page without the ticket section for any other PNR. */
    static String pnrStatus(String pnr) {
        for (String[] f : pnrs) {
            if (!f[1].equals(pnr)) {
                continue;
            }
            Train train = trains.get(f[2]);
            Stop from = train.stops.get(train.indexOf(f[3])), to = train.stops.get(train.indexOf(f[4]));
            LocalDate date = LocalDate.now().plusDays(Integer.parseInt(f[5]));
            DateTimeFormatter day = DateTimeFormatter.ofPattern("dd-MM-yyyy");
            StringBuilder section = new StringBuilder("<section class=\"tripTicket\">\n<span class=\"trainName\">")
                    .append(train.number).append(" - ").append(train.name).append("</span>\n");
            for (Stop stop : new Stop[]{from, to}) {
                section.append("<div><span class=\"locCode\">").append(stop.code).append("</span><span class=\"grey ico14 fl\">")
                        .append(station(stop.code)).append("</span><span class=\"formdetailTxt\">")
                        .append(date.plusDays(stop.day - from.day).format(day)).append("</span><span class=\"formdetailTxt\">")
                        .append(stop == from ? stop.departure : stop.arrival).append("</span></div>\n");
            }
            section.append("<p class=\"fr width100 orange\">").append(pnr).append("</p><span class=\"ico16 fb\">")
                    .append(f[6]).append("</span>\n");
            // the column headings, two of them in the cells' own classes
            section.append("<div class=\"col-md-4 col-sm-4 col-xs-7 pad0\">Passenger Details</div><div class=\"col-md-3 col-sm-3 col-xs-5 pad0\">")
                    .append("Booking Status</div><span class=\"width100 fl\">Current Status</span>\n");
            for (int i = 7; i < f.length; i++) {
                String[] passenger = f[i].split(";");
                section.append("<div class=\"col-md-4 col-sm-4 col-xs-7 pad0\">").append(passenger[0])
                        .append("</div><div class=\"col-md-3 col-sm-3 col-xs-5 pad0\">").append(passenger[1])
                        .append("</div><span class=\"width100 fl padB20 padT10\">").append(passenger[2]).append("</span>\n");
            }
            return html("PNR " + pnr, section + "</section>\n");
        }
        return html("PNR status", "<p>No booking found for PNR " + pnr.replace("<", "&lt;") + "</p>\n");
    }

    /** The trains calling at from and later at to, with their run days; the date is only shown. */
    static String trainsBetween(String from, String to, String date) {
        StringBuilder rows = new StringBuilder();
        for (Train train : callingAt(from, to)) {
            Stop start = train.stops.get(train.indexOf(from)), end = train.stops.get(train.indexOf(to));
            int duration = travel(start, end);
            rows.append("<tr style=\"cursor:pointer\">")
                    .append("<td style=\"padding:0.05rem;\">").append(train.number).append(" - ").append(train.name)
                    .append("<br><small>Duration: ").append(duration / 60).append("H ").append(duration % 60).append("M</small></td>")
                    .append("<td style=\"padding:0.05rem;\">").append(station(from)).append("<br><small>")
                    .append(start.departure).append("</small></td>")
                    .append("<td style=\"padding:0.05rem;\">").append(station(to)).append("<br><small>")
                    .append(end.arrival).append("</small></td>")
                    .append("<td style=\"padding:0.05rem;\"><small>").append(end.km - start.km).append(" km</small></td>")
                    .append("<td><small><table><tr>");
            for (int i = 0; i < 7; i++) {
                rows.append(train.days.charAt(i) == '1' ? "<td class=\"text-success\">" + WEEK[i].charAt(0) + "</td>"
                        : "<td class=\"text-danger\"><strong>" + WEEK[i].charAt(0) + "</strong></td>");
            }
            rows.append("</tr></table></small></td></tr>\n");
        }
        return html(from + " to " + to + " on " + date, "<table>\n<thead><tr><th>Train</th><th>From</th><th>To</th>"
                + "<th>Distance</th><th>Days</th></tr></thead>\n<tbody>\n" + rows + "</tbody>\n</table>\n");
    }

    static String trainCells(Train train) {
        return "<td>" + train.number + " - <abbr title=\"" + train.name + "\">" + train.name + "</abbr></td>";
    }

    static String cancelledTrains() {
        StringBuilder rows = new StringBuilder();
        for (String[] f : cancelled) {
            Train train = trains.get(f[1]);
            rows.append("<tr>").append(trainCells(train))
                    .append("<td class=\"from\">").append(station(train.first().code)).append("</td>")
                    .append("<td class=\"to\">").append(station(train.last().code)).append("</td>")
                    .append("<td class=\"date\">").append(LocalDate.now().plusDays(Integer.parseInt(f[2])).format(DAY))
                    .append("</td></tr>\n");
        }
        return html("Cancelled trains", "<table>\n<thead><tr><th>Train</th><th>From</th><th>To</th><th>Date</th></tr></thead>\n"
                + "<tbody>\n" + rows + "</tbody>\n</table>\n");
    }

    static String divertedTrains() {
        StringBuilder rows = new StringBuilder();
        for (String[] f : diverted) {
            Train train = trains.get(f[1]);
            rows.append("<tr>").append(trainCells(train))
                    .append("<td><abbr title=\"").append(train.first().code).append("\">").append(station(train.first().code))
                    .append("</abbr></td><td><abbr title=\"").append(train.last().code).append("\">")
                    .append(station(train.last().code)).append("</abbr></td><td><a href=\"/trains/").append(train.number)
                    .append("\"><u>").append(LocalDate.now().plusDays(Integer.parseInt(f[2])).format(DAY)).append("</u></a></td><td>")
                    .append(f[3].replace(" ", "<span class=\"icon-chevron-small-right\"></span>"))
                    .append("<br>Diverted route</td></tr>\n");
        }
        return html("Diverted trains", "<table>\n<thead><tr><th>Train</th><th>From</th><th>To</th><th>Date</th><th>Route</th></tr></thead>\n"
                + "<tbody>\n" + rows + "</tbody>\n</table>\n");
    }
}
