/*
 * Describes a voting contest parsed from JSON, with an id, a trimmed title, a candidate type and a
 * voting window. Contests sort by title. isActive reports whether the current time lies strictly
 * inside the window.
 */
package com.dradera.core;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Contest implements Comparable<Contest>
{
	private long id = 0;
	private String title;
	private String type;
	private Date start = null;
	private Date end = null;

	final public long getId() {
		return id;
	}
	
	final public String getTitle() {
		return title;
	}
	
	final public String getType() {
		return type;
	}
	
	final public Date getStart() {
		return start;
	}

	final public Date getEnd() {
		return end;
	}

	@Override
	public final int compareTo(Contest c) {
		return title.compareTo(c.title);
	}
	
	public boolean isActive() {
		Date t = new Date();
		// Both bounds are exclusive, so at the exact start or end instant the contest counts as
		// inactive.
		return start.before(t) && end.after(t);
	}

	@SuppressLint("SimpleDateFormat")
	final private static DateFormat date_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
	
	public void parseJSON(JSONObject json, DradeRa dradeRa) throws JSONException {
		id = json.getInt("id");
		title = json.getString("title").trim();
		type = json.getString("candidate_type");
		
		try {
			String start = json.getString("voting_starts_at");
			String end = json.getString("voting_ends_at");
			// turn a trailing 'Z' into a numeric offset the Z pattern can parse
			start = start.replaceAll("Z$", "+0000");
			end = end.replaceAll("Z$", "+0000");
			
			this.start = date_format.parse(start);
			this.end = date_format.parse(end);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}
