/*
 * Drives one RalnevanWebView through a stack of experiences and tabs. onCreate builds the view
 * with a bridge client and a progress client that both feed the document loader, then either
 * restores the view and experience stack from a saved Bundle or starts an empty stack. The present
 * methods look up an Experience and Tab in the config, apply background and cache settings, and
 * ask the document loader to load the tab. Only after a successful load do they push onto the
 * stack, commit it and tell the listener. Back navigation pops tabs or experiences and reloads
 * from web view history by a negative offset, or asks the page to handle the exit. Most methods
 * use fields set only in onCreate, so it must run first.
 */
package com.ralnevan.global.android.ui.webview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ralnevan.global.android.JsApiTunnelHandlers;
import com.ralnevan.global.android.ScriptEvaluator;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.global.android.ui.webview.BridgeWebViewClient.BridgeCallback;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewArchFactory.PresentedState;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewDocumentLoader.LoadCallback;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewDocumentLoader.Status;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Experience;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewExperience.Tab;
import com.ralnevan.ww.android.ui.mobageweb.RalnevanWebView;

import java.util.List;

import org.json.JSONObject;

final class ClassicWebViewArch implements ScriptEvaluator, RalnevanWebViewArchFactory.ArchContract {
	private RalnevanWebView webView = null;
	private RalnevanWebViewDocumentLoader documentLoader = null;
	private RalnevanWebViewConfig config = null;
	private RalnevanWebViewArchFactory.ArchCallback archCallback = null;
	private RalnevanWebViewArchFactory.ArchListener archListener = null;
	/**
	 * Tab and experience history; written under "experience-stack" on save and read back in
	 * onCreate, and every change is followed by commit().
	 */
	private RalnevanWebViewExperienceStack experienceStack = null;
	
	@Override
	public final void onCreate(Bundle savedInstanceState, final Activity activity, RalnevanWebViewConfig config, RalnevanWebViewArchFactory.ArchListener l, RalnevanWebViewArchFactory.ArchCallback c) {
		Logger.info("RalnevanWebViewArchClassic", "Classic - onCreate");
		
		this.config = config;
		
		this.archCallback = c;
		this.archListener = l;
		// The callback is required: the progress client, the loaders and popExperience all call it
		// without a null check.
		if (archCallback == null) throw new RuntimeException("Arch callback passed to Classic is null!");
		
		boolean wasSavedStateFound = savedInstanceState != null;
		
		// RalnevanWebView has to be created even if the state was saved as we have to call restoreState on it
		webView = new RalnevanWebView(activity, new BridgeWebViewClient(new BridgeCallback() {
			@Override
			public final void onBridgeMessage(final String message) {
				try {
					// Registers this instance as the static delegate target before handling, so
					// calls routed through WebViewArchDelegate by the message handlers act on this
					// arch; any failure is only logged.
					WebViewArchDelegate.setArchImpl(ClassicWebViewArch.this);
					JsApiTunnelHandlers.handleMessages(ClassicWebViewArch.this, webView.getTunnelClient(), message);
				} catch (Exception e) {
					Logger.warn("RalnevanWebViewArchClassic", "Failed to send messages to tunnel client", e);
				}
			}
			
			@Override
			public final void onError(int errorCode, String description) {
				// Load errors reported by the web view client go to the document loader, which
				// decides how the pending load fails.
				documentLoader.onReceivedError(errorCode, description);
			}
		}), new WebChromeClient() {
			@Override
			public final void onProgressChanged(WebView view, int newProgress) {
				// Once the activity is finishing, progress is no longer fed to the loader; a load
				// still in progress is cancelled and the progress indicator is hidden.
				if (activity.isFinishing()) {
					// remove any pending task from the DocumentLoader
					if (documentLoader.getStatus() == Status.Loading) {
						documentLoader.cancel();
					}
					
					archCallback.hideProgress();
				} else {
					// give feedback to DocumentLoader
					documentLoader.onProgressChanged(newProgress);
				}
			}
		});
		webView.setDrawingCacheEnabled(true);
		webView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);
		
		// setup our document loader
		documentLoader = new RalnevanWebViewDocumentLoader(webView);
		
