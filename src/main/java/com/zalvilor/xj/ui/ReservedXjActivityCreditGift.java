/*
 * Shows the user's nickname, credit and exchange values, and lets two header areas toggle pop-up
 * panels inside a shared content area: one panel for a transaction log and one for a phone-fare
 * recharge form. A background thread posts a refresh message to the main-thread Handler at start
 * and then every fifty seconds, or sooner when woken through the shared lock object, and the
 * Handler writes the cached strings into the text views. That thread starts only when a stored
 * uuid is present, and onDestroy clears its flag, interrupts it and joins it. The worker threads
 * touch no views; they post Handler messages instead.
 */
package com.zalvilor.xj.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvilor.xj.R;
import com.zalvilor.xj.mw.XjUtility;

import java.util.ArrayList;

public class ReservedXjActivityCreditGift extends Activity {
	/**
	 * Refresh period in milliseconds: 50 * 1000 = 50,000, so fifty seconds between posts unless
	 * the loop is woken early.
	 */
	public static final int UPDATE_INTERVAL_LAYOUT_MAIN = (50 * 1000);
	/**
	 * Message codes for mSwitchHandlerMain; they only need to differ from each other.
	 */
	static final int MSG_UPDATE_LAYOUT_RESERVED = 4097;
	static final int MSG_UPDATE_LAYOUT_TRANSACTION_LOG = 4098;
	
	LayoutInflater mInflater = null;
	
	LinearLayout mLayoutPopRechargePhoneFare = null;
	LinearLayout mLayoutPopTransactionLog = null;
	/**
	 * At most one pop-up is shown at a time, because each click handler sets its own flag and
	 * clears the other, so the two flags are never both true.
	 */
	boolean bIsPopedRechargePhoneFare = false;
	boolean bIsPopedTransactionLog = false;
	
	RelativeLayout mLayoutContent = null;
	
	Thread mReservedUpdateThread = null;
	/**
	 * Volatile so that the loop on the refresh thread sees the write from onDestroy without
	 * holding a lock.
	 */
	volatile boolean bReservedUpdateThreadStarted = false;
	/**
	 * Monitor shared by the refresh loop's timed wait and by notifyUpdate; it is created in
	 * onCreate before the thread that uses it is started.
	 */
	Object mReservedUpdateObject = null;
	
	String mUuid = "";
	
	String mCredit = "";
	String mExchange = "";
	String mNickName = "";
	
	String mRechargedPhoneNumber = "";
	String mRechargedAmount = "";
	
	ArrayList mTransactionList = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {   
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);  
    	setContentView(R.layout.layout_reserved_credit_gift);
    	        
        mInflater = getLayoutInflater();
        mReservedUpdateObject = new Object();
        
        // Both pop-up panels are inflated once with no parent and then reused; each is attached to
        // mLayoutContent only while it is shown.
        mLayoutPopRechargePhoneFare = (LinearLayout)mInflater.inflate(R.layout.layout_reserved_pop_recharge_phone_fare, null);
        setPopRechargePhoneFareClick(mLayoutPopRechargePhoneFare);
        
        mLayoutPopTransactionLog = (LinearLayout)mInflater.inflate(R.layout.layout_reserved_pop_transaction, null);
        bIsPopedRechargePhoneFare = false;
        bIsPopedTransactionLog = false;
        
        mLayoutContent = (RelativeLayout)findViewById(R.id.layout_content);
        
