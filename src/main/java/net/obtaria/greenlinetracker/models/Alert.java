/*
 * Holds one service alert as its fields arrive. Timestamps are kept as strings and parsed lazily
 * into milliseconds. Defaults are empty strings, "0" for times and null for nested lists and
 * objects, so a partial payload still yields usable getters.
 */
package net.obtaria.greenlinetracker.models;

import java.util.List;

public class Alert {
	private int alert_id = 0;
	private String effect_name = "";
	private String effect = "";
	private String cause_name = "";
	private String cause = "";
	private String header_text = "";
	private String short_header_text = "";
	private String description_text = "";
	private String severity = "";
	/**
	 * Defaults to "0", so the getter returns 0 when no value is supplied.
	 */
	private String created_dt = "0";
	private String last_modified_dt = "0";
	private String service_effect_text = "";
	private String timeframe_text = "";
	private String alert_lifecycle = "";
	private List<EffectPeriod> effect_periods = null;
	private AffectedServices affected_services = null;
	private String url = "";
	private String image_url = "";
	private String banner_text = "";
	private String announcement_text = "";
	
	/**
	 * Only the header, description and modification time are set here; every other field keeps its
	 * default.
	 */
	public Alert(String header_text, String description_text, String last_modified_dt) {
		this.header_text = header_text;
		this.description_text = description_text;
		this.last_modified_dt = last_modified_dt;
	}
	
	public int getAlert_Id() {
		return alert_id;
	}
	public String getEffect_Name() {
		return effect_name;
	}
	public String getHeader_Text() {
		return header_text;
	}
	public String getDescription_Text() {
		return description_text;
	}
	/**
	 * The value is parsed as seconds and scaled to milliseconds, so "1400000000" becomes
	 * 1400000000000. A null or non-numeric value throws NumberFormatException inside the try, and
	 * the method returns 0.
	 */
	public long getCreated_DT() {
		long created = 0;
		try {
			created = Long.parseLong(created_dt) * 1000;
		} catch(NumberFormatException e) {}
		return created;
	}
	/**
	 * Same parsing as getCreated_DT: seconds times 1000, or 0 when the string is null or
	 * unparsable.
	 */
	public long getLast_Modified_DT() {
		long last_modified = 0;
		try {
			last_modified = Long.parseLong(last_modified_dt) * 1000;
		} catch(NumberFormatException e) {}
		return last_modified;
	}
	
	/**
	 * True for any non-null object, even one without services.
	 */
	public boolean hasAffectedServices() {
		return affected_services != null;
	}
	public AffectedServices getAffected_Services() {
		return affected_services;
	}
	
}
