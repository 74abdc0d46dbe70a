// Stand-in for Capacitor's runtime (not on Maven Central): a JSON array.
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
