/*
 * Reads a bundled XML resource named pns_config once and keeps the text of its host, debug, uans,
 * gan, ganp and action elements for the life of the process. The first getInstance call builds the
 * single instance, and its constructor parses the resource right away, so every later caller sees
 * the values fixed at that moment. Other classes read the stored strings through the getters, for
 * example to build request URLs or to pick the action of an activity intent.
 */
package com.renronia.cron4j;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppConfigManager {
    static AppConfigManager instance = null;
    private Context context;
    private String hostUrl;
    private String uansUrl;
    private String ganUrl;
    private String ganpUrl;
    private String debugFlag;
    private String actionName;
    final static String logTag = AppConfigManager.class.getSimpleName();

    /**
     * The application context is stored rather than the caller's, so the shared instance does not
     * hold an activity; later calls return the existing instance whatever context they pass.
     */
    public static AppConfigManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();

        if (instance == null) {
            instance = new AppConfigManager(appContext);
        }
        return instance;
    }

    private AppConfigManager(Context context) {
        this.context = context;
        loadConfig();
    }

    private void loadConfig() {
        // The resource is looked up by name at run time, so the app must ship
        // res/xml/pns_config.xml; getIdentifier returns 0 when no such resource exists.
        int configId = context.getResources().getIdentifier("pns_config", "xml", context.getPackageName());

        XmlResourceParser xmlpullparser = context.getResources().getXml(configId);
        // Starting below every parser event type makes the first pass skip both branches and only
        // advance the parser.
        int eventType = -1;
        String strNode = null;
        // Text events are matched against the name of the most recent start tag, so <host>H</host>
        // stores H in hostUrl; elements with other names are logged but not kept.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                strNode = xmlpullparser.getName();
                Log.i(logTag, strNode + ":");
            }
            if (eventType == XmlPullParser.TEXT) {
                String value = xmlpullparser.getText();
                Log.i(logTag, ":" + value);

                if ("host".equals(strNode)) {
                    this.hostUrl = value;
                }

                if ("debug".equals(strNode)) {
                    this.debugFlag = value;
                }

                if ("uans".equals(strNode)) {
                    Log.i(logTag, "uans :" + value);
                    this.uansUrl = value;
                }

                if ("gan".equals(strNode)) {
                    Log.i(logTag, "gan :" + value);
                    this.ganUrl = value;
                }

                if ("ganp".equals(strNode)) {
                    Log.i(logTag, "ganp :" + value);
                    this.ganpUrl = value;
                }

                if ("action".equals(strNode)) {
                    Log.i(logTag, "action:" + value);
                    this.actionName = value;
                }
            }
            try {
                eventType = xmlpullparser.next();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        xmlpullparser.close();
    }

    public String getHostUrl() {
        return hostUrl;
    }

    public String getUansUrl() {
        return uansUrl;
    }

    public String getGanUrl() {
        return ganUrl;
    }

    public String getGanpUrl() {
        return ganpUrl;
    }

    public String getActionName() {
        return actionName;
    }

    @Override
    public String toString() {
        return "AppConfigManager [host=" + hostUrl + "]";
    }

}
