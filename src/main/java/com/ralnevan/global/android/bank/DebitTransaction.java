/*
 * Moves a debit transaction between server-side states and reports each outcome to the analytics
 * manager and to the caller's callback. The instance methods for cancel, open, close and authorize
 * all go through putToNextState, which sends a credentialed PUT and parses the JSON reply into a
 * Transaction. A failed cancel marks the instance dead. After that, open, close and authorize fail
 * at once without sending a request. A successful close also refreshes the balance, while the
 * static cancelTransaction goes through Debit and only logs the result.
 */
package com.ralnevan.global.android.bank;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.RalnevanImpl.RalnevanState;
import com.ralnevan.global.android.webview.BankHttpResponseHandler;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;
import com.ralnevan.global.android.logging.Logger;
import com.ralnevan.ww.android.network.HttpRequest;
import com.ralnevan.ww.android.network.NetworkClient;
import com.ralnevan.ww.android.network.lang.InvalidCredentialsConfigurationException;
import com.ralnevan.ww.android.network.util.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DebitTransaction {
	/**
	 * Reported to analytics as the second value next to the id argument whenever a state request
	 * succeeds or fails.
	 */
	protected String transactionId;
	protected IBankAnalyticsManager analyticsManager;
	/**
	 * Set only in the cancel error path. Once true, open, close and authorize report a
	 * dead-transaction error without contacting the server, and nothing in this class resets it.
	 */
	protected boolean transactionDead = false;
	
	/**
	 * Cancels without a caller callback: success and failure are only logged, so no caller is told
	 * which one happened.
	 */
	public static void cancelTransaction(final String transactionId) {
		Debit.cancelTransaction(transactionId, new Debit.OnProcessTransactionComplete() {
			public void onSuccess(Transaction transaction) {
				Logger.debug("DebitTransaction", "cancelTransaction - cancel success");
			}
			public void onError(com.ralnevan.global.android.lang.Error error) {
				Logger.error("DebitTransaction", "cancelTransaction - cancel error", error);
			}			
		});
	}
	
	/**
	 * Unlike the other transitions, cancel does not check transactionDead, so it is still sent for
	 * a dead transaction. A failure here is what makes the instance dead.
	 */
	public final void cancelTransaction(final String id, final Debit.OnProcessTransactionComplete callback) {
		try {
			putToNextState(id, "cancel", new DebitImpl.DebitTransactionCallback() {

				@Override
				public void onSuccess(Transaction transaction) {
					DebitImpl.getAnalyticsManager().reportCancelTransactionOk(id, transactionId);
					Logger.verbose("DebitTransaction", "cancelTransaction onSuccess "+transaction.toJson());
					callback.onSuccess(transaction);
				}

				@Override
				public void onError(com.ralnevan.global.android.lang.Error error) {
					Logger.error("DebitTransaction", "create - cancel error", error);
					// Blocks later open, close and authorize calls on this same instance.
					transactionDead = true;
					DebitImpl.getAnalyticsManager().reportCancelTransactionFail(id, transactionId, error.getMessage());
					callback.onError(error);
				}
				
			});
		}
		catch(RuntimeException e){
			// A runtime exception thrown while the request is set up becomes a process-failure
			// error, so the caller still gets an onError instead of an exception.
			Logger.error("DebitTransaction", "create - cancel exception", e);
			DebitImpl.getAnalyticsManager().reportCancelTransactionFail(id, transactionId, e.getMessage());
			callback.onError(new Error(ErrorMap.BANK_ERROR_PROCESS_FAILURE, e));
		}
	}
	
	public final void openTransaction(final String id, final Debit.OnProcessTransactionComplete callback) {
		try {
			Logger.debug("DebitTransaction", "openTransaction - start");
			// Checked before any network work, so a transaction whose cancel failed is never sent
			// to the open state.
			if (transactionDead) {
				DebitImpl.getAnalyticsManager().reportOpenTransactionFail(id, null, "Attempt to use dead transaction");
				callback.onError(new Error(ErrorMap.BANK_ERROR_DEAD_TRANSACTION));
				return;
			}
				
			putToNextState(id, "open", new DebitImpl.DebitTransactionCallback() {
				@Override
				public void onSuccess(Transaction transaction) {
					Logger.verbose("DebitTransaction", "openTransaction onSuccess "+transaction.toJson());
					DebitImpl.getAnalyticsManager().reportOpenTransactionOk(id, transactionId);
					callback.onSuccess(transaction);
				}
				
				@Override
				public void onError(Error error) {
					Logger.error("DebitTransaction", "openTransaction - error", error);
					DebitImpl.getAnalyticsManager().reportOpenTransactionFail(id, transactionId, error.getMessage());
					callback.onError(error);
				}
			});
		}
		catch(RuntimeException e){
			Logger.error("DebitTransaction", "openTransaction - exception", e);
			DebitImpl.getAnalyticsManager().reportOpenTransactionFail(id, null, e.getMessage());
			callback.onError(new Error(ErrorMap.BANK_ERROR_PROCESS_FAILURE, e));
		}
	}
	
	public final void closeTransaction(final String id, final Debit.OnProcessTransactionComplete callback) {
		try {
			Logger.debug("DebitTransaction", "closeTransaction - start");
			if (transactionDead) {
				DebitImpl.getAnalyticsManager().reportCloseTransactionFail(id, null, "Attempt to use dead transaction");
				callback.onError(new Error(ErrorMap.BANK_ERROR_DEAD_TRANSACTION));
				return;
			}
			
			// The state name here is "closed" rather than "close", and it is sent as given in the
			// query string.
			putToNextState(id, "closed", new DebitImpl.DebitTransactionCallback() {
				@Override
				public void onSuccess(Transaction transaction) {
					Logger.verbose("DebitTransaction", "closeTransaction onSuccess "+transaction.toJson());
					DebitImpl.getAnalyticsManager().reportCloseTransactionOk(id, transactionId);
					Balance.refreshBalance(); //we must reload the balance
					callback.onSuccess(transaction);
				}
				
				@Override
				public void onError(Error error) {
					Logger.error("DebitTransaction", "closeTransaction - error", error);
					DebitImpl.getAnalyticsManager().reportCloseTransactionFail(id, transactionId, error.getMessage());
					callback.onError(error);
				}
			});
		}
		catch(RuntimeException e){
			Logger.error("DebitTransaction", "closeTransaction - exception", e);
			DebitImpl.getAnalyticsManager().reportCloseTransactionFail(id, null, e.getMessage());
			callback.onError(new Error(ErrorMap.BANK_ERROR_PROCESS_FAILURE, e));
		}
	}
	
	public final void authorizeTransaction(final String id, final Debit.OnProcessTransactionComplete callback) {
		try {
			Logger.debug("DebitTransaction", "authorizeTransaction - start");
			if(transactionDead) {
				// Unlike open and close, the dead-transaction report here passes transactionId
				// instead of null.
				DebitImpl.getAnalyticsManager().reportAuthorizeTransactionFail(id, transactionId, "Attempt to use dead transaction");
				callback.onError(new Error(ErrorMap.BANK_ERROR_DEAD_TRANSACTION));
				return;
			}
			
			putToNextState(id, "authorized", new DebitImpl.DebitTransactionCallback() {
				@Override
				public void onSuccess(Transaction transaction) {
					Logger.verbose("DebitTransaction", "authorizeTransaction onSuccess "+transaction.toJson());
					DebitImpl.getAnalyticsManager().reportAuthorizeTransactionOk(id, transactionId);
					callback.onSuccess(transaction);
				}
				
				@Override
				public void onError(Error error) {					
					DebitImpl.getAnalyticsManager().reportAuthorizeTransactionFail(id, transactionId, "Exception: "+error.getMessage());
					Logger.error("DebitTransaction", "authorizeTransaction - error", error);
					callback.onError(error);
				}
			});
		}
		catch(RuntimeException e){
			Logger.error("DebitTransaction", "authorizeTransaction - exception", e);
			e.printStackTrace();
			DebitImpl.getAnalyticsManager().reportAuthorizeTransactionFail(id, transactionId, "Exception: "+e.getMessage());
			callback.onError(new Error(ErrorMap.BANK_ERROR_PROCESS_FAILURE, e));
		}
	}
	
	private static void putToNextState(final String id, String stateName, final DebitImpl.DebitTransactionCallback callback) {
		final String path =  "bank/debit/@app/" + id + "?state=" + stateName;
		try {
			NetworkClient client = RalnevanState.createDefaultConnection().getClient(2);
			client.setCredentials(NetworkUtils.createCredentials(RalnevanState.getConfig().getCredentialConfig(), Ralnevan.getInstance().getAppKey()));
			
			HttpRequest request = new HttpRequest();
			request.setMethod("PUT");
			request.setPath(path);
			
			BankHttpResponseHandler handler = new BankHttpResponseHandler(client, request) {
				@Override
				public void onSuccess(JSONObject response) {
					Logger.verbose("RalnevanJsonHttpResponseHandler", "putToNextState onSuccess "+(response == null ? "<no response>" : response.toString()));
					
					// The reply is parsed into a fresh Transaction, and a parse failure becomes an
					// invalid-data error instead of a success.
					final Transaction trans = new Transaction();
					try {
						trans.setFromJson(response);
						callback.onSuccess(trans);
					} catch (JSONException exception) {
						Logger.error("RalnevanJsonHttpResponseHandler", "Parse error", exception);
						callback.onError(new Error(ErrorMap.INVALID_DATA, exception));
					}
				}
				
				@Override
				public void onError(Error error, JSONObject response) {
					Logger.error("RalnevanJsonHttpResponseHandler", "putToNextState error "+(response == null ? "<no response>" : response.toString()), error);
					callback.onError(error);
				}
			};

			client.send(request, handler);
		} catch (InvalidCredentialsConfigurationException e) {
			Logger.error("DebitTransaction", "putToNextState exception:"+e, e);              
			callback.onError(new Error(ErrorMap.BANK_ERROR_INVALID_CREDENTIALS, e));
		}
	}
}
