// Stand-in for the offline bus engine's native library (not served): the same queries in Java over the plain text data
// files in assets/offline/busline/ (format described at the top of each file). Station coordinates are given out in
// spherical Mercator metres (x east, y north, radius 6378137), as the engine's callers expect of database coordinates.
package com.baidu.bus.offline;

import com.baidu.bus.offline.entity.NearByStation;
import com.baidu.bus.offline.entity.RLine;
import com.baidu.bus.offline.entity.RLineInfo;
import com.baidu.bus.offline.entity.RStation;
import com.baidu.bus.offline.entity.Route;
import com.baidu.bus.offline.entity.Step;
import com.baidu.bus.offline.entity.Vehicle;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CAPI {

    private static final double R = 6378137.0;
    /** average bus speed, metres a minute */
    private static final int BUS_SPEED = 300;

    private static class Stop {
        int id;
        String name;
        String abbr;
        double lat;
        double lng;
    }

    private static class Line {
        int id;
        String name;
        String shortName;
        String desc;
        String startTime;
        String endTime;
        int price;
        int type;
        int pairId;
        final List<Stop> stops = new ArrayList<Stop>();
    }

    private int version;
    private final Map<Integer, Stop> stops = new LinkedHashMap<Integer, Stop>();
    private final Map<Integer, Line> lines = new LinkedHashMap<Integer, Line>();

    public int getEngineVersion() {
        return version;
    }

    public synchronized void openDB(String path) {
        closeDB();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"))) {
            String row;
            while ((row = in.readLine()) != null) {
                String[] f = row.split("\\|", -1);
                if (f[0].equals("V")) {
                    version = Integer.parseInt(f[1]);
                } else if (f[0].equals("S")) {
                    Stop s = new Stop();
                    s.id = Integer.parseInt(f[1]);
                    s.name = f[2];
                    s.abbr = f[3].toUpperCase();
                    s.lat = Double.parseDouble(f[4]);
                    s.lng = Double.parseDouble(f[5]);
                    stops.put(s.id, s);
                } else if (f[0].equals("L")) {
                    Line l = new Line();
                    l.id = Integer.parseInt(f[1]);
                    l.name = f[2];
                    l.shortName = f[3];
                    l.desc = f[4];
                    l.startTime = f[5];
                    l.endTime = f[6];
                    l.price = Integer.parseInt(f[7]);
                    l.type = Integer.parseInt(f[8]);
                    l.pairId = Integer.parseInt(f[9]);
                    for (String id : f[10].split(",")) {
                        l.stops.add(stops.get(Integer.parseInt(id)));
                    }
                    lines.put(l.id, l);
                }
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            closeDB();
        }
    }

    public synchronized void closeDB() {
        version = 0;
        stops.clear();
        lines.clear();
    }

    private static double x(Stop s) {
        return R * Math.toRadians(s.lng);
    }

    private static double y(Stop s) {
        return R * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(s.lat) / 2));
    }

    /** Metres between two points on the earth. */
    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * R * Math.asin(Math.sqrt(a));
    }

    private static double distance(Stop a, Stop b) {
        return distance(a.lat, a.lng, b.lat, b.lng);
    }

    /** The lines through a stop, as "1路, 10路". */
    private String linesThrough(Stop s) {
        List<String> names = new ArrayList<String>();
        for (Line l : lines.values()) {
            if (l.stops.contains(s) && !names.contains(l.shortName)) {
                names.add(l.shortName);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String n : names) {
            sb.append(sb.length() > 0 ? ", " : "").append(n);
        }
        return sb.toString();
    }

    private RStation station(Stop s) {
        return new RStation(s.id, s.name, linesThrough(s), x(s), y(s), s.name);
    }

    private static RLine line(Line l) {
        return new RLine(l.id, l.startTime, l.endTime, l.price, l.name, l.shortName, l.desc, l.type,
                length(l, 0, l.stops.size() - 1));
    }

    /** Kilometres along a line between two of its stops. */
    private static int length(Line l, int from, int to) {
        return (int) Math.round(metres(l, from, to) / 1000);
    }

    private static double metres(Line l, int from, int to) {
        double m = 0;
        for (int i = from; i < to; i++) {
            m += distance(l.stops.get(i), l.stops.get(i + 1));
        }
        return m;
    }

    /** A stop matches when every token is in its name, or, for Latin letters, in its abbreviation. */
    private static boolean matches(Stop s, String[] tokens) {
        if (tokens.length == 0) {
            return false;
        }
        for (String t : tokens) {
            if (!s.name.contains(t) && !s.abbr.contains(t)) {
                return false;
            }
        }
        return true;
    }

    /** Stops by name or abbreviation; those whose name or abbreviation starts with the first token come first. */
    public synchronized List<RStation> queryStation(String[] tokens) {
        List<Stop> found = new ArrayList<Stop>();
        for (Stop s : stops.values()) {
            if (matches(s, tokens)) {
                found.add(s);
            }
        }
        final String first = tokens.length > 0 ? tokens[0] : "";
        Collections.sort(found, new Comparator<Stop>() {
            @Override
            public int compare(Stop a, Stop b) {
                boolean pa = a.name.startsWith(first) || a.abbr.startsWith(first);
                boolean pb = b.name.startsWith(first) || b.abbr.startsWith(first);
                return pa == pb ? a.name.length() - b.name.length() : (pa ? -1 : 1);
            }
        });
        List<RStation> result = new ArrayList<RStation>(found.size());
        for (Stop s : found) {
            result.add(station(s));
        }
        return result;
    }

    /** Stops whose name is exactly the tokens joined. */
    public synchronized List<RStation> queryFullMatchStation(String[] tokens) {
        StringBuilder name = new StringBuilder();
        for (String t : tokens) {
            name.append(t);
        }
        List<RStation> result = new ArrayList<RStation>();
        for (Stop s : stops.values()) {
            if (s.name.equals(name.toString())) {
                result.add(station(s));
            }
        }
        return result;
    }

    /** Lines whose short name holds every token; an exact short name first, then the shorter names. */
    public synchronized List<RLine> queryLinesByName(String[] tokens) {
        List<Line> found = new ArrayList<Line>();
        for (Line l : lines.values()) {
            boolean all = tokens.length > 0;
            for (String t : tokens) {
                all &= l.shortName.toUpperCase().contains(t);
            }
            if (all) {
                found.add(l);
            }
        }
        final StringBuilder joined = new StringBuilder();
        for (String t : tokens) {
            joined.append(t);
        }
        Collections.sort(found, new Comparator<Line>() {
            @Override
            public int compare(Line a, Line b) {
                boolean ea = a.shortName.equals(joined.toString()) || a.shortName.equals(joined + "路");
                boolean eb = b.shortName.equals(joined.toString()) || b.shortName.equals(joined + "路");
                if (ea != eb) {
                    return ea ? -1 : 1;
                }
                return a.shortName.length() != b.shortName.length() ? a.shortName.length() - b.shortName.length()
                        : a.id - b.id;
            }
        });
        List<RLine> result = new ArrayList<RLine>(found.size());
        for (Line l : found) {
            result.add(line(l));
        }
        return result;
    }

    /** The lines through a stop. */
    public synchronized List<RLine> queryLinesBySid(int stationId) {
        List<RLine> result = new ArrayList<RLine>();
        Stop s = stops.get(stationId);
        for (Line l : lines.values()) {
            if (s != null && l.stops.contains(s)) {
                result.add(line(l));
            }
        }
        return result;
    }

    /** A line with its stops in order; null for an unknown id. */
    public synchronized RLineInfo queryLineInfo(int lineId) {
        Line l = lines.get(lineId);
        if (l == null) {
            return null;
        }
        RLineInfo info = new RLineInfo(l.id, l.startTime, l.endTime, l.price, l.name, l.shortName, l.desc,
                l.type, length(l, 0, l.stops.size() - 1));
        for (Stop s : l.stops) {
            info.addStation(station(s));
        }
        Line pair = lines.get(l.pairId);
        if (pair != null) {
            info.setPairLine(line(pair));
        }
        return info;
    }

    /** Stops within radius metres of the point (x, y), nearest first. */
    public synchronized List<NearByStation> queryRoundStation(int x, int y, int radius) {
        double lng = Math.toDegrees(x / R);
        double lat = Math.toDegrees(2 * Math.atan(Math.exp(y / R)) - Math.PI / 2);
        List<NearByStation> result = new ArrayList<NearByStation>();
        for (Stop s : stops.values()) {
            int d = (int) Math.round(distance(lat, lng, s.lat, s.lng));
            if (d <= radius) {
                result.add(new NearByStation(station(s), d));
            }
        }
        Collections.sort(result, new Comparator<NearByStation>() {
            @Override
            public int compare(NearByStation a, NearByStation b) {
                return a.getDistance() - b.getDistance();
            }
        });
        return result;
    }

    /** One ride on a line between two of its stops. */
    private Step ride(Line l, int from, int to) {
        Stop a = l.stops.get(from);
        Stop b = l.stops.get(to);
        int metres = (int) Math.round(metres(l, from, to));
        int stations = to - from;
        String terminal = l.stops.get(l.stops.size() - 1).name;
        String instruction = String.format("在%s乘坐%s(开往%s方向)，经过%d站，到达%s", a.name, l.shortName, terminal,
                stations, b.name);
        double dx = b.lng - a.lng;
        double dy = b.lat - a.lat;
        int direction = Math.abs(dx) >= Math.abs(dy) ? (dx >= 0 ? 0 : 2) : (dy >= 0 ? 3 : 1);
        Step step = new Step(instruction, direction, metres, metres / BUS_SPEED, stations, 1, station(b), station(a));
        step.addVehicle(new Vehicle(metres, metres / BUS_SPEED, stations, line(l), station(a), station(b)));
        return step;
    }

    private static Route route(List<Step> steps, String names) {
        int metres = 0;
        int minutes = 0;
        int stations = 0;
        for (Step s : steps) {
            metres += s.getDistance();
            minutes += s.getDuration();
            stations += s.getStationsnum();
        }
        Route route = new Route(steps.size() - 1, metres, minutes, stations);
        route.setTitle(String.format("%s[约%.1f公里，共%d站，换乘%d次]", names, metres / 1000.0, stations, steps.size() - 1));
        route.setDesc(names);
        for (Step s : steps) {
            route.addStep(s);
        }
        return route;
    }

    /**
     * Bus routes between two stops: direct rides, then rides with one change at a shared stop (the two lines
     * different routes). Option 0 puts fewer changes first, any other fewer stops first.
     */
    public synchronized List<Route> queryTransferInfos(int fromId, int toId, int option) {
        List<Route> routes = new ArrayList<Route>();
        Stop from = stops.get(fromId);
        Stop to = stops.get(toId);
        if (from == null || to == null || from == to) {
            return routes;
        }
        for (Line l : lines.values()) {
            int i = l.stops.indexOf(from);
            int j = l.stops.indexOf(to);
            if (i >= 0 && j > i) {
                List<Step> steps = new ArrayList<Step>();
                steps.add(ride(l, i, j));
                routes.add(route(steps, l.shortName));
            }
        }
        for (Line l1 : lines.values()) {
            int i = l1.stops.indexOf(from);
            if (i < 0) {
                continue;
            }
            for (Line l2 : lines.values()) {
                int j = l2.stops.indexOf(to);
                if (j < 0 || l2.shortName.equals(l1.shortName)) {
                    continue;
                }
                // the change stop nearest the start along the first line
                for (int k = i + 1; k < l1.stops.size(); k++) {
                    int m = l2.stops.indexOf(l1.stops.get(k));
                    if (m >= 0 && m < j && l1.stops.indexOf(to) < 0 && l2.stops.indexOf(from) < 0) {
                        List<Step> steps = new ArrayList<Step>();
                        steps.add(ride(l1, i, k));
                        steps.add(ride(l2, m, j));
                        routes.add(route(steps, l1.shortName + "→" + l2.shortName));
                        break;
                    }
                }
            }
        }
        final boolean fewerChanges = option == 0;
        Collections.sort(routes, new Comparator<Route>() {
            @Override
            public int compare(Route a, Route b) {
                int changes = a.getTransferNum() - b.getTransferNum();
                int stations = a.getStationsNum() - b.getStationsNum();
                if (fewerChanges) {
                    return changes != 0 ? changes : stations;
                }
                return stations != 0 ? stations : changes;
            }
        });
        return routes;
    }
}
