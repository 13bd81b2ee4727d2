/*
 * Lets the user type a search keyword, lists matching earlier queries from the recent-suggestions
 * provider, and opens a shop, coupon or discount list screen with the query. onCreate reads the
 * hint, initial text and an extras bundle from the launching intent, and picks the target
 * component from the injected type. afterTextChanged then swaps the managed suggestion cursor on
 * every edit. The keyboard search action and a tapped suggestion both go through onSubmit, which
 * saves a non-empty query and starts the target with ACTION_SEARCH.
 */
package cn.dordator.lbs.app;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import cn.dordator.inject.InjectUri;
import cn.dordator.lbs.R;

import com.google.inject.Inject;

import roboguice.activity.RoboActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.search)
public class SearchActivity extends RoboActivity implements TextWatcher,
		AdapterView.OnItemClickListener,
		TextView.OnEditorActionListener {

	@InjectView(android.R.id.text1)
	private EditText searchInput;
	@InjectView(android.R.id.button1)
	private Button submitButton;
	@InjectView(android.R.id.list)
	private ListView resultList;

	/**
	 * Read from the launching URI's "type" parameter, falling back to "shop"; onCreate also turns
	 * any value other than coupon or discount into "shop".
	 */
	@InjectUri(def = "shop", value = "type")
	private String type;

	private ComponentName targetComponent;

	@Inject
	SearchRecentSuggestions suggestions;

	private static Uri suggestionsUri = Uri.parse("content://cn.dordator.lbs.ShopSuggestionProvider/suggestions");
	private Cursor cursor;
	private SimpleCursorAdapter adapter;
	private Bundle extras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before super.onCreate, which sets the @ContentView layout; a window feature
		// cannot be requested once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent.hasExtra("hintText")) {
			searchInput.setHint(intent.getStringExtra("hintText"));
		} else {
			searchInput.setHint("请输入关键词...");
		}

		if (intent.hasExtra("initText")) {
			searchInput.setText(intent.getStringExtra("initText"));
		} else {
			searchInput.setText("");
		}
		// Selecting the prefilled text lets the first keystroke replace it.
		searchInput.selectAll();

		if (intent.hasExtra("extras")) {
			extras = intent.getBundleExtra("extras");
		} else {
			extras = null;
		}

		if ("coupon".equals(type)) {
			targetComponent = new ComponentName("cn.dordator.lbs",
					"cn.dordator.lbs.app.CouponListActivity");
		} else if ("discount".equals(type)) {
			targetComponent = new ComponentName("cn.dordator.lbs",
					"cn.dordator.lbs.app.DiscountListActivity");
		} else {
			// 搜索店铺
			type = "shop";
			targetComponent = new ComponentName("cn.dordator.lbs",
					"cn.dordator.lbs.app.ShopListActivity");
		}

		// Unfiltered and newest first, so every saved query is listed until the user types.
		cursor = getContentResolver().query(suggestionsUri, null, null, null,
				"date desc");
		adapter = new SimpleCursorAdapter(this, R.layout.search_item, cursor,
				new String[] { SearchManager.QUERY }, new int[] { android.R.id.text1 });
		resultList.setAdapter(adapter);
		startManagingCursor(cursor);

		resultList.setOnItemClickListener(this);
		searchInput.addTextChangedListener(this);
		searchInput.setOnEditorActionListener(this);

		// The same button cancels when the box is blank and searches otherwise; afterTextChanged
		// keeps the label in step.
		if (TextUtils.isEmpty(searchInput.getText().toString().trim())) {
			submitButton.setText("取消");
		} else {
			submitButton.setText("搜索");
		}
	}

	public void onSubmit(View view) {
		final String query = searchInput.getText().toString().trim();
		if (TextUtils.isEmpty(query)) {
			finish();
		} else {
			suggestions.saveRecentQuery(query, null);
			// Finishing before the result screen starts keeps this screen off the back stack, so
			// Back from the results skips it.
			finish();
			Intent intent = new Intent(Intent.ACTION_SEARCH);
			intent.putExtra(SearchManager.QUERY, query);
			intent.setComponent(targetComponent);
			if (extras != null) {
				// The bundle that arrived as "extras" is passed on under APP_DATA for the target
				// screen.
				intent.putExtra(SearchManager.APP_DATA, extras);
			}
			startActivity(intent);
		}
	}

	public void onClearRecent(View view) {
		suggestions.clearHistory();
	}

	@Override
	public void afterTextChanged(Editable s) {
		final String query = searchInput.getText().toString().trim();
		if (TextUtils.isEmpty(query)) {
			submitButton.setText("取消");
		} else {
			submitButton.setText("搜索");
		}

		// The old cursor is released from activity management before it is closed, so the activity
		// does not later try to requery a closed cursor.
		stopManagingCursor(cursor);
		cursor.close();

		// Prefix match: typing "caf" filters with "caf%", so "cafe" and "cafeteria" stay listed;
		// an empty box gives "%" and lists all queries.
		cursor = getContentResolver().query(suggestionsUri, null, "query like ?", new String[] { query + "%" },
				"date desc");
		startManagingCursor(cursor);

		adapter.changeCursor(cursor);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (EditorInfo.IME_ACTION_SEARCH == actionId) {
			onSubmit(v);
		}
		// Returning false leaves the editor's own handling of the action in place.
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		try {
			cursor.moveToPosition(position);
			// Reads column index 2 of the tapped suggestion row and submits it as if it had been
			// typed; any failure while reading the row is ignored.
			final String shopName = cursor.getString(2);
			searchInput.setText(shopName);
			onSubmit(searchInput);
		} catch (Exception e) {
		}
	}
}
