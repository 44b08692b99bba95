package com.qiniu.auth;

import org.json.JSONObject;

/**
 * Stand-in for the old Qiniu upload SDK's JSON callback: IO.putFile calls onSuccess with the file
 * store's JSON answer, or onFailure when the upload did not go through.
 */
public abstract class JSONObjectRet {

    public abstract void onSuccess(JSONObject response);

    public abstract void onFailure(Exception ex);
}
