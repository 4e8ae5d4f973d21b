/*
 * Records named wall-clock timestamps in call order and prints them as name=millis pairs followed
 * by the total elapsed time.
 */
package com.obsadex.sentry;

import java.util.ArrayList;
import java.util.List;

public class PredictStatistic {

    public class Point {
        long timestamp;
        String name;

        Point(long timestamp, String name) {
            this.timestamp = timestamp;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

    private List<Point> points;
    public PredictStatistic() {
        this.points = new ArrayList<Point>();
    }

    public void snapshot(String name) {
        snapshot(System.currentTimeMillis(), name);
    }

    private void snapshot(long timestamp, String name) {
        points.add(new Point(timestamp, name));
        return;
    }

    /**
     * predict never calls this, so a reused request keeps adding points unless the caller clears
     * them.
     */
    public void clean() {
        points.clear();
        return;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Point p : points) {
            sb.append(p.getName()).append("=").append(p.getTimestamp()).append(",");
        }

        // Cost is the last point minus the first, so it spans every point since the last clean.
        // For A at 1000 and B at 1250 the output is "A=1000,B=1250,cost=250"; with a single point
        // there is no cost and the trailing comma remains.
        if (points.size() >= 2) {
            long cost = points.get(points.size() - 1).getTimestamp() - points.get(0).getTimestamp();
            sb.append("cost=");
            sb.append(cost);
        }

        return sb.toString();
    }
}
