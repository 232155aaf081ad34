/*
 * One predicted stop visit, with every value kept as a string. The time getters parse lazily and
 * fall back to 0.
 */
package net.obtaria.greenlinetracker.models;

public class Prediction {
	private String pre_away;
	private String pre_dt;
	private String sch_arr_dt;
	private String sch_dep_dt;
	private String stop_id;
	private String stop_name;
	private String stop_sequence;
	
	public Prediction() {}
	
	/**
	 * This is the only getter here without a try block. A null or non-numeric pre_away throws
	 * NumberFormatException instead of returning 0.
	 */
	public long getPre_Away() {
		return Long.parseLong(pre_away);
	}
	/**
	 * Returns the parsed value unscaled. A missing or bad value gives 0, which callers cannot tell
	 * apart from a real zero.
	 */
	public long getPre_DT() {
		long prediction = 0;
		try {
			prediction = Long.parseLong(pre_dt);
		} catch(NumberFormatException e) {}
		return prediction;
	}
	public long getSch_Arr_DT() {
		long arr_dt = 0;
		try {
			arr_dt = Long.parseLong(sch_arr_dt);
		} catch(NumberFormatException e) {}
		return arr_dt;
	}
	public long getSch_Dep_DT() {
		long dep_dt = 0;
		try {
			dep_dt = Long.parseLong(sch_dep_dt);
		} catch(NumberFormatException e) {}
		return dep_dt;
	}
	public String getStop_Id() {
		return stop_id;
	}
	public String getStop_Name() {
		return stop_name;
	}
	/**
	 * A value such as "3" gives 3. Null or non-numeric text gives 0.
	 */
	public int getStop_Sequence() {
		int sequence = 0;
		try {
			sequence = Integer.parseInt(stop_sequence);
		} catch(NumberFormatException e) {}
		return sequence;
	}

}
