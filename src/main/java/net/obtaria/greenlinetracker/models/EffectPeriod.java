/*
 * Start and end of one effect period, kept as strings that default to "0".
 */
package net.obtaria.greenlinetracker.models;

public class EffectPeriod {
	private String effect_start = "0";
	private String effect_end = "0";
	
	public EffectPeriod() {}
	
	/**
	 * Returns the parsed number unscaled, unlike Alert's times, which are multiplied by 1000.
	 * Unparsable or null text yields 0.
	 */
	public long getEffect_Start() {
		long start = 0;
		try {
			start = Long.parseLong(effect_start);
		} catch(NumberFormatException e) {}
		return start;
	}
	public long getEffect_End() {
		long end = 0;
		try {
			end = Long.parseLong(effect_end);
		} catch(NumberFormatException e) {}
		return end;
	}
}
