/*
 * Shows the user's friends in a list built in code, and offers an invite chooser from the header's
 * right button. Rows come from the JSON array held in json: posting UPDATE_VIEWS makes
 * updateHandler turn each entry into a Friend, add it to the adapter, refresh the list and close
 * the loading dialog. Tapping a row checks the network first.
 */
package com.telvalor.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telvalor.R;
import com.telvalor.model.Friend;
import com.telvalor.model.Listmania;
import com.telvalor.utils.FriendsAdapter;
import com.telvalor.utils.Utility;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsActivity extends bbActivity {
	private static final String TAG = "FriendsActivity";


	ListView listmaniaListView;
	ArrayList<Listmania> mListmaniaList;

	/**
	 * Read by updateListView, so it must hold the friend objects before UPDATE_VIEWS is posted.
	 */
	private JSONArray json;
	private ArrayList<Listmania> mListmaniaWholeList;

	private FriendsAdapter mFriendsAdapter;
	private boolean loading = false;
	private int currentPage = 1;
	private ListView friendsList;

	protected static final int UPDATE_VIEWS = 111;
	Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// request was completed
			if (msg.what == UPDATE_VIEWS) {
				updateListView();
			}

		}

	};
	private View.OnClickListener sharelistener = new View.OnClickListener() {
		public void onClick(View v) {
			InviteFacebook();
		}
	};

	private void InviteFacebook() {

		// invite_items labels and invite_values keys are parallel arrays: the tapped index selects
		// the key, so both need the same order and length. Keys other than "facebook" or "email"
		// are only logged.
		new AlertDialog.Builder(this).setTitle(R.string.tellafriend).setItems(
				R.array.invite_items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String[] target_values = getResources()
								.getStringArray(R.array.invite_values);
						FlurryAgent
								.logEvent("Invite via " + target_values[which]);
						if (target_values[which].equals("facebook")) {
							inviteFacebook();
						} else if (target_values[which].equals("email"))
							recommend();
					}
				}).create().show();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loading = false;
		friendsList = new ListView(getApplicationContext());
		// A cache colour hint of 0 is transparent, so rows don't paint a solid background while
		// scrolling.
		friendsList.setCacheColorHint(0);
		friendsList.setOnItemClickListener(friendsItemListener);
		// The shared header button is relabelled and reskinned to open the invite chooser.
		setTopRightButton(getString(R.string.tellafriend));
		findViewById(R.id.btn_header_r).setBackgroundDrawable(
				getResources().getDrawable(R.drawable.btm_left));
		findViewById(R.id.btn_header_r).setOnClickListener(sharelistener);

		mFriendsAdapter = new FriendsAdapter(getApplicationContext(),
				R.layout.frienditem);
		friendsList.setAdapter(mFriendsAdapter);
		setBody(friendsList);
		setHeader("My friends");

	}

	private void inviteFacebook() {
	}

	/**
	 * arg2 is the tapped row position; when offline the error dialog is opened with false, so the
	 * activity stays open.
	 */
	AdapterView.OnItemClickListener friendsItemListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			if (Utility.isNetworkConnected(getBaseContext())) {
				showFriendDetails(arg2);
			} else {
				showNetworkErrorDialog(false);
			}
		}

	};
	private void showFriendDetails(int i){
	}
	private void updateListView() {
		Log.d(TAG, " List size: " + json.length());
		// An entry missing "name", "uid" or "pic_big" throws JSONException; it is printed and
		// skipped while the loop goes on. The uid is read but used only in the log line.
		for (int i = 0; i < json.length(); i++)
			try {
				JSONObject friend = json.getJSONObject(i);
				Friend f = new Friend();
				f.name = friend.getString("name");
				long l = friend.getLong("uid");
				f.picture = friend.getString("pic_big");
				Log.d(TAG, json.getJSONObject(i).getLong("uid")
						+ json.getJSONObject(i).getString("pic_big"));
				mFriendsAdapter.add(f);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		// Refreshes once after all the adds instead of once per friend.
		mFriendsAdapter.notifyDataSetChanged();
		dismissLoadingDialog();
	}

}
