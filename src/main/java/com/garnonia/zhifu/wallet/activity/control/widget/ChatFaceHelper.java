/*
 * Builds a paged face panel for chat input and turns bracketed face codes in text into inline
 * images. getFaceResHolder creates FaceResHolder once and keeps it in a static field. The holder
 * reads the face list from assets into pages of 21 slots and caches decoded bitmaps. initFacePanel
 * adds one seven-column GridView per page, each a screen wide, and FacePageAdapter passes a tapped
 * face's code to a Handler. FaceSwipeListener turns a finished horizontal swipe into a page step
 * through scrollFacePanel, which needs the page number and screen width set by initFacePanel, so
 * initFacePanel must run first. DeleteFaceWatcher removes a whole face code when one of its
 * characters is deleted.
 */
package com.garnonia.zhifu.wallet.activity.control.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garnonia.zhifu.wallet.activity.R;
import com.garnonia.zhifu.wallet.activity.logging.WalletLogger;
import com.garnonia.zhifu.wallet.activity.modules.publicaccount.PublicAccountActivity;
import com.garnonia.zhifu.wallet.activity.tool.MyApp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatFaceHelper {
	/**
	 * Shared by every panel and every caller of getFaceResHolder; scrollFacePanel reads its
	 * pageCount to clamp the page number.
	 */
	private static FaceResHolder faceResHolder;
	private static int scrollPage=0;//扩展panel中当前面板的页号。
	/**
	 * Set by initFacePanel; each face page is this many pixels wide, so it is also the scroll
	 * distance from one page to the next.
	 */
	private static int screenWidth=0;//屏幕宽度。
	
	/**
	 * The holder is created once. Later calls ignore the context passed in, so the application
	 * context of the first caller stays in use.
	 */
	public static FaceResHolder getFaceResHolder(Context mContext)
	{
		if(faceResHolder==null)
			faceResHolder=new FaceResHolder(mContext);
		return faceResHolder;
	}
	
	/**
	 * Resets the page number to 0 and appends one grid per loaded page to mPanelView in page
	 * order, which is the order scrollFacePanel's offsets assume. Seven columns over 21 slots give
	 * three rows per page. Every page adapter gets the same Handler, which receives the tapped
	 * face's code. When no pages loaded, nothing is added.
	 */
	public static FaceResHolder initFacePanel(LinearLayout mPanelView,Activity chatActivity,int height,final Handler selectFaceImg)
	{
		Display display=chatActivity.getWindowManager().getDefaultDisplay();
		screenWidth=display.getWidth();
		scrollPage=0;
		FrameLayout.LayoutParams mLayoutParams=new FrameLayout.LayoutParams(screenWidth, height);
		//加载表情图片资源
		FaceResHolder mFaceResHolder=ChatFaceHelper.getFaceResHolder(chatActivity);
		for(int i=0;i<mFaceResHolder.pageCount;i++)
		{
			GridView face=new GridView(chatActivity);
			face.setNumColumns(7);
			face.setLayoutParams(mLayoutParams);
			FacePageAdapter pageAdapter = new FacePageAdapter(chatActivity,mFaceResHolder.getPage(i),mFaceResHolder,selectFaceImg);
			face.setAdapter(pageAdapter);
			face.setOnItemClickListener(pageAdapter);
			face.setBackgroundColor(chatActivity.getResources().getColor(R.color.functionAndFaceBg));
			mPanelView.addView(face);		
		}
		return mFaceResHolder;
	}
	
	/**
	 * 根据用户滑动表情父板的手势，滑动到指定位置。注意不是自动滑。
	 * 功能号是：1=表示向右滑到前一个位置，2=表示向左滑到下一个位置，0=表示滑回原位。
	 * @param panelhorizontal
	 * @param functionFlag
	 */
	public static void scrollFacePanel(HorizontalScrollView panelhorizontal,int functionFlag)
	{
		// Flags 1 and 2 step the page; 0 or any other value keeps it, so the panel snaps back to
		// the current page.
		switch(functionFlag)
		{
		case 1:
			scrollPage--;
			break;
		case 2:
			scrollPage++;
			break;
		}
		// Clamps the page to 0..pageCount-1; before any holder exists only the lower bound
		// applies. Example: screen width 1080 and page 2 give a target x of 2160.
		if(scrollPage<0)
			scrollPage=0;
		else if(faceResHolder!=null&&scrollPage>=faceResHolder.pageCount)
			scrollPage=Math.max(faceResHolder.pageCount-1,0);
		panelhorizontal.smoothScrollTo(screenWidth*scrollPage, 0);
		panelhorizontal.computeScroll();		
	}	
	
	/**
	 * Shows one page of the holder's face table: slot i's image name is faceData[i][0] and its
	 * code is faceData[i][1], and slot 20 is the delete key added by loadFacePages.
	 */
	public static  class FacePageAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
	{
		Activity activity;
		LayoutInflater inflater;
		private String[][] faceData=new String[0][];
		FaceResHolder faceResHolder;
		Handler selectHandler;
		
		public FacePageAdapter(Activity mActivity,String[][] pageNowRes,FaceResHolder mFaceResHolder,Handler selectFaceImg)
		{
			activity=mActivity;
			inflater=LayoutInflater.from(mActivity);
			faceResHolder=mFaceResHolder;
			selectHandler=selectFaceImg;
			setFaceData(pageNowRes);
		}
		
	    public void setFaceData(String[][] pageNowRes)
	    {
	    	faceData=pageNowRes;
	    }
		
		@Override
		public int getCount() {
			// Matches the 21 slots every loaded page has: 20 faces and the delete key.
			return 21;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    // A fresh item view is inflated on each call, and the image comes through the holder's
		    // bitmap cache.
		    View view=inflater.inflate(R.layout.p2p_face_item, null);
		    ImageView faceImage=(ImageView)view.findViewById(R.id.chat_face);		   
	   	    faceImage.setImageBitmap(faceResHolder.loadFaceBitmap(faceData[position][0]));
			return view;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			System.out.println("face click:"+position);
			Message msg = Message.obtain();
			// Slot 20 holds the delete key, so what is 1 for delete and 0 for a face; obj carries
			// the slot's code.
			if(position == 20)
				msg.what = 1;
			else
				msg.what = 0;
			msg.obj = faceData[position][1];
			// Empty slots on the last page have a null code and send nothing. handleMessage runs
			// at once on the calling thread instead of being queued.
			if(msg.obj != null)
			 selectHandler.handleMessage(msg);			
		}	
	}	
	
    /**
     * Touch listener for the panel's HorizontalScrollView; any other view gets false.
     */
    public static class FaceSwipeListener implements View.OnTouchListener
    {
    	float moveStartX=0;//滑动开始处的坐标
    	float upX=0;
    	boolean moved=false;//开按下时被标记为false,根据在MOVE中是否被标记为true来确保滑动开始处的坐标铺获获的正确性。
    	@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(v  instanceof HorizontalScrollView)
			{
			HorizontalScrollView panelview=(HorizontalScrollView)v;
			switch(event.getAction())
			{
			case MotionEvent.ACTION_MOVE:
				// Records the x of the first move after each lift, so the start point is where the
				// drag began and not a later move.
				if(!moved)
				{
					moved=true;
					moveStartX=event.getRawX();
				}
				break;
			case MotionEvent.ACTION_UP:				
				upX=event.getRawX();
				moved=false;				
				// A finger that moved more than 10 pixels right goes to the previous page and more
				// than 10 left to the next; anything else snaps back. Example: start 300 and lift
				// at 250 give 250 < 290, so the next page.
				if(upX>moveStartX+10)
					scrollFacePanel(panelview,1);
				else if(upX<moveStartX-10)
					scrollFacePanel(panelview,2);
				else
				{
					scrollFacePanel(panelview,0);
				}
				// Consuming the lift keeps the scroll view from handling it itself; moves return
				// false so the view still follows the finger.
				return true;
			}}
			return false;
		}    	
    }	

	/**
	 * Loads the face table once and serves pages, bitmaps and text-to-image conversion. pages is
	 * null when reading failed, and pageCount is then 0.
	 */
	public static class FaceResHolder
	{
		int pageCount=0;
		Context context;
		private ArrayList<String[][]> pages;//face pages
		String[][] defaultPage;//备用空页		
		HashMap<String, Bitmap> bitmapCache=new HashMap<String, Bitmap>();
		
		FaceResHolder(Context mContext)
		{
			defaultPage=new String[0][];
			// Keeps the application context, so the cached holder does not hold on to the activity
			// that created it.
			context=mContext.getApplicationContext();
			pages=loadFacePages();
			if(pages==null)
				pageCount=0;
			else
				pageCount=pages.size();
			WalletLogger.logWarn("facepagenum:"+pageCount);			
		}		
		
		/**
		 * Reads one face per line as image name and code separated by a comma. Faces fill slots 0
		 * to 19 of a 21-slot page. When a 21st face arrives, the page is closed with the delete
		 * key in slot 20 and a new page starts with that face. Example: 45 lines give pages of 20,
		 * 20 and 5 faces, the last with slots 5 to 19 null. An empty file gives no pages; an
		 * IOException gives null.
		 */
		private ArrayList<String[][]> loadFacePages()
		{
			DisplayMetrics metric = context.getResources().getDisplayMetrics();
			float density  = metric.density;
			int densityDpi = metric.densityDpi;
			WalletLogger.logDebug("width="+metric.widthPixels+" height="+metric.heightPixels+" density="+density+" dpi="+densityDpi);
	
			String emoji_file = null;
			String delicon_file = null;
			// A density of 1 or above selects the high-resolution list and delete icon.
			if (density >= 1) {
				emoji_file = "faceImage/emoji_h.list";
				delicon_file = "face_del_h.png";
			}else{
				emoji_file = "faceImage/emoji.list";
				delicon_file = "face_del.png";
			}
			ArrayList<String[][]> PageArr = null;
			InputStream is = null;
			try {
				PageArr = new ArrayList<String[][]>();
				is = context.getResources().getAssets().open(emoji_file);
				BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"));  //创建BufferedReader对象
				String str = "";
				int page_size = 0;
				String[][] temp = null;
				while((str = br.readLine()) != null) {  //循环读取文件的每一行，对需要的行进行处理
					String[] faceStr = str.split(",");
					if(page_size == 0) {
						temp = new String[21][2];  //面板page1排得下表情数量
						temp[page_size][0] = faceStr[0];
						temp[page_size][1] = faceStr[1];
						page_size++;  
					}else if(page_size == 20){ //表情当前面板溢出
						temp[page_size][0] = delicon_file;
						temp[page_size][1] = "face_del";
						PageArr.add(temp);
						page_size = 0;  
						temp = new String[21][2]; 
						temp[page_size][0] = faceStr[0];
						temp[page_size][1] = faceStr[1];
						page_size++;  

					}else{
						temp[page_size][0] = faceStr[0];
						temp[page_size][1] = faceStr[1];
						page_size++;  
					}					
				}				
				// Puts the delete key into slot 20 of the last page and keeps that
				// page.
				if(temp != null) {
					temp[20][0] = delicon_file;
					temp[20][1] = "face_del";
					PageArr.add(temp);
				}

				
				WalletLogger.logDebug("PageArr size " + PageArr.size());
			} catch(IOException e) {
				WalletLogger.logWarning(e.getMessage());
				e.printStackTrace();
				PageArr =null;
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch(IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			return PageArr;
		}		
		/**
		 * Scans every page, slots from last to first, and loads the image of the first slot whose
		 * code equals faceStr exactly, skipping null or empty codes. Returns null when no slot
		 * matches.
		 */
		public Bitmap findFaceBitmap(String faceStr)
		{
			for(String[][] faceResPage:pages)
			{
				for(int pos=faceResPage.length-1;pos>=0;pos--)
				{
					if(faceResPage[pos][1]!=null&&!faceResPage[pos][1].equals(""))
						if(faceResPage[pos][1].equals(faceStr))
						{
							return loadFaceBitmap(faceResPage[pos][0]);
						}
				}				
			}
			return null;
		}
		
		public Bitmap loadFaceBitmap(String resUri)
		{			
			// Keyed by the full asset path. A failed decode stores null, which reads back as a
			// miss, so the next call tries to decode again.
			String faceResUri="faceImage/"+resUri;
			Bitmap mBitmap=bitmapCache.get(faceResUri);
			if(mBitmap==null)
			{
                mBitmap=decodeAssetBitmap(context,faceResUri);
				bitmapCache.put(faceResUri, mBitmap);
			}
			return mBitmap;		
		}
		
		
		/**
		 * 返回指定页的表情数据，下标从0数。该页不存在时返回空的备用页。
		 * @param page
		 * @return
		 */
		String[][] getPage(int page)
		{
			if (pages==null||pages.size()<=page)
				return defaultPage;
			else
				return pages.get(page);
		}
		
		/**
		 * Returns null when the asset cannot be opened; BitmapFactory also returns null for data
		 * it cannot decode.
		 */
		private Bitmap decodeAssetBitmap(Context mContext,String fileName ){   
	        Bitmap image = null;   
	        AssetManager am = mContext.getResources().getAssets();   
	        try {   
	            InputStream is = am.open(fileName);   
	            image = BitmapFactory.decodeStream(is);   
	            is.close();   
	        } catch (IOException e) {   
	            e.printStackTrace();   
	        }   
	        return image;   
	    }   
		
		/**
		 * Wraps chatStr and puts an image span over each bracketed token that names a known face.
		 * Any exception is logged, and the string comes back with whatever spans were set before
		 * it.
		 */
		public SpannableString toSpannable(Context mContext,String chatStr) {
			SpannableString spannableString = new SpannableString(chatStr);
			// Matches '[' then one or more characters other than ']' then ']', for example both
			// tokens in "a[x]b[yz]".
			Pattern facePattern = Pattern.compile("\\[[^\\]]+\\]",
					Pattern.CASE_INSENSITIVE);

			try {
				replaceFaces( mContext, spannableString, facePattern);			
			} catch (Exception e) {
				WalletLogger.logWarning("change face error");
			}
			return spannableString;
		}	
		
		
		private void replaceFaces(Context context, SpannableString spannableString,
				Pattern patten) throws Exception {
			Matcher matcher = patten.matcher(spannableString);
			int indexNow=0,indexSearch=0;
			// 28 dp in pixels, for example 56 at density 2; every inserted face is this size on
			// both sides.
			int newSize = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 28, MyApp.getInstance().getResources()
							.getDisplayMetrics());
			Bitmap bitmap = null;
			while (matcher.find()) {
				String key = matcher.group();
				indexSearch=matcher.start();
				if(indexSearch<indexNow)//跳过与已替换部分重叠的匹配。
					continue;
				indexNow=indexSearch+key.length();
				bitmap=findFaceBitmap(key);
				// A token with no matching face stays as plain text and the loop moves on to the
				// next token.
				if(bitmap==null)
					continue;
				// Each token gets its own scaled copy, so the cached bitmap keeps its original
				// size.
				bitmap = Bitmap.createScaledBitmap(bitmap, newSize, newSize, true);
				ImageSpan imageSpan = new ImageSpan(context, bitmap); 
				spannableString.setSpan(imageSpan, matcher.start(), matcher.start()
						+ key.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		
		/**
		 * Works like toSpannable, but it starts from an HTML-derived Spanned, whose spans the
		 * SpannableString copies, and makes the image spans with the holder's own context.
		 */
		public SpannableString toSpannableFromHtml(PublicAccountActivity mActivity,Spanned fromHtml) {
			SpannableString spannableString = new SpannableString(fromHtml);
			Pattern facePattern = Pattern.compile("\\[[^\\]]+\\]",
					Pattern.CASE_INSENSITIVE);

			try {
				replaceFaces( context, spannableString, facePattern);			
			} catch (Exception e) {
				WalletLogger.logWarning("change face error");
			}
			return spannableString;
		}
	}
	
	/**
	 * 清除表情所用的输入监听类
	 *
	 */
	public static class DeleteFaceWatcher implements TextWatcher
	{
		int position=0;
		boolean hasFaceTag=false;//判断是否改变的是表情符
		int tagStart=0;//表情符的开始位置
		int tagEnd=0;//表情符的结束位置
		boolean skipNext=false;//跳过一次由自身删除引起的事件处理
		/**
		 * Runs the removal planned in beforeTextChanged. The deleted character is already gone, so
		 * tagStart..tagEnd now covers the rest of the token, including its ']' when the '[' was
		 * the character deleted.
		 */
		@Override
		public void afterTextChanged(Editable s) {
			if(skipNext){
				skipNext=false;
				return ;
			}
			System.out.println("DeleteFaceTextWatcher afterTextChanged"+ s.toString());
            if(hasFaceTag)
            {
			   hasFaceTag=false;//开关回位;
			   // replace below fires this watcher again; with skipNext set, that nested pass
			   // detects nothing and returns at once.
			   skipNext=true;//再过一次后，跳过。			   
			   // The bounds check keeps a range that does not fit the current text away from
			   // replace, for example when the '[' found lies after the deleted ']'.
			   if(tagEnd>tagStart&&tagStart>=0&&tagEnd<=s.length())
			      s.replace(tagStart, tagEnd,"");
            }			
		}
		/**
		 * Only single-character deletions are examined. It finds the face token the deleted
		 * character belongs to and records that token's range as it will be after the deletion.
		 * Example: deleting ']' at index 5 of "ab[xy]" finds '[' at 2 and gives 2..5, and
		 * afterTextChanged then turns "ab[xy" into "ab".
		 */
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			tagStart=0; tagEnd=0;
			if(after<count&&count==1&&!skipNext)//删除一个字符时的处理
			{
				if(s.charAt(start)=='[')
				{
					int end=s.toString().indexOf("]", start);
					if(end!=-1)
					{
						tagStart=start;
						tagEnd=end;
						hasFaceTag=true;
					}
				}
				else if(s.charAt(start)==']')
				{
					// Searches forward from three characters before the ']'; String.indexOf treats
					// a negative start as 0.
					int tagOpen=s.toString().indexOf("[", start-3);
					if(tagOpen!=-1)
					{
						tagStart=tagOpen;
						System.out.println("start");
						tagEnd=start;
						hasFaceTag=true;
					}
				}
				else
				{
					// For any other character, only the two characters before it are checked for
					// '['. The loop stops at the first '[' it finds, even when no ']' follows.
					for(int i=start-2;i<start;i++)
					{
						if(i<0)
							continue;
						if(s.charAt(i)=='[')
						{
							int end=s.toString().indexOf("]", i);
							if(end!=-1)
							{
								tagStart=i;
								tagEnd=end;
								hasFaceTag=true;
							}
							break;
						}
					}
				}
			}	
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {		
		}
		
		
	}
}
