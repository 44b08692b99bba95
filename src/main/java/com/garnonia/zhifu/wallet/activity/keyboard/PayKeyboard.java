/*
 * Implements an on-screen payment keyboard as a PopupWindow that turns key presses into KeyEvents
 * and passes them to a registered OnKeyDownListener, without editing any text itself. The
 * constructor always wires the digit, point and delete keys. It wires the letter keys, symbol
 * keys, shift, the keyboard-switch buttons and the confirm buttons only when it is built with a
 * type other than -1. Letter keys are driven by a touch listener on the whole content view, which
 * finds the key under the finger, shows an enlarged preview popup and commits the letter on
 * release using the shift state held in shiftState and shiftClickCount. Holding a delete key
 * starts a background thread that posts repeated delete messages to a Handler until the finger
 * lifts or leaves the key.
 */
package com.garnonia.zhifu.wallet.activity.keyboard;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garnonia.zhifu.wallet.activity.db.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付模式的键盘
 */
public class PayKeyboard extends PopupWindow implements OnClickListener,OnTouchListener{
    private LinearLayout linearDeleteLayout;
    private Button pointButton;
    private ImageView shiftImage;
    private ImageView dotImage;
    private EditText editText;
    private View parentView;
    private LinearLayout deleteLayout;
    private LinearLayout charDeleteLayout;
    /**
     * -1 means the letter and symbol section is never wired. A value of 2 turns on finger-sliding
     * across the letter keys in letterTouchListener.
     */
    private int keyBoardType=-1;
    /**
     * 0 means letters are sent plain and labelled in lower case; 1 means each letter is wrapped in
     * shift-down and shift-up events and labelled in upper case.
     */
    private int shiftState=0;
    /**
     * Counts shift taps in a cycle of 1, 2 and 3, then goes back to 0. A count of 1 is a one-shot
     * shift; a count of 2 keeps shift on until the third tap.
     */
    private int shiftClickCount;
    /**
     * Shared between the touch thread and the repeat thread. Any delete key's up, cancel or
     * move-outside event clears it, which makes the running KeyRepeatTask loop exit.
     */
    private boolean pressing=false;
    private KeyRepeatTask repeatTask;
    /**
     * Size of the delete key at press time. The move check uses it to detect the finger leaving
     * the key.
     */
    private int pressWidth;
    private int pressHeight;
    private Context context;
    private OnSwitchKeyBoardListener switchListener;
    /**
     * Enlarged key-cap popup, 66 dp square, placed above the letter key under the finger.
     */
    private KeyPreviewPopup previewPopup;
    /**
     * The 26 letter keys that letterTouchListener hit-tests. Symbol keys are not in this list and
     * react only to clicks.
     */
    private List<View> letterButtons;
    private Button keyQ,keyW,keyE,keyR,keyT,keyY
    ,keyU,keyI,keyO,keyP,keyA,keyS
    ,keyD,keyF,keyG,keyH,keyJ,keyK,keyL,keyZ,keyX,keyC,keyV,keyB,keyN,keyM;
    
   

    /**
     * @see   数字键盘和字母编辑键盘
     * @param contentView
     * @param width
     * @param height
     * @param keyBoardType
     */
    public PayKeyboard(View contentView, int width, int height,int keyBoardType,Context context) {
        // The content view must already hold every key id, because initViews looks them all up
        // from getContentView straight after this call.
        super(contentView, width, height);
        // Assigned before initViews because the type decides whether the letter section gets wired
        // at all.
        this.keyBoardType = keyBoardType;
        this.context = context;
        initViews();
    }


    /**
     * dp转px处理
     * @param context
     * @param orgSize
     * @return
     */
    public static int dpToPx(Context context,int orgSize) {
        // Multiplies by the display density and truncates toward zero. For example, 66 dp at
        // density 3.0 gives 198 px, and 17 dp at density 2.75 gives 46.75, which becomes 46.
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        return (int) (orgSize * density);
    }

