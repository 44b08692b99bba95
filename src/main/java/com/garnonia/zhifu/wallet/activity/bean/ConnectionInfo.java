/*
 * Holds the host, port, channel type and token of a connection read from JSON, plus four values
 * taken from a tokenParams query string; no setters exist, so fields change only in the
 * constructor.
 */
package com.garnonia.zhifu.wallet.activity.bean;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class ConnectionInfo implements Serializable {

    private static final long serialVersionUID = 212295115330707140L;
    private String host;
    private String port;
    private String channelType;
    private String token;
    
    private String paramOne;
    private String paramTwo;
    private String paramThree;
    private String paramFour;
    
    public ConnectionInfo(){
        
    }
    /**
     * A null object leaves every field null. Missing or JSON-null keys become empty strings, and
     * the four params stay null unless tokenParams has at least four parts.
     */
    public ConnectionInfo(JSONObject obj){
        if(obj != null){
         host = obj.isNull("host") ? "" : obj.optString("host");
         port = obj.isNull("port") ? "" : obj.optString("port");
         channelType = obj.isNull("channelType") ? "" : obj.optString("channelType");
         token = obj.isNull("token") ? "" : obj.optString("token");
         String tokenParams = obj.isNull("tokenParams") ? "" : obj.optString("tokenParams") ;
        
        
        if(!TextUtils.isEmpty(tokenParams)){
            // tokenParams is split on "&"; each of the first four parts keeps only the text after
            // its first "=", so "a=1&b=2&c=3&d=4" gives "1", "2", "3", "4". A part without "=" is
            // kept whole, since indexOf returns -1 and the substring starts at 0; parts past the
            // fourth are ignored.
            String[] paramArr = tokenParams.split("&");
            if(paramArr.length >=4){
                paramOne = paramArr[0];
                paramOne = paramOne.substring(paramOne.indexOf("=") + 1);
                paramTwo = paramArr[1];
                paramTwo = paramTwo.substring(paramTwo.indexOf("=") +1);
                paramThree = paramArr[2];
                paramThree = paramThree.substring(paramThree.indexOf("=") +1);
                paramFour = paramArr[3];
                paramFour = paramFour.substring(paramFour.indexOf("=") +1);
            }
        }
    }
    
    }
    public String getHost() {
        return host;
    }
    public String getPort() {
        return port;
    }
    public String getToken() {
        return token;
    }
    public String getChannelType() {
        return channelType;
    }
    
    public String getParamOne() {
        return paramOne;
    }
    public String getParamTwo() {
        return paramTwo;
    }
    public String getParamThree() {
        return paramThree;
    }
    public String getParamFour() {
        return paramFour;
    }

}
