/*
 * Hosts a WebView game in one activity and links it to the Ralnevan SDK for login, OAuth
 * authorization and coin purchases. onCreate shows a fading splash. A delayed handler message ends
 * the splash and starts SDK setup and login. A successful login fetches the user, starts a worker
 * that loads web settings and then the top or upgrade page, and runs the OAuth token exchange. The
 * page talks back through two JavaScript bridges and through resource paths that toggle the
 * navigation bar and music, while a polling timer builds that bar. Lifecycle callbacks are
 * forwarded to the SDK, the emitter and the tracking receiver.
 */
package com.ralnevan.ww.a1683.WorldOfMonster_Android;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.ralnevan.android.ads.TrackingReceiver;
import com.ralnevan.android.analytics.IAnalyticsActivity;
import com.ralnevan.android.analytics.IEventReporter;
import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.ServerMode;
import com.ralnevan.global.android.bank.BillingItem;
import com.ralnevan.global.android.bank.Debit;
import com.ralnevan.global.android.bank.Inventory;
import com.ralnevan.global.android.bank.ItemData;
import com.ralnevan.global.android.bank.Transaction;
import com.ralnevan.global.android.bank.ui.BalanceButton;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.SimpleAPIStatus;
import com.ralnevan.global.android.notification.AuthNotifications;
import com.ralnevan.global.android.notification.Notification;
import com.ralnevan.global.android.notification.NotificationCenter;
import com.ralnevan.global.android.social.common.Auth;
import com.ralnevan.global.android.social.common.People;
import com.ralnevan.global.android.social.common.Service;
import com.ralnevan.global.android.social.util.InvalidParameterException;
import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Prefs.getPrefs() is the shared settings store read throughout the class; Prefs.load in onCreate
 * has to run before any of those reads.
 */
@SuppressLint({ "HandlerLeak", "SetJavaScriptEnabled" })
public class NaviBox extends Activity {
	static final String TAG = "NaviBox";
	// Message code queued by showLoading and handled by VenusHandler to end the splash.
	final int LOADING_OVER = 1;
	// Created in onCreate before showLoading uses it; bridge methods post view work through it
	// because JavaScript bridge calls arrive on a WebView background thread.
	public VenusHandler mHandler;
	private WebView mWebBox;
	private ProgressBarController mProgressBarController;
	private HorizontalScrollView mNaviBar = null;
	private ActivityLifeCycleEmitter emitter;
	private LinearLayout gameMask;
	// True while the touch mask is showing; onKeyDown then swallows the back key.
	private boolean maskOpend;
	private IAnalyticsActivity analyticsReporter = null;
	// Created lazily by getTimer for the navigation-bar polling and dropped by destroyTimer.
	private Timer mTimer;
	private Toast mToast;
	private RalnevanButton ralnevanButton = null;
	private BalanceButton mbalanceButton = null;
	// Self reference the WebViewClient passes to the music player.
	private NaviBox mSelf;

	// Set on the first successful login callback and cleared after the OAuth verifier is posted,
	// so repeated success callbacks in between add only one RalnevanButton.
	private boolean isLogining = false;

	// Returns the shared polling timer, creating it on first use; after destroyTimer the next call
	// makes a new one.
	private Timer getTimer() {
		if (mTimer == null) {
			mTimer = new Timer();
		}

		return mTimer;
	}