    /**
     * 初始化view和监听
     */
    private void initViews() 
    {
        // Every lookup below searches this view. An id it lacks makes findViewById return null,
        // and the setOnClickListener call on that null then throws.
        ViewGroup contentView=(ViewGroup)this.getContentView();
        
        //要显示的文字键帽弹窗
        View popLayout=LayoutInflater.from(context).inflate(R.layout.pop_key, null);
        // Both preview sides come from the same 66 dp value, so the popup is square at any
        // density.
        int width=dpToPx(context,66);
        int height=dpToPx(context,66);
        previewPopup=new KeyPreviewPopup(popLayout, width, height);
        letterButtons=new ArrayList<View>();
        
        //给键盘增加滑动触摸监听
        contentView.setOnTouchListener(letterTouchListener);
        
        /************************CharacterKeyBoard***********************************/
        ((Button)contentView.findViewById(R.id.btn1)).setOnClickListener(this);
        ((Button)contentView.findViewById(R.id.btn2)).setOnClickListener(this);
        ((Button)contentView.findViewById(R.id.btn3)).setOnClickListener(this);
        ((Button)contentView.findViewById(R.id.btn4)).setOnClickListener(this);
        ((Button)contentView.findViewById(R.id.btn5)).setOnClickListener(this);
        ((Button)contentView.findViewById(R.id.btn6)).setOnClickListener(this);
        ((Button)contentView.findViewById(R.id.btn7)).setOnClickListener(this);
        ((Button)contentView.findViewById(R.id.btn8)).setOnClickListener(this);
        ((Button)contentView.findViewById(R.id.btn9)).setOnClickListener(this);
        ((Button)contentView.findViewById(R.id.btn0)).setOnClickListener(this);
        pointButton=((Button)contentView.findViewById(R.id.btnpoint));
        pointButton.setOnClickListener(this);
        // onClick has no branch for this id. Deletion from this key comes only from the touch
        // handler below, through KeyRepeatTask.
        deleteLayout=(LinearLayout)contentView.findViewById(R.id.lineardel);
        deleteLayout.setOnClickListener(this);
        
        //删除key
        deleteLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the event unconsumed, so the layout's own touch and click
                // handling still runs after the repeat logic.
                handleDeleteTouch(v,event);
                return false;
            }
        });
        
        /************************LetterKeyBoard***********************************/
        /* 字母输入键盘的处理 */
        if (keyBoardType!=-1) {
            //界面元素的处理
            LetterKeyBoardFirstLineContainer line1Container=(LetterKeyBoardFirstLineContainer)contentView.findViewById(R.id.ll_line0);
            LetterKeyBoardNormalLineContainer line2Container=(LetterKeyBoardNormalLineContainer)contentView.findViewById(R.id.ll_line1);
            LetterKeyBoardNormalLineContainer line3Container=(LetterKeyBoardNormalLineContainer)contentView.findViewById(R.id.ll_line2);
            // Links the second and third letter rows to the first-row container, once, during
            // setup.
            line1Container.addLinkedLine(line2Container);
            line1Container.addLinkedLine(line3Container);
            
            //监听的处理
            ((Button)contentView.findViewById(R.id.linear_btn0)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.linear_btnpoint)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.btnABC)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.btnsignABC)).setOnClickListener(this);
            // Second delete key, for the digit row of the letter layout. It shares the same repeat
            // state as the main delete key.
            linearDeleteLayout=(LinearLayout)contentView.findViewById(R.id.linear_lineardel);
            linearDeleteLayout.setOnClickListener(this);
            linearDeleteLayout.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    handleDeleteTouch(v,event);
                    return false;
                }
            });
            
            
            //获取字母键帽
            keyQ=(Button)contentView.findViewById(R.id.btnq);
            keyW=(Button)contentView.findViewById(R.id.btnw);
            keyE=(Button)contentView.findViewById(R.id.btne);
            keyR=(Button)contentView.findViewById(R.id.btnr);
            keyT=(Button)contentView.findViewById(R.id.btnt);
            keyY=(Button)contentView.findViewById(R.id.btny);
            keyU=(Button)contentView.findViewById(R.id.btnu);
            keyI=(Button)contentView.findViewById(R.id.btni);
            keyO=(Button)contentView.findViewById(R.id.btno);
            keyP=(Button)contentView.findViewById(R.id.btnp);
            keyA=(Button)contentView.findViewById(R.id.btna);
            keyS=(Button)contentView.findViewById(R.id.btns);
            keyD=(Button)contentView.findViewById(R.id.btnd);
            keyF=(Button)contentView.findViewById(R.id.btnf);
            keyG=(Button)contentView.findViewById(R.id.btng);
            keyH=(Button)contentView.findViewById(R.id.btnh);
            keyJ=(Button)contentView.findViewById(R.id.btnj);
            keyK=(Button)contentView.findViewById(R.id.btnk);
            keyL=(Button)contentView.findViewById(R.id.btnl);
            keyZ=(Button)contentView.findViewById(R.id.btnz);
            keyX=(Button)contentView.findViewById(R.id.btnx);
            keyC=(Button)contentView.findViewById(R.id.btnc);
            keyV=(Button)contentView.findViewById(R.id.btnv);
            keyB=(Button)contentView.findViewById(R.id.btnb);
            keyN=(Button)contentView.findViewById(R.id.btnn);
            keyM=(Button)contentView.findViewById(R.id.btnm);
            ((RelativeLayout)contentView.findViewById(R.id.linearshift)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.btn123)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.btnSign123)).setOnClickListener(this);
            ((LinearLayout)contentView.findViewById(R.id.linearSwiChar)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.btnSignSwiChar)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.btnsure)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.digitbtnsure)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.btsignnsure)).setOnClickListener(this);
            ((LinearLayout)contentView.findViewById(R.id.linearspace)).setOnClickListener(this);

            // Only these 26 keys take part in sliding. The first key whose rectangle contains the
            // touch wins.
            letterButtons.add(keyQ);
            letterButtons.add(keyW);
            letterButtons.add(keyE);
            letterButtons.add(keyR);
            letterButtons.add(keyT);
            letterButtons.add(keyY);
            letterButtons.add(keyU);
            letterButtons.add(keyI);
            letterButtons.add(keyO);
            letterButtons.add(keyP);
            letterButtons.add(keyA);
            letterButtons.add(keyS);
            letterButtons.add(keyD);
            letterButtons.add(keyF);
            letterButtons.add(keyG);
            letterButtons.add(keyH);
            letterButtons.add(keyJ);
            letterButtons.add(keyK);
            letterButtons.add(keyL);
            letterButtons.add(keyZ);
            letterButtons.add(keyX);
            letterButtons.add(keyC);
            letterButtons.add(keyV);
            letterButtons.add(keyB);
            letterButtons.add(keyN);
            letterButtons.add(keyM);
            
            // Third delete key sharing handleDeleteTouch. Because all three share pressing and
            // repeatTask, a press on one replaces any repeat still running from another.
            charDeleteLayout = (LinearLayout) contentView.findViewById(R.id.linearchardel);	
            charDeleteLayout.setOnClickListener(this);
            charDeleteLayout.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    handleDeleteTouch(v,event);
                    return false;
                }
            });
            ((Button)contentView.findViewById(R.id.lt)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.gt)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.leftbracket)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.rightbracket)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.leftbracketshift)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.rightbracketshift)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.backslash)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.backslashshift)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.comma)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.period)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.slashshift)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.exclamationmark)).setOnClickListener(this); 
            ((Button)contentView.findViewById(R.id.semicolonshift)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.semicolon)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.at)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.signat)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.graveshift)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.bottomline)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.middleline)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.quot)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.apos)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.slash)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.pound)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.star)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.plus)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.sleftbracket)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.srightbracket)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.dol)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.equals)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.with)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.remainder)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.topsharp)).setOnClickListener(this);
            ((Button)contentView.findViewById(R.id.grave)).setOnClickListener(this);
            
            
            
            // These two images exist only when the letter section is wired. The shift code that
            // uses them can only be reached after the shift key here has been tapped.
            dotImage=(ImageView)contentView.findViewById(R.id.keyboard_dot);
            shiftImage=(ImageView)contentView.findViewById(R.id.keyboard_shift);
        }
    }
    
    /**
     * Changes only the value that letterTouchListener compares with 2. It does not run initViews
     * again, so a keyboard built with -1 still has no letter keys wired.
     */
    public void setKeyBoardType(int keyBoradType) {
        this.keyBoardType=keyBoradType;
    }
    
    /**
     * Exposes the digit keyboard's point key, for example so a caller can change its text or
     * visibility.
     */
    public Button getPointButton() {
        return pointButton;
    }
    
    /**
     * Starts key repeat on down and stops it on up, on cancel, or when the finger moves off the
     * key. Only a new down can restart it.
     */
    private void handleDeleteTouch(View v,MotionEvent event)
    {
        switch (event.getAction()) 
        {
            case MotionEvent.ACTION_DOWN:
                // Set before the thread starts so that the thread's first loop check already sees
                // true.
                pressing=true;
                // Each down starts its own worker thread, which ends once pressing goes false or a
                // later down replaces it.
                repeatTask=new KeyRepeatTask();
                new Thread(repeatTask).start();
                // Recorded on down because the move events below compare against this view's own
                // size.
                pressWidth=v.getWidth();
                pressHeight=v.getHeight();
                break;
            case MotionEvent.ACTION_MOVE:
                // Event coordinates are relative to the pressed view. For a 120 by 80 px key, x =
                // -3 or y = 85 stops the repeat, while x = 119, y = 79 keeps it running.
                if ((event.getX()<0||event.getY()<0)||(event.getX()>pressWidth||event.getY()>pressHeight))
                    pressing=false;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            	pressing=false;
            	break;
            default:
                break;
        }
    }
    
    /**
     * Worker loop that emits delete messages while the key is held. For example, holding for about
     * 1.7 s sends them at 0, 1500 and 1650 ms, which is three deletes.
     */
    class KeyRepeatTask implements Runnable
    {
        /**
         * Makes the first wait long, so that a normal tap produces one delete instead of a burst.
         */
        private boolean isFirstRepeat=true;
        @Override
        public void run() {
            while (pressing && repeatTask==this) 
            {
                // Sent before the first sleep, so even the shortest tap deletes one character
                // right away.
                handler.sendEmptyMessage(300);
                try {
                    if (isFirstRepeat) 
                    {
                        // The first gap is 1500 ms and every later gap is 150 ms, which is about
                        // 6.7 deletes per second once repeating.
                        Thread.sleep(1500);
                        isFirstRepeat=false;
                    }
                    else Thread.sleep(150);
                } catch (InterruptedException e) {}
            }
        }
    }
    
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs PayKeyboard. The
     * worker thread's messages therefore reach keyDownListener on that thread, not on the worker.
     */
    private Handler handler=new Handler()
    {
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
				// Message 300 is the only one handled. Each one becomes a single DEL key-down for
				// the listener.
				case 300:
					if (keyDownListener!=null) keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
					break;
				default:
					break;
				}
    	}
    };

    /**
     * Maps each clicked id to events for one of the three listeners. When the matching listener is
     * null, a branch does nothing, except that the shift branch still counts taps. Letter keys are
     * not handled here; they go through onTouch.
     */
    @SuppressWarnings("deprecation")
	@Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn1) {
        		if (keyDownListener!=null) keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
        } else if (id == R.id.btn2) {
        		if (keyDownListener!=null) keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        } else if (id == R.id.btn3) {
        		if (keyDownListener!=null) keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_3));
        } else if (id == R.id.btn4) {
        		if (keyDownListener!=null) keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_4));
        } else if (id == R.id.btn5) {
        		if (keyDownListener!=null) keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        } else if (id == R.id.btn6) {
        		if (keyDownListener!=null) keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6));
        } else if (id == R.id.btn7) {
        		if (keyDownListener!=null) keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        } else if (id == R.id.btn8) {
        		if (keyDownListener!=null) keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8));
        } else if (id == R.id.btn9) {
        		if (keyDownListener!=null) keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
        } else if (id == R.id.btn0) {
        		if (keyDownListener!=null) keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
        } else if (id == R.id.btnpoint) {
        		// Digit point and letter-layout point both send KEYCODE_PERIOD.
        		if (keyDownListener!=null) keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PERIOD));
        } else if (id == R.id.btn123 || id == R.id.btnSign123) {
				// Type 1 is sent from both 123 buttons. Any active shift is cleared so the letters
				// show lower case when the letter layout is next shown.
				if (switchListener != null)
					switchListener
							.onSwitchKeyBoard(1);

				if (shiftState == 1) {
					shiftImage.setBackgroundResource(R.drawable.keyboard_shift_no);
					dotImage.setBackgroundResource(R.drawable.keyboard_white_dot);

					// Passing 1 selects the lower-case labels before shiftState drops back to 0.
					setLetterCase(shiftState);
					shiftState = 0;
					shiftClickCount = 0;
				}
        } else if (id == R.id.linearSwiChar || id == R.id.btnSignSwiChar) {
				if (switchListener != null)
					switchListener.onSwitchKeyBoard(3);
				if (shiftState == 1) {
					shiftImage.setBackgroundResource(R.drawable.keyboard_shift_no);
					dotImage.setBackgroundResource(R.drawable.keyboard_white_dot);

					setLetterCase(shiftState);
					shiftState = 0;
					shiftClickCount = 0;
				}
        } else if (id == R.id.btnABC || id == R.id.btnsignABC) {
				// Type 2 is sent from both ABC buttons. This branch resets only the letter case
				// and shiftState; it leaves shiftClickCount and the shift and dot images as they
				// are.
				if (switchListener != null)
					switchListener.onSwitchKeyBoard(2);
				
				if (shiftState == 1) {
					setLetterCase(shiftState);
					shiftState = 0;
				}
        } else if (id == R.id.linear_btn0) {
        		if (keyDownListener!=null) keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_0));
        } else if (id == R.id.linear_btnpoint) {
        		if (keyDownListener!=null) keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PERIOD));
        } else if (id == R.id.btnsure || id == R.id.digitbtnsure || id == R.id.btsignnsure) {
				if (sureListener != null)
					sureListener.onKeySure();
        } else if (id == R.id.linearspace) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SPACE));
        } else if (id == R.id.linearshift) {
				// For example, tap 1 turns on a one-shot upper case, tap 2 changes the dot image
				// so upper case stays on, and tap 3 restores the images and lower case and resets
				// the count to 0. Without a keyDownListener the count still rises, but none of the
				// cases below run.
				shiftClickCount++;
				if (keyDownListener != null) {
					if (shiftClickCount==1) {
						// Turns shift on only from the off state, so tap 1 never flips an
						// already-active shift.
						if (shiftState == 0) {
							//是大写
							shiftImage.setBackgroundResource(R.drawable.keyboard_shift);

							// Passing 0 selects the upper-case labels just before shiftState
							// becomes 1.
							setLetterCase(shiftState);
							shiftState = 1;
						}
					}else if (shiftClickCount==2) {
						// Only the dot image changes. Because shiftClickCount is now 2,
						// handleLetterTouch keeps shift on after each letter.
						dotImage.setBackgroundResource(R.drawable.keyboard_yellow_dot);
					}else if (shiftClickCount==3) {
						shiftImage.setBackgroundResource(R.drawable.keyboard_shift_no);
						dotImage.setBackgroundResource(R.drawable.keyboard_white_dot);
						
						shiftClickCount=0;
						
						// Passing 1 restores the lower-case labels, then the state returns to 0.
						setLetterCase(shiftState);
						shiftState = 0;
					}
				}
        } else if (id == R.id.lt) {
				// This KeyEvent constructor builds an ACTION_MULTIPLE event that carries the text
				// itself, here for characters sent without a key code.
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(SystemClock.uptimeMillis(),
							"<", 0, 0));
        } else if (id == R.id.gt) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(SystemClock.uptimeMillis(),
							">", 0, 0));
        } else if (id == R.id.leftbracket) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_LEFT_BRACKET));
        } else if (id == R.id.rightbracket) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_RIGHT_BRACKET));
        } else if (id == R.id.leftbracketshift) {
				// A shifted symbol is sent as three events: shift down, the base key, shift up.
				// The middle event has no meta state, so the listener must track the shift itself.
				if (keyDownListener != null) {
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_LEFT_BRACKET));
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
				}
        } else if (id == R.id.rightbracketshift) {
				if (keyDownListener != null) {
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_RIGHT_BRACKET));
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
				}
        } else if (id == R.id.backslash) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_BACKSLASH));
        } else if (id == R.id.backslashshift) {
				if (keyDownListener != null) {
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACKSLASH));
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
				}
        } else if (id == R.id.sleftbracket) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(SystemClock.uptimeMillis(),
							"(", 0, 0));
        } else if (id == R.id.srightbracket) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(SystemClock.uptimeMillis(),
							")", 0, 0));
        } else if (id == R.id.dol) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(SystemClock.uptimeMillis(),
							"$", 0, 0));
        } else if (id == R.id.equals) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_EQUALS));
        } else if (id == R.id.with) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(SystemClock.uptimeMillis(),
							"&", 0, 0));
        } else if (id == R.id.remainder) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(SystemClock.uptimeMillis(),
							"%", 0, 0));
        } else if (id == R.id.topsharp) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(SystemClock.uptimeMillis(),
							"^", 0, 0));
        } else if (id == R.id.grave) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_GRAVE));
        } else if (id == R.id.comma) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_COMMA));
        } else if (id == R.id.period) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_PERIOD));
        } else if (id == R.id.slashshift) {
				if (keyDownListener != null) {
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SLASH));
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
				}
        } else if (id == R.id.exclamationmark) {//感叹号
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(SystemClock.uptimeMillis(),
							"!", 0, 0));
        } else if (id == R.id.semicolonshift) {
				if (keyDownListener != null) {
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEMICOLON));
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
				}
        } else if (id == R.id.semicolon) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SEMICOLON));
        } else if (id == R.id.at || id == R.id.signat) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_AT));
        } else if (id == R.id.graveshift) {
				if (keyDownListener != null) {
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_GRAVE));
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
				}
        } else if (id == R.id.bottomline) {
				if (keyDownListener != null) {
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MINUS));
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
				}
        } else if (id == R.id.middleline) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_MINUS));
        } else if (id == R.id.quot) {
				if (keyDownListener != null) {
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APOSTROPHE));
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
				}
        } else if (id == R.id.apos) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_APOSTROPHE));
        } else if (id == R.id.slash) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_SLASH));
        } else if (id == R.id.pound) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_POUND));
        } else if (id == R.id.star) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_STAR));
        } else if (id == R.id.plus) {
				if (keyDownListener != null)
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_PLUS));
        }
    }

	/**
     * 重写键盘的显示方法，记录父视图并忽略显示异常
     */
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
            // parentView is recorded only after a successful show. If every show fails, it stays
            // null, and handleLetterTouch later uses it as the anchor for the preview popup.
            try {
                    super.showAtLocation(parent, gravity, x, y);
                    parentView=parent;
            } catch (Exception e) {}
    }

	//字母键盘上滑动时，把触摸事件分发给手指下的字母键
	private View.OnTouchListener letterTouchListener = new View.OnTouchListener() {
		// The letter key the finger is currently over. It keeps the last key passed even after the
		// finger slides off all keys.
		private View currentKey;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
					// Sliding works only for type 2; for any other type this listener ignores
					// every event.
					if (keyBoardType == 2) {
						// On release the event goes to the last key passed, not to the point under
						// the finger. Lifting off empty space therefore still commits that key.
						if (currentKey != null && event.getAction() == MotionEvent.ACTION_UP) {
							currentKey.setBackgroundResource(R.drawable.keyboard_btn);
							PayKeyboard.this.onTouch(currentKey, event);
							currentKey=null;
						}else {
							// Hit-tests each key by comparing the event x/y with the key's window
							// rectangle, using strict inequalities, so a touch exactly on an edge
							// matches no key.
							int[] location = new int[2];
							int gx = (int) event.getX();
							int gy = (int) event.getY();
							for (View view : letterButtons) {
								view.getLocationInWindow(location);
								int top = location[1];
								int buttom = top + view.getHeight();
								int left = location[0];
								int right = left + view.getWidth();
								if (gx>left&&gy>top&&gx<right&&gy<buttom) {
									// Only one key is highlighted at a time: moving onto a new key
									// restores the previous one's background first.
									if (currentKey==null) {
										currentKey=view;
										currentKey.setBackgroundResource(R.drawable.keyboard_btn_c);
									}else if (currentKey!=view) {
										currentKey.setBackgroundResource(R.drawable.keyboard_btn);
										currentKey=view;
										currentKey.setBackgroundResource(R.drawable.keyboard_btn_c);
									}
									PayKeyboard.this.onTouch(view, event);
									// Stops at the first matching key. A touch that hits no key
									// falls through and returns false.
									return false;
								}
							}
						}
					}
			return false;
		}
	};

    
    /**
     * Key点击
     * @param keyCode
     * @param view
     * @param event
     */
    private void handleLetterTouch(int keyCode,View view,MotionEvent event) {
    	// On down or move it shows or moves the preview above the key; on up it sends the key
    	// code, wrapped in shift events while shiftState is 1, and then hides the preview.
    	Button btn=(Button)view;
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
			int [] location=new int[2];
			view.getLocationOnScreen(location);
			//偏移量由dp转成px
			TextView keyTextView=previewPopup.getKeyText();
			// For example, at density 2.0 a key at screen (300, 1500) puts the preview at (300 -
			// 34, 1500 - 130) = (266, 1370).
			int offsetX=dpToPx(context,17);
			int offsetY=dpToPx(context, 65);
			if (previewPopup.isShowing()) {
				// When the preview already shows this key's label, the finger is still on the same
				// key, so neither the position nor the text needs to change.
				if (keyTextView.getText().equals(btn.getText())) {
					return;
				}
				// Passing -1 for width and height keeps the popup's current size.
				previewPopup.update(location[0]-offsetX,location[1]-offsetY,-1,-1);
			}else {
				previewPopup.showAtLocation(parentView, Gravity.LEFT|Gravity.TOP, location[0]-offsetX,location[1]-offsetY);
			}
			// The preview copies the key's current label, so it shows upper or lower case to match
			// setLetterCase.
			keyTextView.setText(btn.getText());
		}else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (keyDownListener != null) {
				if (shiftState == 1) {
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT));
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT));
					// A count of 1 is a one-shot shift, so it is cleared after this single letter.
					// A count of 2 keeps shift on for later letters.
					if (shiftClickCount == 1) {
						shiftImage.setBackgroundResource(R.drawable.keyboard_shift_no);
						setLetterCase(shiftState);
						shiftState = 0;
						shiftClickCount = 0;
					}
				} else if (shiftState == 0) {
					keyDownListener.onKeyDown(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
				}
			}
			// Dismissed even when no listener is set, so the preview never stays on screen after
			// release.
			if (previewPopup.isShowing()) {
				previewPopup.dismiss();
			}
		}
    }
    
    /*
     * 根据当前 shift 状态切换字母键帽的大小写
     */
    private void setLetterCase(int shiftState) {
        // Callers pass the state as it was before they toggle it, so 0 leads to upper case and 1
        // leads to lower case. Any other value leaves the labels unchanged.
        if (shiftState == 0) {
                // 切换到大写
                keyQ.setText("Q");
                keyW.setText("W");
                keyE.setText("E");
                keyR.setText("R");
                keyT.setText("T");
                keyY.setText("Y");
                keyU.setText("U");
                keyI.setText("I");
                keyO.setText("O");
                keyP.setText("P");
                keyA.setText("A");
                keyS.setText("S");
                keyD.setText("D");
                keyF.setText("F");
                keyG.setText("G");
                keyH.setText("H");
                keyJ.setText("J");

                keyK.setText("K");
                keyL.setText("L");
                keyZ.setText("Z");
                keyX.setText("X");
                keyC.setText("C");
                keyV.setText("V");
                keyB.setText("B");
                keyN.setText("N");
                keyM.setText("M");
        } else if (shiftState == 1) {
                // 切换到小写
                keyQ.setText("q");
                keyW.setText("w");
                keyE.setText("e");
                keyR.setText("r");
                keyT.setText("t");
                keyY.setText("y");
                keyU.setText("u");
                keyI.setText("i");
                keyO.setText("o");
                keyP.setText("p");
                keyA.setText("a");
                keyS.setText("s");
                keyD.setText("d");
                keyF.setText("f");
                keyG.setText("g");
                keyH.setText("h");
                keyJ.setText("j");

                keyK.setText("k");
                keyL.setText("l");
                keyZ.setText("z");
                keyX.setText("x");
                keyC.setText("c");
                keyV.setText("v");
                keyB.setText("b");
                keyN.setText("n");
                keyM.setText("m");
        }
    }

    /**
     * Receives every key this keyboard produces. These include ACTION_UP shift events and
     * ACTION_MULTIPLE text events, not only key-downs.
     */
    public interface OnKeyDownListener {
        public void onKeyDown(KeyEvent event);
    }
    public interface OnKeySureListener
    {
    	/**
    	 * 确定按钮点击回调
    	 */
    	void onKeySure();
    }
    
    /**
     * @see    切换键盘接口
     */
    public interface OnSwitchKeyBoardListener
    {
    	/**
    	 * 切换键盘通知函数
    	 * @param type
    	 */
    	void onSwitchKeyBoard(int type);
    }
    
    /**
     * May stay null. Every send site checks it, so keys then have no effect apart from the shift
     * and preview state.
     */
    private OnKeyDownListener keyDownListener;

    private OnKeySureListener sureListener;
    
    public void setOnKeyDownListener(OnKeyDownListener onKeyDownBtnListener) 
    {
        keyDownListener=onKeyDownBtnListener;
    }
    
    public void setOnSwitchKeyBoardListener(OnSwitchKeyBoardListener onSwitchKeyBoardListenter)
    {
    	switchListener=onSwitchKeyBoardListenter;
    }
    
    public void setOnKeySureListener(OnKeySureListener onKeySureBtnListener)
    {
    	sureListener=onKeySureBtnListener;
    }

	/**
	 * Maps the 26 letter ids to their key codes and ignores any other id. It always returns false.
	 * letterTouchListener calls it with the key found under the finger.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int id = v.getId();
		if (id == R.id.btnq) {
			handleLetterTouch(KeyEvent.KEYCODE_Q,v,event);
		} else if (id == R.id.btnw) {
			handleLetterTouch(KeyEvent.KEYCODE_W,v,event);
		} else if (id == R.id.btne) {
			handleLetterTouch(KeyEvent.KEYCODE_E,v,event);
		} else if (id == R.id.btnr) {
			handleLetterTouch(KeyEvent.KEYCODE_R,v,event);
		} else if (id == R.id.btnt) {
			handleLetterTouch(KeyEvent.KEYCODE_T,v,event);
		} else if (id == R.id.btny) {
			handleLetterTouch(KeyEvent.KEYCODE_Y,v,event);
		} else if (id == R.id.btnu) {
			handleLetterTouch(KeyEvent.KEYCODE_U,v,event);
		} else if (id == R.id.btni) {
			handleLetterTouch(KeyEvent.KEYCODE_I,v,event);
		} else if (id == R.id.btno) {
			handleLetterTouch(KeyEvent.KEYCODE_O,v,event);
		} else if (id == R.id.btnp) {
			handleLetterTouch(KeyEvent.KEYCODE_P,v,event);
		} else if (id == R.id.btna) {
			handleLetterTouch(KeyEvent.KEYCODE_A,v,event);
		} else if (id == R.id.btns) {
			handleLetterTouch(KeyEvent.KEYCODE_S,v,event);
		} else if (id == R.id.btnd) {
			handleLetterTouch(KeyEvent.KEYCODE_D,v,event);
		} else if (id == R.id.btnf) {
			handleLetterTouch(KeyEvent.KEYCODE_F,v,event);
		} else if (id == R.id.btng) {
			handleLetterTouch(KeyEvent.KEYCODE_G,v,event);
		} else if (id == R.id.btnh) {
			handleLetterTouch(KeyEvent.KEYCODE_H,v,event);
		} else if (id == R.id.btnj) {
			handleLetterTouch(KeyEvent.KEYCODE_J,v,event);
		} else if (id == R.id.btnk) {
			handleLetterTouch(KeyEvent.KEYCODE_K,v,event);
		} else if (id == R.id.btnl) {
			handleLetterTouch(KeyEvent.KEYCODE_L,v,event);
		} else if (id == R.id.btnz) {
			handleLetterTouch(KeyEvent.KEYCODE_Z,v,event);
		} else if (id == R.id.btnx) {
			handleLetterTouch(KeyEvent.KEYCODE_X,v,event);
		} else if (id == R.id.btnc) {
			handleLetterTouch(KeyEvent.KEYCODE_C,v,event);
		} else if (id == R.id.btnv) {
			handleLetterTouch(KeyEvent.KEYCODE_V,v,event);
		} else if (id == R.id.btnb) {
			handleLetterTouch(KeyEvent.KEYCODE_B,v,event);
		} else if (id == R.id.btnn) {
			handleLetterTouch(KeyEvent.KEYCODE_N,v,event);
		} else if (id == R.id.btnm) {
			handleLetterTouch(KeyEvent.KEYCODE_M,v,event);
		}
		return false;
	}

	public void setEditText(EditText editText) {
		this.editText = editText;
	}
}
