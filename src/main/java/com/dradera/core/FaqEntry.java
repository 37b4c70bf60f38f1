/*
 * Holds one FAQ question and answer; parseJSON reads only the two texts, so the id is set
 * separately through setId.
 */
package com.dradera.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One question of an event's FAQ with its answer.
 */
public class FaqEntry
{
	private int id;
	private String question;
	private String answer;

	public final int	getId()				{ return id; }
	public void			setId(int id)		{ this.id = id; }
	public final String	getQuestion()		{ return question; }
	public final String	getAnswer()			{ return answer; }

	public void parseJSON(JSONObject json) throws JSONException
	{
		// A missing key makes getString throw, leaving the answer unread.
		question = json.getString("question");
		answer = json.getString("answer");
	}
}
