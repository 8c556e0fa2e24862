package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3's graph object: a JSON object from the graph.
 */
public interface GraphObject {
	JSONObject getInnerJSONObject();
}