		// let's now restore state if we were provided some, else let's make a new state
		if (wasSavedStateFound) {
			Logger.info("RalnevanWebViewArchClassic", "Classic - Restore from saved instance state.");
			
			webView.restoreState(savedInstanceState);
			
			// Reads the stack from the same key that onSaveInstanceState writes. The listener then
			// gets the restored top experience, its options, top tab, tab options and last tab, so
			// it can rebuild its UI without a reload.
			experienceStack = (RalnevanWebViewExperienceStack)savedInstanceState.getParcelable("experience-stack");
			
			// tell the listener about the restored state
			l.onPresented(PresentedState.RestoredWebView, webView, experienceStack.getTopExperience(),
					experienceStack.getExperienceOptions(), experienceStack.getTopTab(), experienceStack.getTabOptions(), experienceStack.getLastTab());
		} else {
			experienceStack = new RalnevanWebViewExperienceStack();
		}
	}
	
	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		Logger.info("RalnevanWebViewArchClassic", "Classic - onSaveInstanceState");
		
		// View state and stack are saved together because onCreate restores both from this Bundle.
		webView.saveState(outState);
		
		// save our experience stack
		outState.putParcelable("experience-stack", experienceStack);
	}
	
	@Override
	public final void onFinish() {
		Logger.info("RalnevanWebViewArchClassic", "Classic - onFinish");
		
		// The null check covers onFinish arriving before onCreate has built the loader.
		if (documentLoader != null) {
			documentLoader.cancel();
		}
	}
	
	@Override
	public final void presentExperience(final Activity activity, final String experienceName, final JSONObject options) {
		Logger.info("RalnevanWebViewArchClassic", "Classic - Present experience " + experienceName + " with options.");
		
		final Experience experience = (experienceName != null) ? config.getExperience(experienceName) : null;
		// A null name and a name unknown to the config both end in UNABLE_TO_LOAD_EXPERIENCE; the
		// listener is optional.
		if (experience == null) {
			Logger.error("RalnevanWebViewArchClassic", "The experience name " + experienceName + " is invalid!");
			if (archListener != null) {
				archListener.onError(new Error(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE));
			}
		} else {
			// save this as the stack is changed after load success
			final boolean presentingSameExperience = this.experienceStack.getTopExperience() == experience;
			
			// pick up the default Tab
			final Tab defaultTab = experience.getDefaultTab();
			if (defaultTab == null) {
				Logger.error("RalnevanWebViewArchClassic", "Experience " + experience.getName() + " has no default tab!");
				if (archListener != null) {
					archListener.onError(new Error(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE));
				}
			} else {
				// Background and cache mode are applied before loading starts and are not undone
				// if the load fails.
				applyExperienceStyle(experience, defaultTab);
				
				Logger.info("RalnevanWebViewArchClassic", "Attempting to load default tab " + defaultTab.getName() + " in experience " + experience.getName());
				
				final Experience loadedExperience = experience;
				// Stack and listener are touched only in onLoaded; on error the stack keeps its
				// previous top.
				documentLoader.loadTab(activity, defaultTab, new LoadCallback() {
					@Override
					public void onLoaded() {
						// if options is null, use the experience options from the stack
						final JSONObject useOptions = (options != null) ? options : experienceStack.getExperienceOptions();
						
						// The fallback options are read before push, so they are those of the
						// experience shown until now, not of the one just loaded. Tab options are
						// pushed as null.
						experienceStack.push(loadedExperience, useOptions, defaultTab, null);
						experienceStack.commit();
							
						if (archListener != null) {
							// The state comes from the flag captured before push, because after
							// push the top is always the loaded experience.
							archListener.onPresented((presentingSameExperience) ? PresentedState.PresentedTabInCurrentExperience
									: PresentedState.PresentedExperienceAndTab, getWebView(), loadedExperience, useOptions, defaultTab, experienceStack.getTabOptions(), experienceStack.getLastTab());
						}
					}
					
					@Override
					public void onError(Error e) {
						if (archListener != null) {
							archListener.onError(e);
						}
					}
				}, archCallback);
			}
		}
	}
	
	@Override
	public final void presentTab(final Activity activity, final String tabName, final JSONObject options) {
		Logger.info("RalnevanWebViewArchClassic", "Classic - Present tab " + tabName + " with options.");
		
		final Experience currentExperience = experienceStack.getTopExperience();
		// The tab is searched only in the top experience; with an empty stack the top is null, so
		// the lookup falls through to the sitemap.
		final Tab tab = (currentExperience != null) ? currentExperience.getTab(tabName) : null;
		if (tab != null) {
			// we found it in the current experience
			applyExperienceStyle(currentExperience, tab);
			
			Logger.info("RalnevanWebViewArchClassic", "Attempting to load tab " + tab.getName() + " in current experience (" + currentExperience.getName() + ")");
			
			final Tab loadedTab = tab;
			
			documentLoader.loadTab(activity, tab, new LoadCallback() {
				@Override
				public final void onLoaded() {
					// we keep the experience options from the top of the stack during a tab change
					final JSONObject experienceOptions = experienceStack.getExperienceOptions(); 
					
					// A tab change pushes a new entry for the same experience, so goBack can
					// return to the previous tab.
					experienceStack.push(currentExperience, experienceOptions, loadedTab, options);
					experienceStack.commit();
					
					if (archListener != null) {
						archListener.onPresented(PresentedState.PresentedTabInCurrentExperience, getWebView(), currentExperience, experienceOptions, loadedTab, options, experienceStack.getLastTab());
					}
				}
				
				@Override
				public final void onError(Error e) {
					if (archListener != null) {
						archListener.onError(e);
					}
				}
			}, archCallback);
		} else {
			// not in the current experience, let's find the other one which has it
			final String otherExperienceName = SitemapManager.getTabExperienceId(tabName);
			// The experience found through the sitemap is presented with null experience options
			// and the caller's tab options.
			if (otherExperienceName != null) {
				Logger.info("RalnevanWebViewArchClassic", "Found tab in experience " + otherExperienceName);
				presentExperienceWithTab(activity, otherExperienceName, null, tabName, options);
			} else {
				// tab does not exist
				Logger.error("RalnevanWebViewArchClassic", "No experience found containing tab named " + tabName + "!");
				if (archListener != null) {
					archListener.onError(new Error(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE));
				}
			}
		}
	}
	
	@Override
	public final void presentExperienceWithTab(final Activity activity, final String experienceName, final JSONObject experienceOptions, final String tabName, final JSONObject tabOptions) {
		Logger.info("RalnevanWebViewArchClassic", "Classic - Present experience " + experienceName + " with tab " + tabName + " and options");
		
		final Experience experience = (experienceName != null) ? config.getExperience(experienceName) : null;
		if (experience == null) {
			Logger.error("RalnevanWebViewArchClassic", "The experience name " + experienceName + " is invalid!");
			if (archListener != null) {
				archListener.onError(new Error(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE));
			}
		} else if (this.experienceStack.getTopExperience() == experience) {
			// we're already in this experience, just show the tab
			presentTab(activity, tabName, tabOptions);
		} else {
			// choose the tab which was requested
			final Tab tab = experience.getTab(tabName);
			// The name must belong to this experience; unlike presentExperience there is no
			// default tab fallback.
			if (tab == null) {
				// the requested tab was not found
				Logger.error("RalnevanWebViewArchClassic", "The tab named " + tabName + " does not exist in the experience named " + experienceName + "!");
				if (archListener != null) {
					archListener.onError(new Error(ErrorMap.UNABLE_TO_LOAD_EXPERIENCE));
				}
			} else {
				applyExperienceStyle(experience, tab);
				
				Logger.info("RalnevanWebViewArchClassic", "Attempting to load tab " + tab.getName() + " in experience " + experience.getName());
				
				final Experience loadedExperience = experience;
				documentLoader.loadTab(activity, tab, new LoadCallback() {
					@Override
					public final void onLoaded() {
						// Experience options are pushed as given, with no fallback to the stack,
						// so null stays null.
						experienceStack.push(loadedExperience, experienceOptions, tab, tabOptions);
						experienceStack.commit();
						
						if (archListener != null) {
							archListener.onPresented(PresentedState.PresentedExperienceAndTab, getWebView(), loadedExperience, experienceOptions, tab, tabOptions, experienceStack.getLastTab());
						}
					}
					
					@Override
					public final void onError(Error e) {
						if (archListener != null) {
							archListener.onError(e);
						}
					}
				}, archCallback);
			}
		}
	}
	
	/**
	 * Background choice, in order: transparent if the experience's flag resolves to true (Unset
	 * takes config.isDismissable()), else the experience's own color, else the config color.
	 */
	private void applyExperienceStyle(Experience experience, Tab tab) {
		configureCache(tab);
		
		// set background color of the document
		if (experience.getTransparentBackground().toBoolean(config.isDismissable())) {
			webView.setBackgroundColor(Color.argb(0, 0, 0, 0));
		} else {
			if (experience.getBackgroundColor() != null) {
				webView.setBackgroundColor(experience.getBackgroundColor());
			} else {
				webView.setBackgroundColor(config.getBackgroundColor());
			}
		}
	}
	
	// caching is always disabled, whatever the tab's setting
	private void configureCache(Tab tab) {
		Logger.info("RalnevanWebViewArchClassic", "Setting caching for tab " + tab.getName() + " to " + !tab.isCacheDisabled());
		
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}
	
	/**
	 * True when the stack is empty or the top experience is not full screen. Example: fullScreen
	 * Unset and config.isFullScreen() true gives false, so back on the last tab does nothing.
	 */
	private boolean shouldDismissImplicitly() {
		return this.experienceStack.getTopExperience() == null || !experienceStack.getTopExperience().getFullScreen().toBoolean(config.isFullScreen());
	}
	
	/**
	 * index is a negative history offset for the loader. Callers pop the stack first, so the tab
	 * reloaded and reported is the new top. Nothing is pushed, since the stack already reflects
	 * the change.
	 */
	private void reloadCurrentTab(int index) {
		configureCache(experienceStack.getTopTab());
		
		documentLoader.loadFromHistory(index, experienceStack.getTopTab(), new LoadCallback() {
			@Override
			public final void onLoaded() {
				final JSONObject experienceOptions = experienceStack.getExperienceOptions(); 
				if (archListener != null) {
					archListener.onPresented(PresentedState.PresentedTabInCurrentExperience, getWebView(),
							experienceStack.getTopExperience(), experienceOptions, experienceStack.getTopTab(), experienceStack.getTabOptions(), experienceStack.getLastTab());
				}
			}
			
			@Override
			public final void onError(Error e) {
				if (archListener != null) {
					archListener.onError(e);
				}
			}
		}, archCallback);
	}
	
	@Override
	public final void popExperience() {
		Logger.info("RalnevanWebViewArchClassic", "Classic - pop experience");
		
		// Leaving the last experience first offers the exit to the page with clientHandling true;
		// only if no script was injected is the window dismissed through the callback.
		if (this.experienceStack.isLastExperience()) {
			// should dismiss the window as we're going back to the main app
			Logger.info("RalnevanWebViewArchClassic", "Classic - last experience, handling exit or dismissing web view");
			if (!exitWebView(true)) {
				archCallback.dismissWindow(null);
			}
		} else {
			// The tab count is read before popping, so history goes back as many steps as the
			// removed experience had tabs. Example: three tabs gives reloadCurrentTab(-3).
			final int popStart = this.experienceStack.getTabCount(); 
			this.experienceStack.popExperience();
			this.experienceStack.commit();
			reloadCurrentTab(-popStart);
		}
	}
	
	/**
	 * Returns false only when there is no web view. It returns true even when nothing was popped,
	 * for example on the last tab of a full-screen experience.
	 */
	@Override
	public final boolean goBack() {
		Logger.info("RalnevanWebViewArchClassic", "Classic - go back (pop tab)");
		
		boolean handledBack = true;
		
		if (webView != null) {
			final int popStart = this.experienceStack.getTabCount(); 
			// Several tabs: pop one and step back one history entry. One tab: pop the whole
			// experience only if implicit dismissal applies. No tabs: offer exit to the page.
			if (popStart > 1) {
				// just pop the tab
				this.experienceStack.popTab();
				this.experienceStack.commit();
				reloadCurrentTab(-1);
			} else if (popStart == 1) {
				// pop the last tab only if we're supposed to do it implicitly
				if (shouldDismissImplicitly()) {
					Logger.info("RalnevanWebViewArchClassic", "Classic - pop the last tab in experience");
					popExperience();
				}
			} else {
				Logger.warn("RalnevanWebViewArchClassic", "Classic - no tabs left to pop!");
				exitWebView(false);
			}
		} else {
			handledBack = false;
		}
		
		return handledBack;
	}
	
	@Override
	public final RalnevanWebView getWebView() {
		return webView;
	}
	
	@Override
	public final Experience getCurrentExperience() {
		return experienceStack.getTopExperience();
	}
	
	@Override
	public final RalnevanWebViewDocumentLoader getDocumentLoader() {
		return documentLoader;
	}
	
	@Override
	public final void reloadDocument() {
		documentLoader.reload();
	}
	
	@Override
	public final void presentExperience(Activity activity, String experienceName) {
		presentExperience(activity, experienceName, null);
	}
	
	@Override
	public final boolean exitWebView(boolean clientHandling) {
		boolean requestDismiss = false;
		
		final Tab tab = this.experienceStack.getTopTab();
		// The page handles the exit only when a document is loaded, a top tab exists and that tab
		// handles exit; otherwise false is returned and the caller decides.
		if (documentLoader.isDocumentLoaded() && tab != null && tab.handlesExit()) {
			Logger.info("RalnevanWebViewArchClassic", "Have to exit web view, handle exit (implicit dismiss: " + shouldDismissImplicitly() + ")");
			
			// let the document handle the exit, falling back to dismissing the window
			final StringBuilder sb = new StringBuilder();
			// Builds a call to the first defined handler. Example: with clientHandling false and
			// no implicit dismissal the script is
			// "(JSUIWindow.handleExitWebView||window.handleExit||function(){})()". Otherwise
			// JSUIWindow.dismissWindow is tried before the empty function.
			sb.append("(JSUIWindow.handleExitWebView||window.handleExit")
			.append((clientHandling || shouldDismissImplicitly()) ? "||JSUIWindow.dismissWindow" : "")
			.append("||function(){})()");
			webView.injectScript(sb.toString());
			
			requestDismiss = true;
		}
		
		return requestDismiss;
	}
	
	@Override
	public final void dismissWindow(List<String> sourceList) {
		if (archCallback != null) {
			archCallback.dismissWindow(sourceList);
		} else {
			Logger.warn("RalnevanWebViewArchClassic", "No callback, unable to request web view dismiss!");
		}
	}
	
	@Override
	public final void quitApplication(final Activity activity) {
		if (archCallback != null) {
			archCallback.quitApplication(activity);
		} else {
			Logger.warn("RalnevanWebViewArchClassic", "No callback, unable to request application quit!");
		}
	}
	
	@Override
	public final void evaluateScriptWithFlag(final String script, final boolean mightBeError) {
		// Nothing is run in the page here: the text is only logged, and an error seen while a load
		// is in progress is also reported to the loader.
		if (mightBeError && documentLoader.getStatus() == Status.Loading) {
			documentLoader.onScriptError();
		}
		
		// print the script
		if (mightBeError) {
			Logger.error("RalnevanWebViewConsole", script);
		} else {
			Logger.verbose("RalnevanWebViewConsole", script);
		}
	}
	
	@Override
	public final void evaluateScript(String script) {
		Logger.verbose("RalnevanWebViewArchClassic", "Ralnevan webview sendMessage: " + script);
		// The script becomes one element of an array passed to Router.incomingMessages, so it must
		// already be a JavaScript expression such as JSON. Example: {"a":1} gives
		// javascript:Router.incomingMessages([{"a":1}]);. A null script gives an empty array;
		// escaping only replaces U+2028 and U+2029.
		this.webView.loadUrl("javascript:Router.incomingMessages([" + ((script == null) ? "" : RalnevanWebViewUtils.escapeForJs(script)) + "]);");
	}
}
