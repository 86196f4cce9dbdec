/*
 * Static helpers that turn raw values into display text: app version info, byte sizes with binary
 * units, relative times from string resources, percentages, locale-grouped counts and numbered
 * copy file names. Byte sizes all go through formatBytesWithUnit, which formatBytes and the HTML
 * summary both use. timeAgo and pluralTimeAgo read strings through App.context, so that must be
 * set before they are called.
 */
package com.welnelin.unclouded.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.data.FileEntry;
import com.welnelin.unclouded.ui.App;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public final class FormatUtils {
	
	/**
	 * Binary multiples: 1024, 1048576 and 1073741824 bytes.
	 */
	public static long KILOBYTE = 1024;
	public static long MEGABYTE = 1024 * KILOBYTE;
	public static long GIGABYTE = 1024 * MEGABYTE;
	
	/**
	 * The index equals the number of 1024 divisions done. Larger units show more decimals, and TB
	 * is the last unit, so bigger values stay in TB.
	 */
	private static final String[] SIZE_UNITS = { "%.0f Bytes", "%.0f KB",
			"%.1f MB", "%.1f GB", "%.3f TB" };

	/**
	 * Looks up this app's own package, so NameNotFoundException is not expected; if it happens it
	 * is rethrown unchecked.
	 */
	static public int getVersionCode(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not getInstance package name: " + e);
        }
    }

    static public String getVersionName(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not getInstance package name: " + e);
        }
    }

    public static String buildSummaryHtml(List<FileEntry> fileEntries) {
        String summaryHtml = "";
        for (FileEntry fileEntry : fileEntries) {
            // Each entry becomes a line such as "- name (<b>1.5 MB</b>)<br>"; an empty list gives
            // an empty string.
            summaryHtml = summaryHtml + "- " + fileEntry.name + " (<b>" + FormatUtils.formatBytesWithUnit(0, fileEntry.size) + "</b>)<br>";
        }
        return summaryHtml;
    }

    /**
     * Each unit is floor-divided from the one before, with a month counted as four weeks and a
     * year as 365 days. For example, 27 days gives 3 weeks, but 28 days gives diffWeeks 4 and
     * diffMonths 1, so it reads as one month. A future timestamp makes diff negative and falls
     * into the seconds branch.
     */
    public static String timeAgo(long millis) {
        long diff = System.currentTimeMillis() - millis;
        long seconds = diff / 1000;
        long diffMinutes = seconds / 60;
        long diffHours = diffMinutes / 60;
        long diffDays = diffHours / 24;
        long diffWeeks = diffDays / 7;
        long diffMonths = diffWeeks / 4;
        long diffYears = diffDays / 365;

        if (diffMinutes < 1) {
            return pluralTimeAgo(seconds, R.string.time_second_ago, R.string.time_seconds_ago);
        } else if (diffHours < 1) {
            return pluralTimeAgo(diffMinutes, R.string.time_minute_ago, R.string.time_minutes_ago);
        } else if (diffDays < 1) {
            return pluralTimeAgo(diffHours, R.string.time_hour_ago, R.string.time_hours_ago);
        } else if (diffWeeks < 1) {
            return pluralTimeAgo(diffDays, R.string.time_day_ago, R.string.time_days_ago);
        } else if (diffMonths < 1) {
            return pluralTimeAgo(diffWeeks, R.string.time_week_ago, R.string.time_weeks_ago);
        } else if (diffYears < 1) {
            return pluralTimeAgo(diffMonths, R.string.time_month_ago, R.string.time_months_ago);
        } else {
            return pluralTimeAgo(diffYears, R.string.time_year_ago, R.string.time_years_ago);
        }
    }

    /**
     * The singular text is used only when count is exactly 1. Zero, negative and larger values use
     * the plural resource formatted with count.
     */
    private static String pluralTimeAgo(long count, int singularResourceId, int pluralResourceId) {
        if (count == 1) {
            return App.context.getString(singularResourceId);
        } else {
            return String.format(App.context.getString(pluralResourceId), count);
        }
    }

    /**
     * Divides by 1024 until the value is below 1024 or the last unit is reached. For example,
     * 1572864 bytes becomes 1536 (KB), then 1.5 at unit 2, giving "1.5 MB". The default locale
     * decides the decimal separator.
     */
    private static String formatBytesWithUnit(int unit, double size) {
        double factor = 1024;

        while (true) {
            if (size < factor || unit == SIZE_UNITS.length - 1) {
                break;
            }
            size /= factor;
            unit++;
        }

        return String.format(SIZE_UNITS[unit], size);
    }

    public static String formatBytes(long bytes) {
		return formatBytesWithUnit(0, bytes);
	}
	
	public static String formatCount(int count) {
		NumberFormat format = NumberFormat.getIntegerInstance();
		return format.format(count);
	}
	
	public static String formatPercent(float percent) {
		// percent is already on a 0-100 scale, and fewer decimals are shown as it grows: 0.456
		// gives "0.46%", 5.26 gives "5.3%" and 42.7 gives "43%".
		if(percent < 1) {
			return String.format(Locale.getDefault(), "%.2f%%", percent);
		} else if(percent < 10) {
			return String.format(Locale.getDefault(), "%.1f%%", percent);
		} else {
			return String.format(Locale.getDefault(), "%.0f%%", percent);
		}
	}
	
	public static long getHundredMegabytes() {
        return (long) (100.0 * MEGABYTE);
    }

    /**
     * If the name already carries "(copyNumber)", that marker is bumped in place. Otherwise
     * "(n+1)" goes before the last dot, or at the end when there is no dot or the dot is first or
     * last. For example, (0, "a.txt") gives "a(1).txt", then (1, "a(1).txt") gives "a(2).txt", and
     * (0, ".bashrc") gives ".bashrc(1)".
     */
    public static String nextCopyName(int copyNumber, String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        boolean isFirstCharacter = dotIndex == 0;
        boolean isLastCharacter = dotIndex == fileName.length() - 1;
        int newCopyNumber = copyNumber + 1;
        if (copyNumber != 0 && fileName.contains("(" + copyNumber + ")")) {
            return fileName.replaceFirst("\\(" + copyNumber + "\\)", "\\(" + newCopyNumber + "\\)");
        } else if (dotIndex == -1 || isFirstCharacter || isLastCharacter) {
            return fileName + "(" + newCopyNumber + ")";
        } else {
            return fileName.substring(0, dotIndex) + "(" + newCopyNumber + ")"
                    + fileName.substring(dotIndex);
        }
    }
}
