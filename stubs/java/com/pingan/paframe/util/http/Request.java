package com.pingan.paframe.util.http;

/**
 * Stand-in for the PAFrame library's request (no public artifact): what to fetch.
 */
public class Request {
    public int request_type;
    public String url;
    public int connectionId;
    public boolean isCache;
}
