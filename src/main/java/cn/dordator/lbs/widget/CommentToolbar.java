/*
 * Comment bar whose post area and comment count view forward clicks to listeners supplied by the
 * caller. onViewInflated attaches fixed handlers once. Each handler reads the current listener
 * field at click time, so a listener can be swapped later without rebinding, and a null listener
 * makes the click do nothing.
 */
package cn.dordator.lbs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import cn.dordator.lbs.R;

/**
 * 评论栏（写评论的点击位置与回复评论的点击位置）
 */
public class CommentToolbar extends CombinedBaseView {

	private OnClickListener editTextClickListener;
	private OnClickListener commentCountClickListener;

	public CommentToolbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CommentToolbar(Context context) {
		super(context);
	}

	@Override
	protected void onViewInflated(Context context) {
		query.find(R.id.post).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (editTextClickListener != null) {
					editTextClickListener.onClick(v);
				}
			}
		});
		query.find(R.id.comment_count).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (commentCountClickListener != null) {
					commentCountClickListener.onClick(v);
				}
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.widget_comment_toolbar;
	}

	public void setCommentCountClickListener(OnClickListener listener) {
		this.commentCountClickListener = listener;
		// The count view is clickable only while a listener is set.
		query.find(R.id.comment_count).clickable(
				commentCountClickListener != null);
	}

	public void setCommentCount(int count) {
		query.find(R.id.comment_count).text(String.valueOf(count));
	}

	public void setEditTextClickListener(OnClickListener listener) {
		this.editTextClickListener = listener;
	}
}
