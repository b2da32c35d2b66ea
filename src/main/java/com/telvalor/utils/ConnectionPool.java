/*
 * Runs web requests one at a time on a dedicated background HandlerThread. processRequest wraps
 * the type, parameters and listener in a Request and posts it at the front of the handler queue.
 * The callback passes the Request to ProxyWebClient.execute and hands the returned stream to the
 * listener on that background thread. Because each new request goes to the front, the latest
 * request runs before those already waiting. execute uses the context from the most recent
 * processRequest call, which is held in a shared field.
 */
package com.telvalor.utils;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;

public class ConnectionPool {
	private static final String TAG = "Connectionpool";
	HandlerThread mConnectionsLooper;
	Handler mHandler;
	public final int MSG_REQUEST = 100;
	Context mContext;
	
	class Request {
		int reqType;
		HashMap<String, String> reqParams;
		IApiListener reqAPIListener;
		
		public Request (int type, HashMap<String, String> params, IApiListener apiListener) {
			this.reqType = type;
			this.reqParams = params;
			this.reqAPIListener = apiListener;
		}
	
	}
	
	public ConnectionPool() {
			mConnectionsLooper = new HandlerThread("store_looper");
			mConnectionsLooper.start();
			mHandler = new Handler(mConnectionsLooper.getLooper(),
					new IRequestCallback());
    }
	public void processRequest(int request_type,
			HashMap<String, String> parameters,
			IApiListener apiListener, Context context) {

		mContext = context;
		
		Log.d(TAG, "ProcessRequest");
		Request request = new Request(request_type, parameters, apiListener);
	
		
		Message msg = Message.obtain();
		msg.what = MSG_REQUEST;
		msg.obj = request;
		
		// If the message cannot be queued, the listener gets null on the calling thread instead of
		// a stream.
		boolean isMsgPlaced = mHandler.sendMessageAtFrontOfQueue(msg);
		if (isMsgPlaced){
			Log.d(TAG, "Request Placed at looper");
		}
		else {
			Log.d(TAG, "Failed placing the request");
			request.reqAPIListener.onComplete(null);
		}
	}

	/**
	 * Drops requests still waiting. A request already running continues and still calls its
	 * listener.
	 */
	public void clearQueue() {
		mHandler.removeMessages(MSG_REQUEST);
		Log.d(TAG, "CLEAR QUEUE");
	}
	
	class IRequestCallback implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REQUEST:
				Request request = (Request)msg.obj;
				Log.d(TAG, " the request type before execute: " + request.reqType);
				InputStream response = ProxyWebClient.execute(request.reqType , request.reqParams, mContext);
				if (request != null && request.reqAPIListener !=null) {
					request.reqAPIListener.onComplete(response);
				}
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	}
}
