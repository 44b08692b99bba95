package com.qiniu.io;

import java.util.HashMap;

/**
 * Stand-in for the old Qiniu upload SDK's upload options: params ("x:name" fields) go with the
 * file and come back in the answer; checkCrc 1 sends the file's CRC32 for the store to check.
 */
public class PutExtra {

    public int checkCrc;

    public HashMap<String, String> params = new HashMap<String, String>();
}
