/*
 * Builds a login dialog from the login layout that cannot be cancelled, and fills in the username
 * from configuration. The negative button sends message 257 to a hosting BaseActivity. The
 * positive button reads the username and password fields and runs an ApiTask that calls api.login
 * while a progress dialog is shown. On status 0 it saves the username, password and returned uid
 * as settings and sends message 256; on any other status it shows the dialog again and toasts the
 * server message. The sign-up button asks the activity to show dialog 2.
 */
package cn.dordator.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.dordator.BaseAlertDialogBuilder;
import cn.dordator.Configuration;
import cn.dordator.R;
import cn.dordator.http.JSONMessage;
import cn.dordator.lbs.Api;
import cn.dordator.lbs.app.BaseActivity;
import cn.dordator.task.ApiTask;

public class LoginDialogBuilder extends BaseAlertDialogBuilder implements DialogInterface.OnClickListener, View.OnClickListener {

    private Button signupButton;

    public LoginDialogBuilder(Context context) {
        super(context, R.layout.login);

        setTitle("登录");
        // With cancel turned off, the back key cannot close the dialog, so it closes only through
        // its buttons.
        setCancelable(false);
        setPositiveButton("登录", this);
        setNegativeButton("取消", this);

        signupButton = (Button) view.findViewById(R.id.btn_signup);
        signupButton.setOnClickListener(this);

        EditText usernameEdit = (EditText) view.findViewById(android.R.id.text1);
        // The default of "" leaves the field empty when no username has been saved.
        usernameEdit.setText(Configuration.get("user.username", ""));
    }
	
	/*
	 * 系统点击监听事件
	 * 
	 *  */
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            // The negative button does nothing if the dialog is hosted by something other than a
            // BaseActivity.
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).sendEmptyMessage(257);
            }
        } else {
            // The fields are found by the same ids the constructor used on the inflated layout.
            final AlertDialog alertDialog = (AlertDialog) dialogInterface;
            EditText usernameField = (EditText) alertDialog.findViewById(android.R.id.text1);
            EditText passwordField = (EditText) alertDialog.findViewById(android.R.id.text2);

            // The task keeps the credentials it was given so that onResult can save exactly what
            // was sent.
            ApiTask<Api> task = new ApiTask<Api>() {
                private String username;
                private String password;

                @Override
                protected final void executeApi(Object... params) {
                    // The parameter order must match the execute call below: username first, then
                    // password.
                    username = (String) params[0];
                    password = (String) params[1];

                    message = api.login(username, password);
                }

                @Override
                protected final void onResult(JSONMessage message) {
                    // Any nonzero status counts as failure; show() reopens the dialog that the
                    // button click closed, so the user can try again.
                    if (message.getStatus() != 0) {
                        alertDialog.show();
                        Toast.makeText(context, (String) message.getMessage(), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Configuration.saveSetting("user.username", username);
                        Configuration.saveSetting("user.password", password);
                        // The uid stored is the message payload of the successful reply.
                        Configuration.saveSetting("user.uid", message.getMessage());

                        if (context instanceof BaseActivity) {
                            ((BaseActivity) context).sendEmptyMessage(256);
                        }
                    }
                }

                @Override
                protected final boolean shouldShowErrorToast() {
                    alertDialog.show();

                    return true;
                }
            };
            task.setProgressDialog(ProgressDialog.show(context, "", "正在登录，请稍候..."), false);
            // The text is read when the button is clicked, not when the dialog is built.
            task.execute(usernameField.getText().toString(), passwordField.getText().toString());
        }
    }

	/*
	 * 布局点击监听
	 * 
	 *  */
    @Override
    public void onClick(View view) {
        ((BaseActivity)context).showDialog(2);
    }
}