	// cancel stops the scheduled tasks and purge drops them from the queue; nulling the field lets
	// getTimer start fresh.
	private void destroyTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}

	// Configures the WebView after settings are loaded. Every Prefs key read here and by the
	// WebViewClient fields must already be present, which is why Initializer calls this only after
	// loadWebSettings reports no error.
	private void setupWebBox() {
		// Transparent colour so the logo drawable set next shows behind the page.
		mWebBox.setBackgroundColor(0x00000000);
		mWebBox.setBackgroundResource(R.drawable.logo);
		mWebBox.setScrollbarFadingEnabled(true);
		mWebBox.setVerticalScrollbarOverlay(true);
		// The venuslang bridge hands the page the current language code, which follows any locale
		// applied by NaviBarLoader.updateLocale.
		mWebBox.addJavascriptInterface(new Object() {
			public String getLanguage() {
				return getResources().getConfiguration().locale.getLanguage();
			}
		}, "venuslang");
		// The jsInterface bridge exposes the VenusJsInterface methods for purchases, the balance
		// button and the mask.
		mWebBox.addJavascriptInterface(new VenusJsInterface(), "jsInterface");
		WebSettings ws = mWebBox.getSettings();
		ws.setJavaScriptEnabled(true);

		// 设置可以支持DOM Local Storage
		ws.setDomStorageEnabled(true);

		// 设置WebView使用APP Cache
		ws.setAppCacheEnabled(true);

		// 设置APP Cache的路径
		ws.setAppCachePath(getApplicationContext().getCacheDir().getPath());

		// 设置APP Cache的大小
		ws.setAppCacheMaxSize(1024 * 1024 * Integer.parseInt(Prefs.getPrefs().get("maxCacheSize")));

		// Routes navigation: outPage paths go to an outside activity, the two payment pages are
		// kept from loading, and resource loads drive the navigation bar and music.
		mWebBox.setWebViewClient(new WebViewClient() {

			// These prefixes are read once, when the client is built, so later settings reloads do
			// not change them.
			private final String appDriverPage = Prefs.getPrefs().get("appDriverPage");
			private final String applePayPage = Prefs.getPrefs().get("applePayPage");
			private final String canShowNaviBar = Prefs.getPrefs().get("canShowNaviBar");
			private final String canNotShowNaviBar = Prefs.getPrefs().get("canNotShowNaviBar");
			private final String outPage = Prefs.getPrefs().get("outPage");

			// Error code -6 is WebViewClient.ERROR_CONNECT. The quit alert finishes the activity
			// on confirm only when there is no navigation bar (action "1"); otherwise confirming
			// just closes the dialog, and the page is blanked either way.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				if (errorCode == -6) {
					showAlertBox(R.string.error_notice, R.string.cannot_connect_server, R.string.quit, 2, Prefs.getPrefs().hasNaviBar() ? "0" : "1");
					view.loadUrl("about:blank");
				} else {
					super.onReceivedError(view, errorCode, description, failingUrl);
				}
			}

			// Runs for every resource the page fetches, not only top-level pages, so the game can
			// signal through request paths. Both /index.php and /venus.php prefixes are accepted.
			// Paths matching canShowNaviBar or canNotShowNaviBar toggle the bar. Otherwise a
			// musicctrl path picks a track: /venus.php/musicctrl/musicbattleon calls playMusic(3),
			// and allmusicoff stops playback.
			public void onLoadResource(WebView view, String url) {
				if (mNaviBar != null) {
					Prefs prefs = Prefs.getPrefs();
					Uri uri = Uri.parse(url);
					String path = uri.getPath();
					if (path != null) {
						if (path.startsWith("/index.php" + canShowNaviBar)
								|| path.startsWith("/venus.php" + canShowNaviBar)) {
							mNaviBar.setVisibility(HorizontalScrollView.VISIBLE);
						} else if (path.startsWith("/index.php" + canNotShowNaviBar)
								|| path.startsWith("/venus.php" + canNotShowNaviBar)) {
							mNaviBar.setVisibility(HorizontalScrollView.GONE);
						} else {
							if (path.startsWith("/index.php/musicctrl/musicbgon")
									|| path.startsWith("/venus.php/musicctrl/musicbgon")) {
								prefs.playMusic(1, mSelf);
							} else if (path.startsWith("/index.php/musicctrl/musicepicon")
									|| path.startsWith("/venus.php/musicctrl/musicepicon")) {
								prefs.playMusic(2, mSelf);
							} else if (path.startsWith("/index.php/musicctrl/musiceliteepicon")
									|| path.startsWith("/venus.php/musicctrl/musiceliteepicon")) {
								prefs.playMusic(4, mSelf);
							} else if (path.startsWith("/index.php/musicctrl/musicbattleon")
									|| path.startsWith("/venus.php/musicctrl/musicbattleon")) {
								prefs.playMusic(3, mSelf);
							} else if (path.startsWith("/index.php/musicctrl/allmusicoff")
									|| path.startsWith("/venus.php/musicctrl/allmusicoff")) {
								prefs.stopMusic();
							}
						}
					}
				}
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean isOuterPage = false;
				Uri uri = Uri.parse(url);
				String path = uri.getPath();
				if (path == null) {
					return isOuterPage;
				}
				if (path.startsWith(outPage)) {
					Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
					String query = uri.getQuery();
					if (query != null && query.contains("market://")) {
						startActivity(mIntent);
					} else {
						startActivity(Intent.createChooser(mIntent, getString(R.string.choose_browser)));
					}
					isOuterPage = true;
				} else if (path.startsWith(appDriverPage) || path.startsWith(applePayPage)) {
					isOuterPage = true;
				}
				return isOuterPage;
			}
		});
		// Hides the splash on the first full load; on the second it sets the page background and
		// starts the navigation bar check.
		mWebBox.setWebChromeClient(new WebChromeClient() {
			// Counts loads that reach 100; it only advances on those because the second test
			// short-circuits before the increment.
			private byte pageLoadStep = 0;

			public void onProgressChanged(WebView view, int newProgress) {
				mProgressBarController.setProgress(newProgress);
				// Trace: the first 100 sees pageLoadStep 0, so the splash is hidden, then 0 == 1
				// fails and the step becomes 1. The second 100 sees 1 == 1, picks the background
				// and runs checkShow, and the step becomes 2. Later loads match neither test.
				if (newProgress == 100 && pageLoadStep == 0) {
					findViewById(R.id.loading).setVisibility(View.GONE);
				}
				if (newProgress == 100 && pageLoadStep++ == 1) {
					if (Prefs.getPrefs().isShowBackground()) {
						mWebBox.setBackgroundResource(R.drawable.bgpic_hope);
					} else {
						mWebBox.setBackgroundResource(R.drawable.bgpic_none);
					}
					new NaviBarLoader().checkShow();
				}
				super.onProgressChanged(view, newProgress);
			}
		});
	}

    // Initializes the SDK and registers its auth observers only while the SDK is not yet
    // initialized. Each call, including the repeat from the logout observer, then goes on to
    // executeLogin. If setup throws one of the caught exceptions, login is not attempted.
    private void initRalnevan() {
        try {
            if (!Ralnevan.isInitialized()) {
                Ralnevan ralnevan = Ralnevan.getInstance();
                ralnevan.initialize(this, ServerMode.PRODUCTION, Consts.ralnevanAppKey,
                        String.valueOf(Prefs.getPrefs().getVersion()),
                        Consts.ralnevanConKey, Consts.ralnevanSecret);

                analyticsReporter = Ralnevan.getInstance().newAnalyticsActivity(getComponentName().flattenToString());

                AuthNotifications.UserGradeUpgrade.addObserver(new NotificationCenter.INotificationCenterCallback() {
                    @Override
                    public void onNotificationReceived(Notification notification) {
                    }
                });

              AuthNotifications.UserSessionReestablished.addObserver(new NotificationCenter.INotificationCenterCallback() {
                @Override
                public void onNotificationReceived(Notification notification) {
                }
              });

                // After a logout the SDK is already initialized, so this re-run only starts a
                // fresh login.
                AuthNotifications.UserLogout.addObserver(new NotificationCenter.INotificationCenterCallback() {
                    @Override
                    public void onNotificationReceived(Notification notification) {
                    	initRalnevan();
                    }
                });
            }
            executeLogin();
        } catch (IEventReporter.EventReportException ex) {
        } catch (InvalidParameterException e1) {
        }
    }

    // The first successful callback adds the draggable RalnevanButton to navi_relative and fetches
    // the user. A cancelled login closes the activity.
    private void executeLogin() {
        Service.executeLogin(this, new Service.IExecuteLoginCallback() {
            public void onComplete(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                switch(status) {
                    case success:
                    	if(!isLogining){
                    		isLogining = true;
                    		ralnevanButton = new RalnevanButton(NaviBox.this);
                    		RelativeLayout navi_relative=(RelativeLayout)findViewById(R.id.navi_relative);
                    		navi_relative.addView(ralnevanButton);
                    		ralnevanButton.setOnTouchListener(new balanceBtnOnTouchListener());
                            getUserInfo();
                    	}
                        break;
                    case cancel:
                        finish();
                        break;
                }
            }
        });
    }

    // A successful logout leads straight into a new login.
    private void executeLogout() {
        Service.executeLogout(new Service.IExecuteLogoutCallback() {
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                switch (status) {
                    case success:
                        executeLogin();
                        break;

                }
            }
        });
    }
	
	// Drag handler for the floating SDK buttons. Movement is measured in raw screen coordinates
	// between events, and the view is clamped to the Prefs width and height. Example: a 150 px
	// wide button whose left comes out as -10 gets left 0 and right 150. Returning false lets the
	// view still handle the touch itself.
	public class balanceBtnOnTouchListener implements View.OnTouchListener {
		private int lastX, lastY;

		@Override
		public boolean onTouch(View v,MotionEvent event){
			switch(event.getAction()){
				case MotionEvent.ACTION_DOWN:
					lastX = (int)event.getRawX();
					lastY = (int)event.getRawY();
					break;
				case MotionEvent.ACTION_MOVE:
					int dx = (int)event.getRawX() - lastX;
					int dy = (int)event.getRawY() - lastY;
					int left = v.getLeft() + dx;
					int top = v.getTop() + dy;
					int right = v.getRight() + dx;
					int bottom = v.getBottom() + dy;

					if(left < 0){
					    left = 0;
					    right = left + v.getWidth();
					}
					if(right > Prefs.getPrefs().getWidth()){
						right = Prefs.getPrefs().getWidth();
					    left = right - v.getWidth();
					}
					if(top < 0){
					    top = 0;
					    bottom = top + v.getHeight();
					}
					if(bottom > Prefs.getPrefs().getHeight()){
						bottom = Prefs.getPrefs().getHeight();
					    top = bottom - v.getHeight();
					}

					v.layout(left, top, right, bottom);

					// Resetting the baseline makes the next move apply only the new delta.
					lastX = (int) event.getRawX();
					lastY = (int) event.getRawY();
					break;
				case MotionEvent.ACTION_UP:
					break;
			}
			return false;
		}

	}

	// Opens the SDK bank dialog; the status it reports is not acted on here.
	public void showRalnevanBankDialog(){
        Service.openBankDialog(this, new Service.IOpenBankDialogCallback() {
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error) {
                switch (status) {
                }
            }
        });
	}

	// On the first call, creates the SDK balance button asynchronously and pins it to the top
	// right of navi_relative; later calls refresh its value. In both cases isChecked picks VISIBLE
	// or INVISIBLE, so a hidden button keeps its space.
	public void showRalnevanBalanceBtn(boolean isChecked){
        if(mbalanceButton == null){
            int minHeight = 50;
            // Height is 6% of the Prefs height but at least 50 px, and width is three times that.
            // A height of 1080 gives 64.8, cast to 64, so 192 by 64. A height of 600 gives 36,
            // raised to 50, so 150 by 50.
            int margin = (int) Math.max(minHeight,  Prefs.getPrefs().getHeight() * 0.06f);

          int width = margin * 3;
          int height = margin;

            Service.getBalanceButton(this, width, height, new Service.IGetBalanceButtonCallback() {
                public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, BalanceButton balanceButton) {
                    switch (status) {
                        case success:
                            mbalanceButton = balanceButton;
                    		RelativeLayout navi_relative=(RelativeLayout)findViewById(R.id.navi_relative);

                    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    		mbalanceButton.setLayoutParams(params);

                    		navi_relative.addView(mbalanceButton);
                    		mbalanceButton.setOnTouchListener(new balanceBtnOnTouchListener());
                    		if(isChecked){
                                mbalanceButton.setVisibility(View.VISIBLE);
                            }else{
                                mbalanceButton.setVisibility(View.INVISIBLE);
                            }
                            break;
                    }
                }
            });
        }else{
        	mbalanceButton.update();
		    if(isChecked){
		        mbalanceButton.setVisibility(View.VISIBLE);
		    }else{
		        mbalanceButton.setVisibility(View.INVISIBLE);
		    }
        }
	}

	public void updateBalanceBtn(){
        if(mbalanceButton != null){
            mbalanceButton.update();
        }
	}
	
	// openMask and closeMask both bind the mask view on first use, then set its visibility and
	// maskOpend together.
	private void openMask(){
		if(gameMask == null){
			initMask();
		}

		gameMask.setVisibility(View.VISIBLE);
		maskOpend = true;
	}
	
	private void closeMask(){
		if(gameMask == null){
			initMask();
		}
		
		gameMask.setVisibility(View.GONE);
		maskOpend = false;
	}
	
	// A clickable view whose touch listener returns true consumes every touch, so the page beneath
	// gets none while the mask is visible.
	private void initMask(){
		gameMask = (LinearLayout) findViewById(R.id.mask);
		gameMask.setClickable(true);
		// 遮罩层吞掉所有触摸事件
		gameMask.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	// Methods the page calls through jsInterface. Those that touch views post to mHandler to reach
	// the UI thread; the bank dialog, purchase and auth entries call straight through.
	public class VenusJsInterface {
		
		public void startBankDialog(){
			showRalnevanBankDialog();
		}
		
		public void showBalanceBtn(){
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					showRalnevanBalanceBtn(true);
				}
				
			});
		}
		
		public void hideBalanceBtn(){
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					showRalnevanBalanceBtn(false);
				}
				
			});
		}
		
		/**
		 * Resumes a transaction by id; the page hears back through transactionCallback.
		 */
		public void startUseCoin(String transaction_id){
			continueTransaction(transaction_id);
		}
		
		/**
		 * Uses the uid stored by getUserInfo.
		 */
		public void startAuth(){
			NaviBox.this.startAuth(Prefs.getPrefs().getUid());
		}

		public void getItem(String item_code, String quantity, String price){
			NaviBox.this.getItem(item_code, quantity, price);
		}

		public void updateBalanceBtn(){
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					NaviBox.this.updateBalanceBtn();
				}
				
			});
		}
		
		public void openMask(){
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					NaviBox.this.openMask();
				}
				
			});
		}
		
		public void closeMask(){
			mHandler.post(new Runnable(){
				@Override
				public void run() {
					NaviBox.this.closeMask();
				}
				
			});
		}
	}

    // First step of a purchase. It looks up the item by code, and then createTransaction,
    // openTransaction and closeTransaction follow in turn through callbacks. quantity and price
    // are copied to finals so the callback can pass them on.
    public void getItem(String item_code, String quantity, String price) {
        final String tmpQuantity = quantity;
        final String tmpPrice = price;
        Inventory.getItem(item_code, new Inventory.IGetItemCallback() {
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, ItemData item) {
                switch (status) {
                    case success:
                        createTransaction(item, tmpQuantity, tmpPrice);
                        break;
                }
            }
        });
    }

    // quantity must be a decimal integer string, or Integer.parseInt throws NumberFormatException.
    // Only a transaction that comes back in STATE_AUTHORIZED is opened; a cancel leaves it alone.
    public void createTransaction(ItemData item, String quantity, String price) {

        BillingItem billingItem = new BillingItem();
        billingItem.setItem(item);
        int tmpQuantity = Integer.parseInt(quantity);
        billingItem.setQuantity(tmpQuantity);
        String description = "no comment";
        Debit.createTransactionForItem(this, item, Integer.parseInt(quantity), description, new Debit.ICreateTransactionForItemCallback() {
            @Override
            public void onComplete2(CancelableAPIStatus status, com.ralnevan.global.android.lang.Error error, Transaction transaction) {
                switch (status) {
                    case success:
                        if (transaction.getState().equals(Transaction.TransactionState.STATE_AUTHORIZED)) {
                            openTransaction(transaction.getId());
                        }
                        break;
                    case cancel:
                        break;
                }
            }
        });
    }

    // Success and cancel both report to the page: success with the id the SDK returns, cancel with
    // the id passed in.
    public void continueTransaction(String transaction_id) {
        final String tmpTransaction_id = transaction_id;
        Debit.continueTransaction(this, transaction_id, new Debit.OnProcessTransactionWithDialogComplete() {
            @Override
            public void onSuccess(Transaction transaction) {
                transactionCallback(transaction.getId());
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {

            }

            @Override
            public void onCancel() {
                transactionCallback(tmpTransaction_id);
            }
        });
    }
    
    // Calls RalnevanHandler.getInstance().useCoinCallback in the page by loading a javascript:
    // URL. The id is quoted by toJsString, so every character of it stays inside the string
    // literal.
    public void transactionCallback(String transaction_id){
        if(mWebBox!=null){
        	mWebBox.loadUrl("javascript:RalnevanHandler.getInstance().useCoinCallback("+toJsString(transaction_id)+");"); 
        }
    }

    private static String toJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '_' || c == '-' || c == '.') {
                sb.append(c);
            } else {
                sb.append(String.format(Locale.US, "\\u%04x", (int) c));
            }
        }
        return sb.append('\'').toString();
    }


    public void cancelTransaction(String transaction_id) {
    	Debit.cancelTransaction(transaction_id, new Debit.OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Transaction transaction) {
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {

            }
        });
    }

    public void getTransaction(String transaction_id) {
        Debit.getTransaction(transaction_id, new Debit.OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Transaction transaction) {

            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {

            }
        });
    }

    // After the SDK opens an authorized transaction, it is closed with the id the SDK returned,
    // ending the chain begun in getItem.
    public void openTransaction(String transaction_id) {
        Debit.openTransaction(transaction_id, new Debit.OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Transaction transaction) {
                closeTransaction(transaction.getId());
            }

            @Override
            public void onError(com.ralnevan.global.android.lang.Error error) {

            }
        });
    }

    public void closeTransaction(String transaction_id) {
    	 Debit.closeTransaction(transaction_id, new Debit.OnProcessTransactionComplete() {
             @Override
             public void onSuccess(Transaction transaction) {

             }

             @Override
             public void onError(com.ralnevan.global.android.lang.Error error) {

             }
         });
    }
    
	// Second half of the OAuth exchange begun by startAuth. The SDK turns the token into a
	// verifier, which is then posted with a signature to the auth_callback URL.
	private void getOAuthVerifier(String token, String uid) {

		// 根据oauth_token获取oauth_verifier
		Auth.authorizeToken(token, new Auth.IAuthorizeTokenCallback() {
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, String oauth_verifier) {
                switch (status) {
                    case success:
                        // 签名后提交到服务器端

                        String url = Prefs.getPrefs().getBaseUrl() + Prefs.getPrefs().get("auth_callback");

                        // A TreeMap iterates its keys in sorted order (oauth_token,
                        // oauth_verifier, sid, tm) when handed to Util.signature. sig is added
                        // only after signing, so it is not part of its own input.
                        SortedMap<String, String> params = new TreeMap<String, String>();

                        params.put("tm", Util.getUnixTimeStamp());
                        params.put("oauth_verifier", oauth_verifier);
                        params.put("oauth_token", token);
                        params.put("sid", uid);
                        String sig = Util.signature(params);

                        params.put("sig", sig);
                        Util.httpPost(url, params);
                        // Clearing the flag lets a later successful login add its button again.
                        isLogining = false;
                        break;
                }
            }
        });
	}


    // Once the user is known, its uid is stored first so that startGame, startAuth and later
    // bridge calls can read it. Then the game starts loading and the OAuth exchange runs.
    private void getUserInfo() {
        People.getCurrentUser(new People.IGetCurrentUserCallback() {
            @Override
            public void onComplete(SimpleAPIStatus status, com.ralnevan.global.android.lang.Error error, User user) {
                switch (status) {
                    case success:
                        Prefs.getPrefs().generateUid(NaviBox.this, user.getId());

                        startGame();

                        startAuth(user.getId());

                        break;
                }
            }
        });
    }
	
	// First half of the OAuth exchange. It requests a token for the uid from auth_url plus /sid/
	// and the uid, synchronously on the calling thread. It continues only when the response passes
	// checkResponse, parses to a map without an error key, and holds an oauth_token.
	private void startAuth(String uid) {

		// 从服务器获取oauth_token
		String url = Prefs.getPrefs().getBaseUrl() + Prefs.getPrefs().get("auth_url") + "/sid/" + uid;

		String result = Util.httpRequest(url);
		if (Util.checkResponse(result)) {

			HashMap<String, String> hm = Util.parseXML(result);

			if (!hm.containsKey("error")) {
				if (hm.containsKey("oauth_token")) {

					getOAuthVerifier(hm.get("oauth_token"), uid);

				}
			}
		}
	}

    // Lifecycle forwarders. SDK and analytics calls are skipped until initRalnevan has initialized
    // the SDK, and emitter calls are skipped while the emitter is null. The tracking receiver is
    // told of pause, resume, stop, start, restart, destroy and create.
    private void pauseRalnevan() {
        if (Ralnevan.isInitialized()) {
            Ralnevan.getInstance().onPause();
            if (analyticsReporter != null) {
                analyticsReporter.onPause();
            }
        }
        if (emitter != null) {
            emitter.onPause();
        }

        TrackingReceiver.onPause(NaviBox.this);
    }

    private void resumeRalnevan() {
        if (Ralnevan.isInitialized()) {
            Ralnevan.getInstance().onResume();
            if (analyticsReporter != null) {
            	analyticsReporter.onResume();
            }
        }
        if (emitter != null) {
            emitter.onResume();
        }

        TrackingReceiver.onResume(NaviBox.this);
    }

    private void stopRalnevan() {
        if (Ralnevan.isInitialized()) {
            Ralnevan.getInstance().onStop();
            if (analyticsReporter != null) {
            	analyticsReporter.onStop();
            }
        }
        if (emitter != null) {
            emitter.onStop();
        }

        TrackingReceiver.onStop(NaviBox.this);
    }

    // onStart reaches analytics whenever the reporter exists, without checking the SDK state.
    private void startRalnevan() {
        if (analyticsReporter != null) {
        	analyticsReporter.onStart();
        }
        if (emitter != null) {
            emitter.onStart();
        }

        TrackingReceiver.onStart(NaviBox.this);
    }

    private void restartRalnevan() {
        if (Ralnevan.isInitialized()) {
            Ralnevan.getInstance().onRestart();
        }
        if (emitter != null) {
            emitter.onRestart();
        }

        TrackingReceiver.onRestart(NaviBox.this);
    }

    private void destroyRalnevan() {
        if (Ralnevan.isInitialized()) {
            Ralnevan.getInstance().onDestroy();
        }
        if (emitter != null) {
            emitter.onDestroy();
        }

        TrackingReceiver.onDestroy(NaviBox.this);
    }

    private void newIntentRalnevan(Intent intent) {
        if (emitter != null) {
            emitter.onNewIntent(intent);
        }
    }

    private void createRalnevan(Bundle savedInstanceState, Activity naviBox) {
        if (emitter == null && emitter != null) {
            emitter.onCreate(savedInstanceState, naviBox);
        }

        TrackingReceiver.onCreate(NaviBox.this);
    }

    private void postCreateRalnevan(Bundle savedInstanceState) {
        if (emitter != null) {
            emitter.onPostCreate(savedInstanceState);
        }
    }

    private void postResumeRalnevan() {
        if (emitter != null) {
            emitter.onPostResume();
        }
    }

    private void userLeaveHintRalnevan() {
        if (emitter != null) {
            emitter.onUserLeaveHint();
        }
    }

    private void saveInstanceStateRalnevan(Bundle outState) {
        if (emitter != null) {
            emitter.onSaveInstanceState(outState);
        }
    }

    private void restoreInstanceStateRalnevan(Bundle savedInstanceState) {
        if (emitter != null) {
            emitter.onRestoreInstanceState(savedInstanceState);
        }
    }

	// Sets up the views and music, then starts the splash; everything else waits for the
	// LOADING_OVER message.
	@Override
	@TargetApi(Build.VERSION_CODES.FROYO)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_LAYOUT_NO_LIMITS lets the window extend outside the screen bounds.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		setContentView(R.layout.main);
		mToast = new Toast(getApplicationContext());
		mSelf = this;
		
		// Must run before every Prefs.getPrefs() call, including initMusic just below.
		Prefs.load(this);

		Prefs.getPrefs().initMusic();

		mWebBox = (WebView) findViewById(R.id.web_box);
		mProgressBarController = new ProgressBarController((ProgressBar) findViewById(R.id.progressbar));
		mNaviBar = (HorizontalScrollView) findViewById(R.id.navi_bar);
		mNaviBar.setSmoothScrollingEnabled(true);
		// Created before showLoading, which queues LOADING_OVER on it.
		mHandler = new VenusHandler();

		showLoading();

        // Ralnevan
        createRalnevan(savedInstanceState, this);
	}
	
	// Settings load on a new thread, and Initializer hands the WebView work back to the UI thread.
	private void startGame(){
		new Thread(new Initializer()).start();
	}

    protected void onStart() {
        super.onStart();
        // Ralnevan
        startRalnevan();
    }

    protected void onRestart() {
        super.onRestart();
        // Ralnevan
        restartRalnevan();
    }
	
	// Music resumes here and is paused in onStop, so it keeps playing while the activity is only
	// paused.
	@Override
	protected void onResume(){
		super.onResume();
		Prefs.getPrefs().resumeMusic();

		// Ralnevan
		resumeRalnevan();
	}

    protected void onPause() {
        super.onPause();
        // Ralnevan
        pauseRalnevan();
    }

    protected void onStop() {
        super.onStop();
		Prefs.getPrefs().pauseMusic();
        // Ralnevan
        stopRalnevan();
    }

    // Cancelling the polling timer stops any task from reloading settings after destruction; the
    // player is stopped before it is released.
    protected void onDestroy() {
        destroyTimer();

        Prefs.getPrefs().stopMusic();
        Prefs.getPrefs().getMusicPlayer().release();

        // Ralnevan
        destroyRalnevan();

		super.onDestroy();
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Ralnevan
        newIntentRalnevan(intent);
    }

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Ralnevan
        postCreateRalnevan(savedInstanceState);
    }

    protected void onPostResume() {
        super.onPostResume();

        // Ralnevan
        postResumeRalnevan();
    }

    protected void onUserLeaveHint() {
        super.onUserLeaveHint();

        // Ralnevan
        userLeaveHintRalnevan();
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Ralnevan
        saveInstanceStateRalnevan(outState);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);


        // Ralnevan
        restoreInstanceStateRalnevan(savedInstanceState);
    }
	
	// Back key order: ignored while the mask is up, then steps back through the WebView history,
	// and only at the first page asks to quit, where confirm finishes the activity. Other keys get
	// the default handling.
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean downed = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (maskOpend) {
				return downed;
			}
			if (mWebBox != null && mWebBox.canGoBack()) {
				mWebBox.goBack();
				return downed;
			}
			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(android.R.string.dialog_alert_title))
					.setMessage(getResources().getString(R.string.confirm_quit))
					.setPositiveButton(getResources().getString(R.string.confirm),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							})
					.setNegativeButton(getResources().getString(R.string.quit),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							}).show();
			return downed;
		} else {
			downed = super.onKeyDown(keyCode, event);
			return downed;
		}
	}

	// Each call builds a fresh long toast centred on the screen and keeps it in mToast.
	private void showToast(final int textId) {
		if (mToast == null) {
			mToast = new Toast(getApplicationContext());
		}
		mToast = Toast.makeText(getApplicationContext(), textId,
				Toast.LENGTH_LONG);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}

	private void showToast(String msg) {
		if (mToast == null) {
			mToast = new Toast(getApplicationContext());
		}
		mToast = Toast.makeText(getApplicationContext(), msg,
				Toast.LENGTH_LONG);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.show();
	}

	// Alert variants go through showConfirmBox with no cancel button; a title id of 0 gives an
	// empty title.
	private void showAlertBox(int title_id, int content_id, int confirm_id,
			int type_id, String action) {
		showConfirmBox(
				title_id == 0 ? "" : getResources().getString(title_id),
				getResources().getString(content_id),
				getResources().getString(confirm_id),
				"", type_id, action, true);
	}

	private void showAlertBox(String title_string, String content_string,
			String confirm_string, int type_id, String action) {
		showConfirmBox(title_string, content_string,
				confirm_string, "", type_id, action, true);
	}

	private void showConfirmBox(int title_id, int content_id, int confirm_id,
			int cancel_id, int type_id, String action, boolean isAlert) {
		showConfirmBox(title_id == 0 ? "" : getResources()
				.getString(title_id), getResources().getString(content_id),
				getResources().getString(confirm_id), getResources()
						.getString(cancel_id), type_id, action, isAlert);
	}

	// The positive button finishes the activity only when action is "1"; with any other action it
	// just closes the dialog. isAlert false adds a cancel button.
	private void showConfirmBox(String title_string, String content_string,
			String confirm_string, String cancel_string, int type_id,
			final String action, boolean isAlert) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title_string).setMessage(content_string)
				.setPositiveButton(confirm_string,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								if (action.equals("1")) {
									finish();
								}
							}

						});
		if (!isAlert) {
			builder.setNegativeButton(cancel_string,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
		}
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	// On LOADING_OVER, fades the splash out over 500 ms. When the fade ends, it shows the logo and
	// progress bar and calls initRalnevan, so login starts about 1.5 s after onCreate.
	private class VenusHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case LOADING_OVER:
				Animation animation = new AlphaAnimation(1, 0);
		        animation.setDuration(500);
		        findViewById(R.id.loading).startAnimation(animation);
		        animation.setAnimationListener(new Animation.AnimationListener() {
		            
		            @Override
		            public void onAnimationStart(Animation animation) {
		            }

		            @Override
		            public void onAnimationRepeat(Animation animation) {
		            }

		            @Override
		            public void onAnimationEnd(Animation animation) {
		            	findViewById(R.id.loading).setBackgroundResource(R.drawable.logo);
		        		findViewById(R.id.loadingprogress).setVisibility(View.VISIBLE);
		        		initRalnevan();
		            }
		        });
				break;
			}
		}
	}

	// Shows the navigation bar as soon as the settings say there is one, and keeps polling until
	// loading reports finished.
	private class NaviBarLoader {
		/**
		 * If process does not already report finished, schedules a task every checkInterval ms
		 * that reloads web settings and cancels itself once process returns true; the key must
		 * parse as a long. Each tick with a bar present posts another show, which rebuilds the
		 * buttons. Timer.schedule throws IllegalStateException on a cancelled timer; that
		 * exception is caught and no polling starts.
		 */
		public void checkShow() {
			if (!process()) {
				final Long checkInterval = Long.valueOf(Prefs.getPrefs().get("checkInterval"));
				try {
					getTimer().schedule(new TimerTask() {
						public void run() {
							Prefs.getPrefs().loadWebSettings();
							if (process()) {
								cancel();
							}
						}
					}, checkInterval, checkInterval);
				} catch (IllegalStateException e) {
				}
			}
		}

		/**
		 * Copies size, colour, gravity and layout params from the template button. getTextSize is
		 * in pixels, so setting it back with COMPLEX_UNIT_PX keeps the same size.
		 */
		private Button createButton(Button src) {
			Button newBtn = new Button(NaviBox.this);
			newBtn.setLayoutParams(src.getLayoutParams());
			newBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, src.getTextSize());
			newBtn.setTextColor(src.getTextColors());
			newBtn.setGravity(src.getGravity());
			newBtn.setPadding(0, 0, 0, 0);
			newBtn.setBackgroundResource(R.drawable.btnmore);
			return newBtn;
		}

		/**
		 * Can run on the timer thread, so show is posted to the UI thread. The return value says
		 * whether settings loading has finished, whether or not a bar was shown.
		 */
		private boolean process() {
			Prefs prefs = Prefs.getPrefs();
			if (prefs.hasNaviBar()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						show();
					}
				});
			}
			return prefs.isLoadFinished();
		}

		/**
		 * Each entry of getNaviBtns is read as a label, a button drawable name, a page background
		 * drawable name and a URL. Child 0 of btn_list is kept as is.
		 */
		private void show() {
			mNaviBar.setVisibility(HorizontalScrollView.VISIBLE);
			Prefs prefs = Prefs.getPrefs();
			updateLocale(prefs.getLocale());
			final boolean isShowBackground = prefs.isShowBackground();
			ViewGroup btnList = (ViewGroup) findViewById(R.id.btn_list);
			// after a logout and login the bar is built again: the buttons of the earlier login go
			btnList.removeViews(1, btnList.getChildCount() - 1);
			List<String[]> naviBtns = prefs.getNaviBtns();
			Button baseBtn = (Button) findViewById(R.id.base_btn);
			Resources res = getResources();
			String pkg = getPackageName();
			for (String[] btnInfo: naviBtns) {
				Button btn = createButton(baseBtn);
				btn.setText(btnInfo[0]);
				btn.setBackgroundResource(res.getIdentifier(btnInfo[1], "drawable", pkg));
				btnList.addView(btn);
				// getIdentifier returns 0 when no drawable has that name.
				final int bgImgId = res.getIdentifier(btnInfo[2], "drawable", pkg);
				final String url = btnInfo[3];
				Uri uri = Uri.parse(url);
				// A path starting with /clientchat gets a button with no click action.
				if (!uri.getPath().startsWith("/clientchat")) {
					btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Centres the tapped button in the bar. With a bar width of 720 and a
							// 120 wide button at left 600, it scrolls to 600 - 300 = 300.
							mNaviBar.smoothScrollTo(view.getLeft() - (mNaviBar.getWidth() - view.getWidth()) / 2, view.getTop());
							if (isShowBackground) {
								mWebBox.setBackgroundResource(bgImgId);
							}
							mWebBox.loadUrl(url);
						}
					});
				}
			}
			// When the bar should not start at the left, the scroll to the right end is posted so
			// it runs after the new buttons are laid out.
			if (!prefs.isShowLeft()) {
				mNaviBar.post(new Runnable() {
					@Override
					public void run() {
						mNaviBar.fullScroll(View.FOCUS_RIGHT);
					}
				});
			}
		}

		/**
		 * Changes the app-wide resource configuration, so later getString calls and the venuslang
		 * bridge follow the chosen locale; a null locale leaves it unchanged.
		 */
		private void updateLocale(Locale locale) {
			if (locale != null) {
				Resources resources = getResources();
				Configuration config = resources.getConfiguration();
				config.locale = locale;
				resources.updateConfiguration(config, resources.getDisplayMetrics());
			}
		}
	}

	// Runs off the UI thread and loads the web settings. Then, on the UI thread, it either shows a
	// network error whose confirm quits the app, or configures the WebView and opens the upgrade
	// page when an upgrade is needed, else the top page.
	private class Initializer implements Runnable {
		@Override
		public void run() {
			final Prefs prefs = Prefs.getPrefs();
			prefs.loadWebSettings();
			if (prefs.isLoadError()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showAlertBox(R.string.error_notice, R.string.require_network,
								R.string.quit, 1, "1");
					}
				});
			} else {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setupWebBox();
						mWebBox.loadUrl(prefs.isNeedUpgrade() ? prefs
								.getUpgradePageUrl() : prefs.getTopPageUrl());
					}
				});
			}
		}
	}

    // Fades the splash in over 500 ms and queues LOADING_OVER for 1000 ms later, after which
    // VenusHandler fades it out.
    private void showLoading() {
        Animation animation = new AlphaAnimation(0, 1);
        animation.setDuration(500);
        findViewById(R.id.loading).startAnimation(animation);
        mHandler.sendMessageDelayed(mHandler.obtainMessage(LOADING_OVER), 1000);
    }

}
