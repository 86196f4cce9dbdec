/*
 * One chart slice: display texts, a share in percent and a colour; entries sort by percentage
 * alone.
 */
package com.welnelin.unclouded.view;

public final class ChartEntry implements Comparable {
    public String title;
    public String subtitle;
    public float percentage;
    public int color;

    @Override
    public final int compareTo(Object o) {
        // Throws ClassCastException if o is not a ChartEntry; equal values and NaN are ordered as
        // Float.compare orders them.
        return Float.compare(percentage, ((ChartEntry)o).percentage);
    }

    public ChartEntry () {}

    public ChartEntry(String title, String subtitle, float percentage, int color) {
        this.title = title;
        this.subtitle = subtitle;
        this.percentage = percentage;
        this.color = color;
    }
}
