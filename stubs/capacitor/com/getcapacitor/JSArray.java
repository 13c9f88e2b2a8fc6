// Stand-in for Capacitor's JSArray: a JSONArray.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
