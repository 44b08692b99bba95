/*
 * Background job that fetches a Base64-encoded JSON manifest and compares its splash version with
 * the local one. When the remote version is newer, it downloads the splash image that best fits
 * the screen and saves it to a file. doInBackground does the network and parsing work off the UI
 * thread. Its boolean reaches onPostExecute, which forwards it to onDownloadResult to record the
 * new version in the "guide" preferences. remoteVersionCode is the state shared between the two
 * steps: it is written in the background and read after completion.
 */
package com.garnonia.zhifu.wallet.activity.modules.guide;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Base64;

import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.message.FileUtils;
import com.garnonia.zhifu.wallet.activity.message.ImageCategory;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;

public class SplashImageDownloadTask extends AsyncTask<String, Integer, Boolean> {

	/**
	 * -1 means the manifest's version has not been parsed, and onDownloadResult then skips saving
	 * it.
	 */
	private int remoteVersionCode = -1;
	//downloadUrl
	private String jsonUrl;
	//imagePrefixUrl
	private String imageBaseUrl;
	/**
	 * Screen sizes are kept as floats so the aspect-ratio divisions in pickImageUrl are not
	 * integer divisions.
	 */
	private float screenHeight;
	private float screenWidth;
	private int localVersionCode;

	public SplashImageDownloadTask(int screenHeight, int screenWidth, int versionCode, String imageBaseUrl,
			String jsonUrl) {
		super();
		this.screenHeight = screenHeight;
		this.screenWidth = screenWidth;
		this.localVersionCode = versionCode;
		this.imageBaseUrl = imageBaseUrl;
		this.jsonUrl = jsonUrl;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		HttpURLConnection connection = null;
		InputStreamReader reader = null;
		BufferedReader bufferedReader = null;
		InputStreamReader inputStreamReader = null;
		BufferedReader in = null;
		boolean inputIsReaded = false;

		boolean returnValue = true;
		try {
			URL url = new URL(jsonUrl);
			connection = (HttpURLConnection) url.openConnection();
			reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			bufferedReader = new BufferedReader(reader);
			StringBuilder result = new StringBuilder();
			// Only the first line of the response is used, and an empty body returns false before
			// any version is parsed.
			String content = bufferedReader.readLine();
			if (content == null) {
				return false;
			}
			// The line is Base64 text without line breaks, and its decoded bytes are read as UTF-8
			// JSON.
			byte[] resultBytes = Base64.decode(content, Base64.NO_WRAP);
			result.append(new String(resultBytes, "UTF-8"));
			// A non-numeric splash_version throws NumberFormatException, which is caught below, so
			// the task reports false.
			remoteVersionCode = Integer.valueOf(SplashJsonParser.parseSplashVersion(result.toString()));
			// An equal or older remote version skips the image download; for example, local 3 and
			// remote 3 return false, so nothing new is stored.
			if (localVersionCode >= remoteVersionCode) {
				WalletLogger.logInfo("Do not need to download the splash image with the same version code.");
				return false;
			}
			ArrayList<SplashImage> images = SplashJsonParser.parseSplashImages(result.toString());
			// The chosen entry's url is appended to imageBaseUrl to form the full address.
			String imageUrl = imageBaseUrl + pickImageUrl(images);
			URL imageFileUrl = new URL(imageUrl);
			WalletLogger.logInfo("Splash image url: " + imageUrl);
			FileUtils.saveStreamToFile(imageFileUrl.openConnection().getInputStream(), ImageCategory.ImageKind.APPCENTER,
					"splash_image");
		} catch (JSONException e) {
			// Each failure, whether bad JSON, version, URL or I/O, is printed and turns the result
			// false, so no version is saved afterwards.
			e.printStackTrace();
			returnValue = false;
		} catch (NumberFormatException e) {
			e.printStackTrace();
			returnValue = false;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			returnValue = false;
		} catch (IOException e) {
			e.printStackTrace();
			returnValue = false;
		} finally {
			try {
				if (inputIsReaded) {
					in.close();
					inputStreamReader.close();
				}
				// Readers are closed before the connection is disconnected, and a failure while
				// closing also makes the result false.
				if (bufferedReader != null) {
					bufferedReader.close();
				}
				if (reader != null) {
					reader.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
			} catch (IOException e) {
				e.printStackTrace();
				returnValue = false;
			}
		}
		return returnValue;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		onDownloadResult(result);
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		onProgress(progress);
	}

	/**
	 * 任务执行完后接收通知，result表示执行结果
	 */
	protected void onDownloadResult(Boolean result) {
		// Runs on the UI thread after doInBackground, so the version is written only after a
		// successful download and a failed run leaves the previously stored value in place.
		if (result) {
			WalletLogger.logDebug("splash image download completed!");
			SharedPreferences sp = MyApp.getInstance().getSharedPreferences("guide", Context.MODE_PRIVATE);
			if (remoteVersionCode != -1) {
				sp.edit().putInt("key_splash_version_code", remoteVersionCode).commit();
			}
		}
	}

	/**
	 * 后台任务执行期间被调用
	 */
	protected void onProgress(Integer... progress) {

	}

	/**
	 * Prefers an exact size match; otherwise it widens an aspect-ratio tolerance until something
	 * fits, then picks the closest height among those candidates.
	 */
	private String pickImageUrl(ArrayList<SplashImage> pickList) {
		//在pickList中选最适合当前分辨率的图片，一种是分辨率完全相同，另一种是W:H的比率相同，而且H相差不大
		//如果两种均到不到就循环增加差分的值0.1，直到找到
		for (SplashImage splashImage : pickList) {
			// An image whose height and width both equal the screen's is returned at once.
			if (splashImage.getHeight() == screenHeight && splashImage.getWidth() == screenWidth) {
				return splashImage.getUrl();
			}
		}
		float lowVal = 0.1f;
		ArrayList<SplashImage> picks = new ArrayList<SplashImage>();
		float screenDivide = screenHeight / screenWidth;
		// The allowed ratio gap grows by 0.1 per pass until at least one image falls inside it,
		// and picks stays empty on every pass until then.
		while (true) {
			for (SplashImage image : pickList) {
				float imageDivide = image.getHeight() / image.getWidth();
				float divide = 0;
				if (imageDivide > screenDivide) {
					divide = imageDivide - screenDivide;
				} else {
					divide = screenDivide - imageDivide;
				}
				if (divide <= lowVal) {
					picks.add(image);
				}
			}
			if (picks.size() > 0) {
				break;
			}
			lowVal += 0.1f;
		}
		float minVal = -1;
		String url = "";
		// Among the ratio matches, the smallest absolute height difference wins, with minVal -1
		// marking that no candidate has been seen; because the comparison is strict, ties keep the
		// first. For example, on a screen 1920 high and 1080 wide, images 1280x720 and 2560x1440
		// both have the same 1.78 ratio and are each 640 off, so the first listed url is returned.
		for (SplashImage pick : picks) {
			float val;
			if (pick.getHeight() > screenHeight) {
				val = pick.getHeight() - screenHeight;
			} else {
				val = screenHeight - pick.getHeight();
			}
			if (minVal == -1) {
				minVal = val;
				url = pick.getUrl();
			}

			if (minVal > val) {
				minVal = val;
				url = pick.getUrl();
			}
		}
		return url;
	}

}
