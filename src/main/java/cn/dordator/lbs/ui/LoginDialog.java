/*
 * Builds a login dialog with account and password fields and drives the sign-in request. The
 * positive button checks that neither field is blank and then calls login. login stores the
 * password, resets the API client, logs out, broadcasts logout_success and sends an authenticated
 * request to the profile endpoint, naming onHandleLoginCallback and onHandleLoginFailure as
 * handlers. On success the returned profile becomes the current user and login_success is
 * broadcast; on failure a fresh login dialog opens with the typed account. create and show record
 * the built dialog so the handlers can dismiss it.
 */
package cn.dordator.lbs.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import cn.dordator.lbs.AppContext;
import cn.dordator.lbs.R;
import cn.dordator.lbs.bean.Result;
import cn.dordator.lbs.bean.URLs;
import cn.dordator.lbs.bean.User;
import cn.dordator.lbs.common.Q;
import cn.dordator.lbs.common.StringUtils;
import cn.dordator.lbs.common.UIHelper;

import com.androidquery.AQuery;
import com.androidquery.auth.BasicHandle;
import com.androidquery.callback.AjaxStatus;

import java.util.Map;

public class LoginDialog extends AlertDialog.Builder {
    private EditText accountInput;
    private EditText passwordInput;
    /**
     * Both constructors cast the context to Activity, so it must be one; it is used for toasts,
     * broadcasts, inflation and requests.
     */
    Activity activity;
    /**
     * Set by create or show, and null until then, which is why every dismiss is guarded.
     */
    AlertDialog dialog;

    public LoginDialog(Context context, String originAccount) {
        super(context);
        this.activity = (Activity) context;
        initViews(originAccount);
    }

    /**
     * The builder constructor that takes a theme exists from API 11, hence the annotation.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public LoginDialog(Context context, String originAccount, int theme) {
        super(context, theme);
        this.activity = (Activity) context;
        initViews(originAccount);
    }

    private void initViews(String originAccount) {
        setTitle("登录");
        setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String account = accountInput.getText().toString();
                String password = passwordInput.getText().toString();
                // The account is checked first, so when both fields are blank only the account
                // toast appears.
                if (StringUtils.isBlank(account)) {
                    UIHelper.showShortToast(activity, activity.getString(R.string.msg_login_account_null));
                    return;
                } else if (StringUtils.isBlank(password)) {
                    UIHelper.showShortToast(activity, activity.getString(R.string.msg_login_pwd_null));
                    return;
                }
                // Logging in from the dialog itself passes no success callback.
                LoginDialog.this.login(account, password, null);
            }

        });

        setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only broadcasts login_cancel with no extras.
                Q.sendBroadcast(activity, "login_cancel", null);
            }

        });

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_login, null);
        setView(view);
        // Binds the sign-up button to onHandleRegisterClicked by method name, so renaming that
        // method silently breaks the click.
        Q.query(view).find(R.id.btn_signup).clicked(this, "onHandleRegisterClicked");
        accountInput = (EditText) view.findViewById(android.R.id.text1);
        passwordInput = (EditText) view.findViewById(android.R.id.text2);
        // Falls back to the stored username only when the user chose to be remembered.
        // AppContext.getCurrentUser() must not return null.
        if (TextUtils.isEmpty(originAccount)) {
            User user = AppContext.getCurrentUser();
            if (!TextUtils.isEmpty(user.username) && user.isRemember) {
                originAccount = user.username;
            }
        }
        if (!TextUtils.isEmpty(originAccount)) {
            accountInput.setText(originAccount);
            passwordInput.requestFocus();
        }
    }

    public void onHandleRegisterClicked() {
        // For an email-shaped account, everything from '@' onward is stripped to form the
        // username, and the full text is sent as the email; "name@host" gives username "name".
        // Other input is passed as the username unchanged.
        if (StringUtils.isEmail(accountInput.getText().toString())) {
            Q.openUri(activity, Q.buildUri("register", null).buildUpon()
                    .appendQueryParameter("username", accountInput.getText().toString().replaceAll("@.+$", "")).appendQueryParameter("email", accountInput.getText().toString()).appendQueryParameter("password", passwordInput.getText().toString()).build());
        } else {
            Q.openUri(activity, Q.buildUri("register", null).buildUpon().appendQueryParameter("username", accountInput.getText().toString())
                    .appendQueryParameter("password", passwordInput.getText().toString()).build());
        }
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void onHandleLoginCallback(String url, Result result) {
        // Any non-zero status counts as a rejection. The dialog is replaced by a new one prefilled
        // with the typed account, and the server message is toasted.
        if (result.getStatus() != 0) {
            if (dialog != null) {
                dialog.dismiss();
            }
            UIHelper.showLoginDialog(activity, accountInput.getText().toString());
            UIHelper.showShortToast(activity, result.getMessageString());
            return;
        }
        // Clears the previous session, then installs a new user filled from the message map,
        // marked as remembered and carrying the password saved by login.
        AppContext.logout();
        User user = new User();
        user.fillFromMap(Q.cast(result.getMessage()));
        user.isRemember = true;
        user.password = password;
        AppContext.setUser(user);
        Q.sendBroadcast(activity, "login_success", null);
        if (dialog != null) {
            dialog.dismiss();
        }
        // successCallback is the one given to the latest login call and may be null.
        if (successCallback != null) {
            successCallback.run();
        }
    }

    /**
     * Reopens the dialog with the typed account and shows a generic failure toast.
     */
    public boolean onHandleLoginFailure(String url, AjaxStatus status) {
        UIHelper.showLoginDialog(activity, accountInput.getText().toString());
        UIHelper.showShortToast(activity, "登录失败");
        return true;
    }

    /**
     * Password of the latest login attempt, kept so the success handler can store it on the user.
     */
    private String password;
    Runnable successCallback;

    @Override
    public AlertDialog create() {
        dialog = super.create();
        return dialog;
    }

    @Override
    public AlertDialog show() {
        // Forces the soft keyboard open once the dialog is shown; only show does this, not create.
        dialog = super.show();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;
    }

    public void login(String username, String password, Runnable successCallback) {
        // The credentials are attached as HTTP Basic auth to this request's AQuery instance.
        AQuery aq = Q.query(activity).auth(new BasicHandle(username, password));
        this.password = password;
        // The current session is torn down before the request is sent, and the failure paths do
        // not restore it.
        AppContext.resetApiClient();
        AppContext.logout();
        Q.sendBroadcast(activity, "logout_success", null);
        if (dialog != null) {
            dialog.dismiss();
        }
        this.successCallback = successCallback;
        // A progress dialog is shown during the request. The two handlers are named as strings, so
        // their names and signatures must stay as they are.
        Q.ajax(aq.progress(UIHelper.createProgressDialog(activity, "正在登录, 请稍后...")),
                URLs.apiUrl("inner/profile"), "", LoginDialog.this, "onHandleLoginCallback",
                "onHandleLoginFailure");
    }
}
