/*
 * Hands one prepared record to a new StorageManager, with the target file name and upload flag,
 * and starts it.
 */
package com.elrelix.logagent;

import android.content.Context;

/**
 * @desp 将构造好的日志写入文件
 */
public class LogAgent {

    /**
     * A null context does nothing. Any exception is printed and swallowed, so writing a log never
     * throws to the caller.
     */
    public static void writeLog(Context context, String fileName, boolean isSend, String msg){
        try {
            if(context != null)
            {
                StorageManager sm = new StorageManager(context, fileName, isSend,msg);
                sm.start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
