package cn.dordator.lbs.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.dordator.inject.DordatorInjector;
import cn.dordator.lbs.R;

import roboguice.inject.InjectView;

public abstract class AbstractSearchBar extends LinearLayout implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	public interface OnSearchListener {
		public void onSearch(Uri uri);
	}

	protected int layoutId;

	@InjectView(R.id.btn_search)
	private EditText keywordInput;

	private OnSearchListener searchListener;

	public AbstractSearchBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AbstractSearchBar(final Context context) {
		super(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// layoutId must already name a layout that contains btn_search, because injection looks
		// the field up in the views inflated here.
		inflate(getContext(), layoutId, this);
		DordatorInjector.inject(getContext(), this);

		keywordInput.setOnClickListener(this);
		keywordInput.setVisibility(View.GONE);
	}

	public void applyUri(Uri uri) {
		String keyword = uri.getQueryParameter("keyword");
		if (!TextUtils.isEmpty(keyword))
			keywordInput.setText(keyword);
	}

	public final void search() {
		Uri.Builder uriBuilder = new Uri.Builder();
		buildUri(uriBuilder);
		// Without a listener the URI is built and then dropped.
		if (searchListener != null)
			searchListener.onSearch(uriBuilder.build());
	}

	public void setKeyword(String keyword) {
		keywordInput.setText(keyword);
	}

	public void setOnSearchListener(OnSearchListener searchListener) {
		this.searchListener = searchListener;
	}

	public void buildUri(Uri.Builder builder) {
		builder.scheme("lsapp");
		builder.authority("cn.dordator.lbs");
		if (!TextUtils.isEmpty(keywordInput.getText().toString()))
			builder.appendQueryParameter("keyword", keywordInput.getText().toString());
	}

	@Override
	public void onClick(View v) {
		openSearch();
	}

	protected abstract Intent createIntent();

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		search();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	public final void openSearch() {
		Uri.Builder uriBuilder = new Uri.Builder();
		buildUri(uriBuilder);

		Bundle extras = new Bundle();
		extras.putParcelable("uri", uriBuilder.build());

		Intent intent = createIntent();
		// initText carries the raw keyword, while extras nests the built URI in a bundle under
		// "uri".
		intent.putExtra("initText", keywordInput.getText().toString());
		intent.putExtra("extras", extras);
		getContext().startActivity(intent);
	}
}
