package com.brivatro.weather.forecast.channel.models;

/**
 * One bar of the daily temperature chart: its height (progress) against the tallest bar
 * (progressMax), and the day's low and high.
 */
public class BarChartItem {
    public int progress;
    public int min;
    public int max;
    public int progressMax;

    public BarChartItem(int progress, int min, int max) {
        this.progress = progress;
        this.min = min;
        this.max = max;
        this.progressMax = progress;
    }
}
