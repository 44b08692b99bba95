/*
 * Static helpers for the tracker. They name the network type and hit-test a touch against a view's
 * on-screen bounds. They also read a stream into a string, build a view's xpath and pick a storage
 * root. Finally, they write and delete files and apply a per-character substitution that keeps the
 * string's length.
 */
package com.elrelix.util;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.apache.http.util.EncodingUtils;

public class TrackerHelper {
	/**
	 * Null info, or a null type name, gives "NotReachable"; otherwise the type name is upper-cased
	 * in the default locale, e.g. "WIFI".
	 */
	public static String getNetworkType(NetworkInfo info) {
		String typeName = "NotReachable";
		if (info != null && info.getTypeName() != null) {
			typeName = info.getTypeName().toUpperCase(Locale.getDefault());
		}
		return typeName;
	}

	/**
	 * Compares raw screen coordinates with the view's screen location. The bounds are inclusive,
	 * so a touch exactly at x + width still counts as inside.
	 */
	public static boolean inRangeOfView(View view, MotionEvent ev) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		if (ev.getRawX() < x || ev.getRawX() > (x + view.getWidth())
				|| ev.getRawY() < y || ev.getRawY() > (y + view.getHeight())) {
			return false;
		}
		return true;
	}

	/**
	 * Line terminators are dropped when lines are joined, so "a\nb" becomes "ab". On an
	 * IOException the text read so far is returned. The stream is closed in the finally block, and
	 * a null stream gives "".
	 */
	public static String readContent(InputStream inputStream) {
		String str = "";
		if (inputStream != null) {
			try {
				InputStreamReader reader = new InputStreamReader(inputStream,"UTF-8");
				BufferedReader bufferedReader = new BufferedReader(reader);
				String line = "";
				while ((line = bufferedReader.readLine()) != null) {
					str += line;
				}
				bufferedReader.close();
				reader.close();
			} catch (IOException e) {
				System.out.println("Read file  failed! Error message:" + e.getMessage());
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return str;
	}
	/**
	 * Produces the same format as DomAsynTask.getPath, e.g. "DecorView/FrameLayout[0]".
	 */
	public static String getViewPath(View v) {
		StringBuffer sb = new StringBuffer();
		sb.insert(0, v.getClass().getSimpleName());
		ViewParent p = v.getParent();
		if (p instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) p;
			int index = vg.indexOfChild(v);
			sb.append("[" + index + "]");
			sb.insert(0, getViewPath((View) p) + "/");
		}
		return sb.toString();
	}
	
	/**
	 * Returns the external storage root when it is mounted, otherwise the app's internal files
	 * directory.
	 */
	public static String getFileFlolderPath(Context context){		
		boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		String saveDirPath = null;
		if(isMounted){
			saveDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		}else{
			saveDirPath = context.getFilesDir().getAbsolutePath();
		}
		return saveDirPath;
	}
	
	public static File getSDcardDir(Context context){
		boolean isMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		// Returns null when external storage is not mounted, so callers must check.
		return isMounted?Environment.getExternalStorageDirectory():null;
	}
	
	/**
	 * Creates missing folders. FileWriter truncates, so any earlier content is replaced; an
	 * IOException is printed and swallowed.
	 */
	public static void saveFile(String filePath, String folderName, String fileName,String domNodes){
		try {
			File folder = new File(filePath + File.separator + folderName);
			if(!folder.exists()){
				folder.mkdirs();
			}
			
			File file = new File(folder,fileName);
			if(!file.exists()){
				file.createNewFile();
			}
			FileWriter fileWriter = new FileWriter(file);
			try {
				fileWriter.write(domNodes);	
				fileWriter.flush();
			} finally {
				fileWriter.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes depth-first, since a directory can only be removed once it is empty. A path that is
	 * neither a file nor a directory is left alone.
	 */
	public static void deleteFiles(File rootPath){
		if (rootPath.isFile()) {
			rootPath.delete();
		} else if (rootPath.isDirectory()) {	
			File[] files = rootPath.listFiles();
			if (files == null || files.length == 0) {
				rootPath.delete();
				return;
			}
			for (int i = 0; i < files.length; i++) {
				deleteFiles(files[i]);
			}
			rootPath.delete();
		}
	}
	/**
	 * Output has the same length as the input. 'a' and 'A' are kept as they are, and six
	 * punctuation characters map to fixed codes. Every other character has its lowest bit flipped,
	 * e.g. 'b' (98) becomes 'c' (99), 'c' becomes 'b' and '0' becomes '1'.
	 */
	public static String ubaEncodeString(String str){
		//先转utf-8编码
		String utf8Str = EncodingUtils.getString(str.getBytes(), "UTF-8");
		char[] cArr = utf8Str.toCharArray();
		int len = cArr.length;
		char[] arrs = new char[len];
		for (int i = 0; i < len; i++) {
			char cl = cArr[i];
			if (cl=='a' || cl=='A') {
				arrs[i] = cl;
			} else if(cl=='[') {
				arrs[i] = (char) 38;
			}else if(cl==']') {
				arrs[i] = (char) 46;
			}else if(cl=='&') {
				arrs[i] = (char) 91;
			}else if(cl=='.') {
				arrs[i] = (char) 93;
			}else if(cl=='/') {
				arrs[i] = (char) 126;
			}else if(cl=='~') {
				//ASCII 47
				arrs[i] = (char) 47;
			}else {
				arrs[i] = (char) ((cl & ~1) | ((cl & 1) ^ 1));
			}
		}
		return new String(arrs);
	}
	
}
