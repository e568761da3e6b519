/*
 * Holds one action button parsed by Gson from the actns JSON list, each field read from the short
 * JSON key named on it.
 */
package com.obrevik.firebasehelper;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ActionData {
	@Expose
	@SerializedName("end")
	public String EndPoint;
	
	@Expose
	@SerializedName("a_url")
	public String AppURL;
	
	@Expose
	@SerializedName("d_url")
	public String DefaultURL;

    @Expose
    @SerializedName("d_nm")
    public String DisplayName;
}
