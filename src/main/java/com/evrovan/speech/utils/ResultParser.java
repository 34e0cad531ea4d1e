/*
 * Parses a JSON reply with status, message and amount fields, and when status exceeds 1 and amount
 * is positive, reads candidate strings from content into results. Each content object gives up to
 * 5 res strings and matching con confidences, and amount is capped at the constructor's capacity
 * so the counts and confidences arrays stay in bounds. If content holds plain strings instead,
 * they become a single list. reset() clears only status, message and amount, so results keeps
 * growing across parse calls.
 */
package com.evrovan.speech.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultParser {
	private int status;
	private String message;
	private int amount;
	private List<List<String>> results;
    private int[] counts;
    private double[][] confidences;
    int capacity;
	public ResultParser(final int cap){
		super();
		results = new ArrayList<List<String>>();
        counts = new int[cap];
        confidences = new double[cap][5];
        capacity = cap;
		reset();
	}
	
	public ResultParser parse(final String json) throws JSONException{
		final JSONObject root = new JSONObject(json);
		status = root.getInt("status");
		message = root.getString("message");
		amount = root.getInt("amount");
        StringBuilder b = new StringBuilder();
		if(status > 1 && amount > 0){
			final JSONArray array = root.getJSONArray("content");
            // e.g. amount 8 with capacity 5 reads only 5 entries.
            amount = amount > capacity?capacity:amount;
			try {
				// Throws JSONException when the first element is not an object, which sends
				// control to the string-array branch below.
				array.getJSONObject(0);
				for(int i = 0;i < amount; i++){
                    List<String> r = new ArrayList<String>();
					counts[i] = array.getJSONObject(i).getInt("num");
	                // Capped at 5, the width of each confidences row.
	                counts[i] = counts[i] > 5?5:counts[i];
					b.append("\r\n" + i + " num:" + counts[i]);
                    for(int j = 0;j < counts[i]; j++){
                        r.add(array.getJSONObject(i).getJSONArray("res").getString(j));
                        confidences[i][j] = array.getJSONObject(i).getJSONArray("con").getDouble(j);
						b.append("\r\n" + i + " " + j + " ==== res:" + array.getJSONObject(i).getJSONArray("res").getString(j) + "con:" + confidences[i][j]);
                    }
                    results.add(r);
				}
			} catch (final JSONException e) {
                // content is a plain array of strings instead of result objects
                List<String> r = new ArrayList<String>();
                final int size = array.length();
                final int num = size > 5?5:size;
                for(int i = 0;i < num; i++){
                    r.add(array.getString(i));
					b.append("\r\n" + i + " ==== " + array.getString(i));
                }
                results.add(r);
				// The strings form one list, so amount is 1 and counts[0] holds how many were
				// read, at most 5.
				amount = 1;
                counts[0] = num;
			}
		}
		return this;
	}
	
	public void reset() {
		status = -65;
		message = "";
		amount = 0;
	}

	public int getStatus(){
		return status;
	}
	public int getAmount() {
		return amount;
	}
	public List<List<String>> getResults(){
		return results;
	}
}
