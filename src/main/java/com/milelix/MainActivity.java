/*
 * Runs a bundled HTML game in a full-screen landscape WebView and gates it behind a launch counter
 * kept in SharedPreferences, with an AppConnect points wall as the way to unlock more launches.
 * onCreate runs AdpushCounter, which sets number to the launches left, loads the game and starts a
 * thread that opens the buy dialog five seconds later if number is 0. Later, onResume and the
 * back-key dialog's cancel button reopen it. The buy button spends 100 points, if getUpdatePoints
 * last reported at least that many, and records the purchase so that later launches draw on a
 * fresh counter.
 */
package com.milelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.waps.AppConnect;
import com.waps.UpdatePointsNotifier;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;

/**
 * Registered as the points notifier in each getPoints call, so the two callbacks at the end keep
 * pointTotal and pointsText current.
 */
public class MainActivity extends Activity implements UpdatePointsNotifier {
	
	private WebView mWebView;
	/**
	 * Launches in the free trial; AdpushCounter uses half of it, 4, as the highest purchase count
	 * it still honours.
	 */
	public final int NUM = 8;
	/**
	 * Launches granted per purchase, stored under Adkey1.
	 */
	public final int NUM1 = 100;
	/**
	 * Zero: both the reset value and the default when no purchase count is stored.
	 */
	public final int NUM2 = 0;
	/**
	 * Launches left in the current trial or purchased period, as set by AdpushCounter; 0 means the
	 * buy dialog is due.
	 */
	public int number = 0;
	private int pointTotal = 0;
	public boolean BuyState = false;
	public boolean SecondBuyState = false;
	/**
	 * Stays true until the delayed message has shown the buy dialog; onResume reopens it only
	 * after that.
	 */
	public boolean first = true;
	public boolean MenuFirst = true;
	public boolean MarketMode = true;
	private MenuItem item_help;
	private MenuItem item_offer;
	private static final int MENU_HELP = 0;
	private static final int MENU_OFFER = 1;
	private static final int BUY_DIALOG = 1;
	private static final int Flash_DIALOG = 2;
	private String pointsText;
	
	Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
			case 1:
				// Shows the dialog only if onResume has not taken over (first still true) and no
				// purchase set number above 0 in the meantime.
				if(first && number == 0) {
					buy();
					first = false;
				}
				break;
			}
		}
	};
	
	Thread thread = new Thread(new Runnable() {
		
		@Override
		public void run() {
			try {
				// Delays the first buy dialog by five seconds after start, so the game page can
				// appear first.
				Thread.sleep(5000);
				Message msg = new Message();
				msg.what = 1;
				// Posts to mHandler so that buy() and showDialog run on the main thread, not on
				// this worker.
				mHandler.sendMessage(msg);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	});
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        /*设置全屏显示窗口*/
        Window window = getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        /*设置横屏显示窗口*/
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        setContentView(R.layout.main);
        
        //广告
        AppConnect.getInstance(this);
        // Requests the points balance early, so pointsText has a value before the buy dialog is
        // prepared.
        AppConnect.getInstance(this).getPoints(this);
        
       // Must run before the number <= 3 check and thread.start(), since both read the number it
       // sets.
       AdpushCounter();
        
        /*设置WebView显示属性*/
        mWebView = findViewById(R.id.webView01);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setPluginsEnabled(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // Consumes every ACTION_MOVE so the page cannot be dragged or scrolled; down, up and other
        // events reach the WebView as usual.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_MOVE)
					return true;
				
				return false;
			}
		});
        
        mWebView.loadUrl("file:///android_asset/game/index.html");
 
        // Example: with 8 trial launches, the values 3, 2, 1 and 0 each fetch a push ad, while a
        // purchased period starting at 99 does not.
        if (number <= 3) {
            AppConnect.getInstance(this).getPushAd();
        }
        
        thread.start();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// Pauses JavaScript timers while the activity is hidden; onResume resumes them.
    	mWebView.pauseTimers();
    	
    	/*退出的时候*/
    	if(isFinishing())
    	{
    		// When the activity is finishing, blanking the page and swapping in an empty layout
    		// stops the game content before the activity is torn down.
    		mWebView.loadUrl("about:blank");
        	setContentView(new FrameLayout(this));
    	}
    }

    @Override
    protected void onResume() {
    	super.onResume();
    	mWebView.resumeTimers();
    	// Checked on every resume, so the install prompt returns each time the user comes back
    	// without the plugin.
    	if(!isFlashplayerReady()) {
    		showDialog(Flash_DIALOG);
    	}
    	// After the delayed first showing has set first to false, each return to the activity with
    	// no launches left reopens the buy dialog.
    	if(!first && number == 0) {
    		buy();
    	}	
    }
    
    @Override
    protected void onDestroy() {
    	AppConnect.getInstance(this).finalize();
    	super.onDestroy();
    }
    
	/*以下是退出函数*/
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {	
		boolean flag = true;
		// Back does not leave directly: only the confirm button finishes, and cancel reopens the
		// buy dialog when no launches remain.
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			new AlertDialog.Builder(this).setCancelable(false).setTitle(R.string.prompt).setMessage(R.string.quit_desc)
				.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (number == NUM2)
							buy();
					}
				}).setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).show();
		} else if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()){
			return true;
		} else {
			flag = super.onKeyDown(keyCode, event);

		}
		return flag;
	}
	
	public void buy() {
		// Refreshes the balance before showing; onPrepareDialog writes the last stored pointsText
		// into the message.
		AppConnect.getInstance(this).getPoints(this);
		showDialog(BUY_DIALOG);
	}
	
    @Override
	public Dialog onCreateDialog(int id) {
    	AlertDialog alertDialog = null;
		switch(id) {
			case BUY_DIALOG:
				AlertDialog.Builder buy_dialog = new AlertDialog.Builder(this);
				buy_dialog.setCancelable(false)
				.setTitle(R.string.prompt)
				.setPositiveButton(R.string.buy, new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// keep the dialog open until the purchase succeeds
						Field field = null;
						try {
							// AlertDialog's superclass holds mShowing; with it false, the dismiss
							// that follows this click leaves the dialog on screen.
							field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog,false);
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (NoSuchFieldException e) {
							e.printStackTrace();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						}
						
                        AppConnect.getInstance(MainActivity.this).getPoints(MainActivity.this);
                        // BuyState is already true once a purchase has succeeded in this process;
                        // another tap then records Adkey2 as 1 and restores 100 launches without
                        // spending points.
                        if(BuyState) {
                        	SecondBuyState = true;
                        	Toast.makeText(MainActivity.this, "感谢使用本软件", Toast.LENGTH_SHORT).show();
                    		SharedPreferences preference2 = getSharedPreferences("Adkey2", Context.MODE_PRIVATE);
                            Editor editor = preference2.edit();
                            editor.putInt("Adkey2", 1);
                            editor.commit();
                            number = NUM1;
                        } else {
                            // Uses pointTotal as last reported to getUpdatePoints, not the result
                            // of the getPoints call just above.
                            if (pointTotal >= 100) {
            	            	AppConnect.getInstance(MainActivity.this).spendPoints(100, MainActivity.this);
            	            	BuyState = true;
            	            	SecondBuyState = true;
             	        		SharedPreferences preference2 = getSharedPreferences("Adkey2", Context.MODE_PRIVATE);
            	        		// Counts purchases in Adkey2: the first makes it 1, the next 2,
            	        		// and so on; AdpushCounter honours counts 1 to 4 only.
            	        		number = preference2.getInt("Adkey2", NUM2);
            	                number ++;
            	                Editor editor = preference2.edit();
            	                editor.putInt("Adkey2", number);
            	                editor.commit();
            	                // Example: after this, Adkey1 holds 100, so the next launch reads
            	                // it, decrements it to 99 and leaves 99 launches.
            	                number = NUM1;
            	                SharedPreferences preference1 = getSharedPreferences("Adkey1", Context.MODE_PRIVATE);
                	            editor = preference1.edit();
                                editor.putInt("Adkey1", number);
                                editor.commit();
                            } else {
            	        		// Without enough points, the dialog stays open and the user can
            	        		// earn points with the neutral button.
            	        		Toast.makeText(MainActivity.this, "积分不够，请下载推荐应用免费获取积分！", Toast.LENGTH_LONG).show();           		
                            }
                        }
                		if(BuyState) {
                			try {
								// Restores the flag so that dismiss() really closes the dialog
								// once a purchase is recorded.
								field.set(dialog, true);
							} catch (Exception e) {
								e.printStackTrace();
							}	
                			dialog.dismiss();
                		} else {
                			// Restores the flag only after this tap's own dismiss has passed, so the
                			// dialog stays open and later dismiss() and show() calls still work.
                			final Field shown = field;
                			mHandler.post(new Runnable() {
								@Override
								public void run() {
									try {
										shown.set(dialog, true);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
                		}
					}
				})
				.setNeutralButton(R.string.down, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						AppConnect.getInstance(MainActivity.this).showOffers(MainActivity.this);
					}
				})
				.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
				.setMessage("当前用户积分：" + "\n下载推荐应用免费获取积分。试用期已到，仅需100积分即可继续使用！");
				
				alertDialog = buy_dialog.create();
				break;
			case Flash_DIALOG:
				AlertDialog.Builder flashDialog = new AlertDialog.Builder(this);
				flashDialog.setCancelable(false)
				.setTitle(R.string.prompt)
				.setPositiveButton(R.string.flash_down, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Uri uri = Uri.parse("http://www.mumayi.com/android-28957.html");

						Intent intent = new Intent(Intent.ACTION_VIEW, uri);

						startActivity(intent);
					}
				})
				.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				})
				.setMessage("Adobe Flash Player没有安装，无法运行该程序。是否现在安装？");
				
				alertDialog = flashDialog.create();
				break;
			default:
				break;
		}
		return alertDialog;
	}
	
    @Override
    public void onPrepareDialog(int id, Dialog dialog) {
    	switch(id) {
    	case BUY_DIALOG:
    		AlertDialog buy_dialog = (AlertDialog)dialog;
    		// Runs before every showing of a dialog, so the balance text stays current even though
    		// the dialog itself is cached.
    		buy_dialog.setMessage("当前用户" + pointsText + "。\n下载推荐应用免费获取积分。\n试用期已到，仅需100积分即可继续使用！");
    		break;
    	}
    }
    
	/*以下是创建菜单的函数*/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		item_help = menu.add(0, MENU_HELP, 0, R.string.help);
		item_help.setIcon(android.R.drawable.ic_menu_help);
		return true;
	}

	/*以下是菜单响应函数*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case MENU_HELP:
			AlertDialog.Builder m_Help = new AlertDialog.Builder(this);
			m_Help.setCancelable(false)
			.setTitle(R.string.prompt)
			.setNeutralButton(R.string.confirm, new DialogInterface.OnClickListener() {	
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});		
			m_Help.setMessage(R.string.detail);
			m_Help.show();
			break;
		case MENU_OFFER:
			AppConnect.getInstance(this).showOffers(this);
			break;
		}
		// Returning false here leaves the selection open to any further handling.
		return false;
	}
	
	/*以下是为了实现动态显示 offer menu*/
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The offer item is added once at most: MenuFirst turns false when it is added, and until
		// then each menu opening tries again.
		if(MenuFirst) {
			if(MarketMode) {
				if(SecondBuyState) {
    				item_offer = menu.add(0, MENU_OFFER, 0, R.string.offer);
    				item_offer.setIcon(android.R.drawable.ic_menu_info_details);
					MenuFirst = false;
				} else {
					// In market mode the offer item appears only during the last trial launches
					// (number 3 or less) or after a purchase.
					if(number <= 3) {
	    				item_offer = menu.add(0, MENU_OFFER, 0, R.string.offer);
	    				item_offer.setIcon(android.R.drawable.ic_menu_info_details);
						MenuFirst = false;
	        		}
				}
			}else {
				item_offer = menu.add(0, MENU_OFFER, 0, R.string.offer);
				item_offer.setIcon(android.R.drawable.ic_menu_info_details);
				MenuFirst = false;
			}
		}
		return true;   
	}
	
	/*以下是判断 Flashplayer 是否安装的函数*/
	private boolean isFlashplayerReady() {
		boolean ready = false;		
		PackageManager pm = getPackageManager(); 
		List<ApplicationInfo> ais = pm.getInstalledApplications(0); 
		Iterator<ApplicationInfo> iterator = ais.iterator(); 
		while(iterator.hasNext()) 
		{ 
			ApplicationInfo ai = iterator.next(); 
			if(ai.packageName.equalsIgnoreCase("com.adobe.flashplayer")) { 
				ready = true;
				break; 
			} 
		}
		return ready; 
	}
	
	/**
	 * Turns a touch down or up into a key down or up of the given key code on the WebView; other
	 * touch actions send nothing.
	 */
	public void Touch(MotionEvent event,int keycode){  
	    switch(event.getAction()){  
	    case MotionEvent.ACTION_DOWN:   
	    	mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,keycode));
	    	break;  
	    case MotionEvent.ACTION_UP:   
	    	mWebView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,keycode));
	    	break;  
	    }  
	}
	
	/*读取并更新保存的试用次数*/
    public void AdpushCounter() {
		
		SharedPreferences preference2 = getSharedPreferences("Adkey2", Context.MODE_PRIVATE);
	    // Adkey2 holds the purchase count; 0 means no purchase, so the trial counter under Adkey
	    // applies.
	    number = preference2.getInt("Adkey2", NUM2);
	    if (number == 0) {
    		SharedPreferences preference = getSharedPreferences("Adkey", Context.MODE_PRIVATE);
	            // Example: the first launch reads the default 8, stores 7 and leaves 7 launches;
	            // the ninth finds 0, stores 0 and number stays 0.
	            number = preference.getInt("Adkey", NUM );
	            if (number >= 1 && number <= NUM) {
	                number--;
	                Editor editor = preference.edit();
	                editor.putInt("Adkey", number);
	                editor.commit();
	            } else {
	            	number = NUM2;
	                Editor editor = preference.edit();
	                editor.putInt("Adkey", number);
	                editor.commit();
	            }
	    } else if (number >= 1 && number <= NUM/2){
	    	SecondBuyState = true;
	        SharedPreferences preference1 = getSharedPreferences("Adkey1", Context.MODE_PRIVATE);
	            number = preference1.getInt("Adkey1", NUM1);
	            if (number >= 1 && number <= NUM1) {
	                number--;
	                Editor editor = preference1.edit();
	                editor.putInt("Adkey1", number);
	                editor.commit();
	            } else {
	            	number = NUM2;
	                Editor editor = preference1.edit();
	                editor.putInt("Adkey1", number);
	                editor.commit();
	            }	      
	    } else if (number == NUM/2 + 1) {
	    	// value is left unchanged
	    } else {
	    	// Any other count, above 5 or negative, resets the purchase count and the trial
	    	// counter to 0, so number is 0 and the buy dialog follows.
	    	number = NUM2;
	    	Editor editor = preference2.edit();
	    	editor.putInt("Adkey2", number);
	    	editor.commit();
	    	
    		SharedPreferences preference = getSharedPreferences("Adkey", Context.MODE_PRIVATE);
	    	editor = preference.edit();
	    	editor.putInt("Adkey", number);
	    	editor.commit();
	    }
	}

    @Override
	public void getUpdatePoints(String message, int points) {
		// Stores both the display text for the buy dialog and the number that the buy button
		// compares with 100.
		pointsText = "积分:" + points;
		pointTotal = points;
	}
	
	@Override
	public void getUpdatePointsFailed(String error) {
		// On failure only the text changes; pointTotal keeps its last reported value.
		pointsText = "积分:" + error;
	}
 }
