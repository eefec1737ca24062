/*
 * Funnels the three failure callbacks of the JSON response handler into one overridable
 * onFail(statusCode, errorString) hook. Each callback turns an array, object, raw string or
 * throwable into a single error string.
 */
package com.alvotra.classlife.network;

import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRespHandler extends JsonHttpResponseHandler {
	
	/**
	 * Empty by default; subclasses override it to receive the flattened error text.
	 */
	public void onFail(int statusCode, String errorString){}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
		if(errorResponse != null){
			try {
				// join(",") separates array elements with commas, and string values stay quoted,
				// so ["a","b"] becomes "a","b".
				onFail(statusCode, errorResponse.join(","));
			} catch (JSONException e) {
				onFail(statusCode, getThrowableErrorStr(throwable));
			}
		}else{
			onFail(statusCode, getThrowableErrorStr(throwable));
		}
    }
	
	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
		if(errorResponse != null){
			onFail(statusCode, errorResponse.toString());
		}else{
			onFail(statusCode, getThrowableErrorStr(throwable));
		}
	}
	
	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		// responseString is passed through unchanged, even when null, and the throwable is
		// ignored.
		onFail(statusCode, responseString);
	}
	
	private String getThrowableErrorStr(Throwable throwable){
		// getLocalizedMessage can itself return null, so onFail may still receive null.
		return (throwable != null) ? throwable.getLocalizedMessage() : "Unknown Error";
	}
}
