package com.torrotix.ds.client;

import java.io.PrintStream;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Prints JSON indented by 2 spaces, with no line end after it.
 */
public class JSONPrinter {

    public void print(JSONObject json, PrintStream out) throws JSONException {
        out.print(json.toString(2));
    }

    public void print(JSONArray json, PrintStream out) throws JSONException {
        out.print(json.toString(2));
    }
}
