/*
 * Shows one event (an Action) with its image, dates, participant count, join button and latest
 * comments, and lets the user post a comment or sign up. onCreate picks the event from a URI "id"
 * parameter or an Action extra, wires the comment dialog and toolbar, draws what it already has
 * with showAction, then requests action/detail, whose reply reaches onHandleAjaxCallback by name
 * and is drawn again. Comment loading and comment posting both reply with a comment_count and a
 * comments list, which update the toolbar and go through showComments. Joining checks login and a
 * bound phone, and may detour through a phone binding screen that returns with request code 1
 * before joinAction runs.
 */
package cn.dordator.lbs.ui.action;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Format;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.bean.data.EntityResponse;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.UIHelper;
import cn.dordator.lbs.common.Utils;
import cn.dordator.lbs.entity.Action;
import cn.dordator.lbs.entity.Comment;
import cn.dordator.lbs.ui.base.aj.BaseActivity;
import cn.dordator.lbs.widget.CommentToolbar;
import cn.dordator.lbs.widget.ui.TextInputDialog;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionDetailActivity extends BaseActivity {

    /**
     * The event currently shown: first an id-only Action or the passed extra, then replaced by
     * each detail or join reply, so click listeners read it through
     * ActionDetailActivity.this.action to get the newest copy.
     */
    Action action;

    CommentToolbar commentToolbar;
    TextInputDialog commentDialog;

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, including the first one after onCreate, so the count and comment
        // list also refresh when returning from the full comment screen; the reply's message must
        // hold a numeric "comment_count" and a "comments" list.
        Q.ajax(aQuery, URLs.apiUrl("action/commentLast"), "action_id=" + action.getId(),
                new Q.DefaultAjaxCallback(getContext2()) {

                    @Override
                    public void onHandleSuccess(String url, Result result) {
                        EntityResponse response = new EntityResponse(result.getRawResponse());
                        action.setCommentCount(response.getMessage().get("comment_count").getAsInt());
                        commentToolbar.setCommentCount(action.getCommentCount());
                        showComments(response
                                .getEntityList("comments", Comment.class));
                    }
                });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("活动信息");
        setContentLayout(R.layout.activity_action_detail);

        // Any exception in this block, including a missing URI (getData() returning null) or the
        // deliberate throw for an id of 0, falls back to the Action extra.
        try {
            long id = Utils.toLong(getIntent().getData().getQueryParameter("id"));
            if (0 == id) {
                throw new Exception();
            }
            // Only the id is known here; the other fields arrive with the action/detail reply
            // requested at the end of onCreate.
            action = new Action();
            action.setId(id);
        } catch (Exception e) {
            action = this.getExtraByType(Action.class);
        }

        commentDialog = new TextInputDialog(getContext2(), new TextInputDialog.Callback() {

            @Override
            public void onSubmit(final View view, final String content) {
                runAfterLogin(new Utils.VoidCallback() {
                    @Override
                    public void onInvoke() {
                        // The submit view stays disabled while the request is in flight and is
                        // re-enabled on both success and failure, so repeated taps cannot send the
                        // same comment twice.
                        view.setEnabled(false);
                        Map<String, Object> t_params = new HashMap<String, Object>();
                        t_params.put("content", content);
                        t_params.put("action_id", action.getId());

                        Q.ajax(aQuery, URLs.apiUrl("action/commentCreate"), t_params,
                                new Q.DefaultAjaxCallback(getContext2()) {

                                    @Override
                                    public void onHandleSuccess(String url, Result result) {

                                        UIHelper.showToast(getContext2(), "评论成功", Toast.LENGTH_SHORT);

                                        view.setEnabled(true);
                                        // The input is cleared and the dialog closed before the
                                        // section is redrawn from the reply, which has the same
                                        // comment_count and comments shape as the commentLast
                                        // reply.
                                        commentDialog.resetInput();
                                        commentDialog.dismiss();
                                        EntityResponse response = new EntityResponse(
                                                result.getRawResponse());
                                        action.setCommentCount(response.getMessage()
                                                .get("comment_count")
                                                .getAsInt());
                                        commentToolbar.setCommentCount(action.getCommentCount());
                                        showComments(response.getEntityList("comments",
                                                Comment.class));
                                    }

                                    @Override
                                    public boolean onHandleFailure(String url, AjaxStatus status) {
                                        // Keeps the inherited failure handling, then re-enables
                                        // the submit view so the user can try again.
                                        super.onHandleFailure(url, status);
                                        view.setEnabled(true);
                                        return true;
                                    }
                                });
                    }
                });

            }
        });

        commentToolbar = Q
                .cast(aQuery.find(R.id.comment_toolbar).getView());

        commentToolbar.setEditTextClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                commentDialog.show();
            }
        });
        commentToolbar.setCommentCountClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAllComments();
            }
        });

        showAction(action);

        // The reply is delivered by reflection to the method named "onHandleAjaxCallback" on this
        // activity, so that method must keep its name and its (String, Result) signature.
        Q.ajax(aQuery, URLs.apiUrl("action/detail") + "?id=" + action.getId(), this,
                "onHandleAjaxCallback");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the phone binding screen started from the join button; RESULT_OK there
        // continues straight into the join request.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
            case 1:
                joinAction();
                break;
            }
        }
    }

    private void joinAction() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("action_id", Utils.toLong(action.getId()));

        // A progress dialog is attached to this query for the duration of the submission, and the
        // reply goes by name to onHandleJoinAjaxCallback.
        Q.ajax(aQuery.progress(UIHelper.createProgressDialog(getContext2(), "正在提交信息, 请稍后...")),
                URLs.apiUrl("action/join"), params, this, "onHandleJoinAjaxCallback");
    }

    // called by name from the ajax request
    @SuppressWarnings("unused")
    private void onHandleJoinAjaxCallback(String url, Result result) {

        // On success the server's copy of the action replaces the field and the page is redrawn
        // from it, and the current user's cached action count goes up by one; on failure only the
        // server message is shown.
        UIHelper.showShortToast(getActivity(), result.isSuccess() ? "报名成功" : result.getMessageString());
        if (result.isSuccess()) {
            action = new EntityResponse(result.getRawResponse()).getEntity(Action.class);
            showAction(action);
            AppContext.getCurrentUser().actionCount += 1;
        }
    }

    // called by name from the ajax request
    @SuppressWarnings("unused")
    private void onHandleAjaxCallback(String url, Result result) {
        action = new EntityResponse(result.getRawResponse()).getEntity(Action.class);
        showAction(action);
    }

    /**
     * An empty list hides the whole comments section; otherwise the container is cleared first, so
     * repeated calls from onResume and comment posting never stack duplicate rows.
     */
    private void showComments(List<Comment> comments) {
        if (comments.size() > 0) {
            aQuery.find(R.id.layout_comments).visible();
            LinearLayout container = Q.cast(aQuery.find(R.id.comments)
                    .getView());
            container.removeAllViews();

            View view = null;
            for (Comment comment : comments) {
                view = addCommentView(container, comment);
            }

            // When the total is larger than the number returned, a "view all" button with the
            // total is appended; for example 3 comments with comment_count 12 gives a button
            // labelled with 12.
            if (action.getCommentCount() > comments.size()) {
                view = new Button(getContext2());
                container.addView(view);
                Q.query(view)
                        .text("查看全部" + action.getCommentCount() + "条")
                        .clicked(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                showAllComments();
                            }
                        });
            }
            // The last view in the container, either the final comment row or the button, gets the
            // closing background; view is never null here because this branch needs at least one
            // comment.
            view.setBackgroundResource(R.drawable.sic_preference_last);

        } else {
            aQuery.find(R.id.layout_comments).gone();
        }
    }

    private void showAllComments() {
        Q.startActivity(getContext2(), ".ui.action.ActionCommentActivity", action);
    }

    private View addCommentView(ViewGroup container, Comment comment) {
        // Inflated with attachToRoot false so the container's layout params apply, then added
        // explicitly; each row gets the middle background, which showComments overrides on the
        // last one.
        View view = getLayoutInflater().inflate(R.layout.list_item_comment, container, false);
        container.addView(view);
        AQuery t_AQuery_Root = Q.query(view);

        view.setClickable(false);
        view.setBackgroundResource(R.drawable.sic_preference);

        t_AQuery_Root.find(R.id.nickname)
                .text(comment.getUserNickname());
        t_AQuery_Root.find(R.id.date)
                .text(Format.FMT_DATE_FULL_MINUTE.format(comment.getCreatedAtCal().getTime()));
        t_AQuery_Root.find(R.id.content)
                .text(comment.getContent());

        return view;
    }

    private void showAction(final Action action) {
        aQuery.find(R.id.date_range).text(action.getStartAt() + " -- " + action.getEndAt());
        aQuery.find(R.id.description).text("活动简介: " + Utils.trimOrEmpty(action.getDescription()));

        // The image box is the screen width minus 20 pixels, converted to dip, with half that as
        // its height, a 2:1 box; for example 720 pixels at density 2 gives 350 by 175.
        float virtual_width_pixels = AQUtility.pixel2dip(AppContext.instance,
                AppContext.displayMetrics.widthPixels - 20);
        UIHelper.loadImageWithParamsCallback(aQuery.find(R.id.image),
                action.getImage(),
                new float[] {
                        virtual_width_pixels, virtual_width_pixels / 2
                },
                new BitmapAjaxCallback() {
                    @Override
                    public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                        // A status of 2 selects the grayscale bitmap here and, further down, the
                        // overdue marker and the winner list button.
                        if (2 == action.getStatus()) {
                            iv.setImageBitmap(UIHelper.toGrayscale(bm));
                        } else {
                            iv.setImageBitmap(bm);
                        }
                    }
                });

        aQuery.find(R.id.content)
                .text(action.getContent());

        aQuery.find(R.id.btn1)
                .text(Html.fromHtml(String.format("已参加人数(<font color='#FF5A00'>%d</font>)",
                        action.getUserCount())))
                .clicked(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setComponent(Q.componentName(".ui.action.ActionUserListActivity"));
                        // Passes the field, not the parameter, so a click after a later refresh
                        // sends the newest action.
                        intent.putExtra(Action.class.getName(), ActionDetailActivity.this.action);
                        getContext2().startActivity(intent);
                    }
                });

        aQuery.find(R.id.title).text(action.getTitle());

        if (2 == action.getStatus()) {
            aQuery.find(R.id.overdue).visible();
            aQuery.find(R.id.btn2)
                    .text("中奖名单")
                    .clickable(true)
                    .clicked(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent();
                            intent.setComponent(Q.componentName(".ui.action.ActionUserListActivity"));
                            intent.putExtra(Action.class.getName(), ActionDetailActivity.this.action);
                            intent.putExtra("action_is_onlyShowWinner", true);
                            getContext2().startActivity(intent);
                        }
                    });
        } else {
            aQuery.find(R.id.overdue).gone();
            // Before the start time the button reads as not started and is not clickable; after
            // it, a user status of 0 offers joining and any other value shows the already-joined
            // message.
            if (action.getStartAtCal().after(Calendar.getInstance())) {

                aQuery.find(R.id.btn2)
                        .text("未开始")
                        .clickable(false);
            } else {
                if (action.getUserStatus() == 0) {
                    aQuery.find(R.id.btn2)
                            .text("我要参加")
                            .clickable(true)
                            .clicked(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    runAfterLogin(new Utils.VoidCallback() {

                                        @Override
                                        public void onInvoke() {
                                            // Joining needs a bound phone number: with none, the
                                            // phone binding screen is started for result with
                                            // request code 1, and onActivityResult finishes the
                                            // join.
                                            if (TextUtils.isEmpty(AppContext.getCurrentUser().mobilePhone)) {
                                                Q.startActivityForResult(getActivity(),
                                                        ".ui.user.PhoneBindActivity",
                                                        1);
                                            } else {
                                                joinAction();
                                            }

                                        }
                                    });
                                }
                            });
                } else {
                    aQuery.find(R.id.btn2)
                            .text("已参加")
                            .clickable(true)
                            .clicked(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    UIHelper.showShortToast(getContext2(), "您已经报过名了");
                                }
                            });
                }
            }
        }

        // Keeps the toolbar count in step with whichever action copy was just drawn.
        commentToolbar.setCommentCount(action.getCommentCount());
    }

}