        RelativeLayout layoutTransactionLog = (RelativeLayout)findViewById(R.id.sublayout_credit);
        layoutTransactionLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mLayoutPopTransactionLog != null) {
					// Clearing the content area first removes whichever panel is showing, so a
					// second click on the same header just closes it.
					mLayoutContent.removeAllViews();
					if (bIsPopedTransactionLog) {
						bIsPopedTransactionLog = false;
						bIsPopedRechargePhoneFare = false;
					}
					else {
						bIsPopedTransactionLog = true;
						bIsPopedRechargePhoneFare = false;
						// The log is fetched off the main thread, and its result arrives as
						// MSG_UPDATE_LAYOUT_TRANSACTION_LOG.
						new Thread(runnableGetTransactionLog).start();	//Get Transaction Log
						mLayoutContent.addView(mLayoutPopTransactionLog);
					}
				}
			}
        });
        
        RelativeLayout layoutRechargePhoneFare = (RelativeLayout)findViewById(R.id.sublayout_exchange);
        layoutRechargePhoneFare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (mLayoutPopRechargePhoneFare != null) {
					mLayoutContent.removeAllViews();
					if (bIsPopedRechargePhoneFare) {
						bIsPopedRechargePhoneFare = false;
						bIsPopedTransactionLog = false;
					}
					else {
						bIsPopedRechargePhoneFare = true;
						bIsPopedTransactionLog = false;
						mLayoutContent.addView(mLayoutPopRechargePhoneFare);
					}
				}
			}
        });
        
        // The refresh loop runs only when the stored uuid is non-empty. With an empty uuid the
        // thread is never created and mReservedUpdateThread stays null, which onDestroy checks
        // for.
        mUuid = XjUtility.loadSharedPreferencesString("uuid", this);
        if (mUuid.equals("")) {
        	Log.e("Test", "ActivityReserved mUuid get failed!");
        }
        else {
        	mReservedUpdateThread = new Thread(runnableReservedUpdate);
        	// The flag is set before start so that the loop's first condition check passes.
        	bReservedUpdateThreadStarted = true;
        	mReservedUpdateThread.start();
        }
    }
    
	@Override
	protected void onDestroy() {
		// The interrupt cuts the refresh loop's current wait short, so join returns at once.
		bReservedUpdateThreadStarted = false; 
		if (mReservedUpdateThread != null) {
			mReservedUpdateThread.interrupt();
			// Joining waits for the loop to see the cleared flag and exit; if this thread is
			// itself interrupted while waiting, the interrupt is rethrown unchecked.
			try {
				mReservedUpdateThread.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		
		super.onDestroy();
	}
	
	Runnable runnableGetTransactionLog = new Runnable() {
		@Override
		public void run() {
			// The null check covers a list that has not been created yet; an existing list is
			// emptied before the log view is rebuilt.
			if (mTransactionList != null) {
				mTransactionList.clear();
			}
	        
	        Message msg = new Message();
        	msg.what = MSG_UPDATE_LAYOUT_TRANSACTION_LOG;
        	mSwitchHandlerMain.sendMessage(msg);
		}
	};
	
	Runnable runnableRechargePhoneFare = new Runnable() {
		@Override
		public void run() {
		}
	};
	
	/**
	 * Wires the recharge button inside the given panel. The text fields are looked up on each
	 * click, so their contents are read at that moment.
	 */
	void setPopRechargePhoneFareClick(LinearLayout layoutRechargePhoneFare) {
		Button btnRecharge = (Button)layoutRechargePhoneFare.findViewById(R.id.btn_recharge);
		btnRecharge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				EditText editTextRechargedPhoneNumber = (EditText)layoutRechargePhoneFare.findViewById(R.id.editText_recharged_phone_number);
				mRechargedPhoneNumber = editTextRechargedPhoneNumber.getText().toString();
				EditText editTextRechargedAmount = (EditText)layoutRechargePhoneFare.findViewById(R.id.editText_recharged_amount);
				mRechargedAmount = editTextRechargedAmount.getText().toString();
				Log.i("Test", "mRechargedPhoneNumber = " + mRechargedPhoneNumber
								+ ", mRechargedAmount = " + mRechargedAmount);
				// The entered values reach the worker through the two fields, not as arguments.
				new Thread(runnableRechargePhoneFare).start();
			}
		});
	}
	
	Runnable runnableReservedUpdate = new Runnable() {
		@Override
		public void run() {
			// Each pass posts a refresh first, so the views update as soon as the thread starts,
			// and then waits up to UPDATE_INTERVAL_LAYOUT_MAIN before checking the flag again.
			while (bReservedUpdateThreadStarted) {
				Message msg = new Message();
				msg.what = MSG_UPDATE_LAYOUT_RESERVED;
				mSwitchHandlerMain.sendMessage(msg);
				Log.i("Update", "runnableMainUpdate");
		       	synchronized(mReservedUpdateObject) {
		       		try {
		       			// wait releases the monitor while sleeping. An interrupt is only logged,
		       			// and the loop goes on while the flag is set.
		       			mReservedUpdateObject.wait(UPDATE_INTERVAL_LAYOUT_MAIN);
		       		} catch (InterruptedException e) {
		       			e.printStackTrace();
		       		}
		       	}
			}
		}
	};
	
	/**
	 * Wakes the refresh loop early from its timed wait so the next refresh message comes sooner.
	 * The notify runs on a short-lived thread, so the caller never blocks on the monitor. If the
	 * loop is not waiting at that moment, the notify has no effect and the next refresh comes at
	 * the normal interval.
	 */
	void notifyUpdate() {
		Thread threadReservedUpdateNotify = new Thread() {
			public void run() {
				synchronized(mReservedUpdateObject) {
					mReservedUpdateObject.notify();
				}	
			};
		};
		threadReservedUpdateNotify.start();
		 
		return;
	}
	
	/**
	 * Bound to the Looper of the thread that builds the activity, so all view updates run there;
	 * message codes not listed are ignored.
	 */
	Handler mSwitchHandlerMain = new Handler() {
    	@Override
		public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
    		case MSG_UPDATE_LAYOUT_RESERVED:
    			// Shows the cached nickname, credit and exchange strings, which start empty.
    			updateLayoutReserved(mNickName, mCredit, mExchange);
				break;
    		case MSG_UPDATE_LAYOUT_TRANSACTION_LOG:
    			if (mLayoutPopTransactionLog != null) {
    				updateLayoutTransactionLog(mLayoutPopTransactionLog, mTransactionList);
    			}
    			break;
			default:
				break;
    		}
		}
	};
	
	/**
	 * Each view is null-checked, so a layout that lacks one of these ids skips that field instead
	 * of failing.
	 */
	private void updateLayoutReserved(String nickName, String credit, String exchange) {
		TextView textViewNickName = (TextView)findViewById(R.id.textView_nick_name);
		if (textViewNickName != null) {
			textViewNickName.setText(nickName);
		}
		
		TextView textViewCredit = (TextView)findViewById(R.id.textView_credit_content);
		if (textViewCredit != null) {
			textViewCredit.setText(credit);
		}
		
		TextView textViewExchange = (TextView)findViewById(R.id.textView_exchange_content);
		if (textViewExchange != null) {
			textViewExchange.setText(exchange);
		}
	}
	
	/**
	 * Does nothing unless both the panel and the list exist; when they do, it empties the log
	 * container inside the panel.
	 */
	private void updateLayoutTransactionLog(LinearLayout layoutTransaction, ArrayList arrayListTransaction) {
		if (layoutTransaction != null && arrayListTransaction != null) { 
			LinearLayout sublayoutTransaction = (LinearLayout)layoutTransaction.findViewById(R.id.sublayout_transaction_log);
			sublayoutTransaction.removeAllViews();
		}
	}

}
