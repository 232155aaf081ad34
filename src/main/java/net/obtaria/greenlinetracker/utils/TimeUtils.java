package net.obtaria.greenlinetracker.utils;

/**
 * Texts for the time left until an arrival, for the ETA lines.
 */
public class TimeUtils {

	public static CharSequence getRelativeTimeSpanString(long time, long now) {
		return getRelativeTimeSpanString(time, now, true);
	}

	/**
	 * The whole minutes from now until time, as "in 5 min" ("5 min" without the prefix), or with
	 * hours from 60 minutes on, as "in 1 h 5 min". A time less than a minute ahead, or past, reads
	 * as 0 min.
	 */
	public static CharSequence getRelativeTimeSpanString(long time, long now, boolean withPrefix) {
		long minutes = Math.max(0, (time - now) / 60000);
		String span = (minutes >= 60 ? (minutes / 60) + " h " : "") + (minutes % 60) + " min";
		return withPrefix ? "in " + span : span;
	}
}
