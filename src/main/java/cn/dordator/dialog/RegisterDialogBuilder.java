/*
 * Builds a sign-up dialog from the signup layout. On the positive button it checks that the
 * password and its confirmation are equal. If they differ, it shows a toast and, 200 ms later,
 * asks the hosting activity to show dialog 2 again. If they match, it runs AccountRegisterTask
 * with username, password and email behind a progress dialog. The task calls api.register. On
 * status 0 it saves the credentials and returned uid as settings, dismisses dialog 1 and sends
 * message 256; on any other status it shows dialog 2 again and toasts the server message.
 */
package cn.dordator.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.widget.EditText;
import android.widget.Toast;

import cn.dordator.BaseAlertDialogBuilder;
import cn.dordator.Configuration;
import cn.dordator.R;
import cn.dordator.http.JSONMessage;
import cn.dordator.lbs.Api;
import cn.dordator.lbs.app.BaseActivity;
import cn.dordator.task.ApiTask;

public class RegisterDialogBuilder extends BaseAlertDialogBuilder implements DialogInterface.OnClickListener {

    public RegisterDialogBuilder(Context context) {
        super(context, R.layout.signup);

        setTitle("注册");
        setPositiveButton("注册", this);
        setNegativeButton("取消", this);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        if(which != DialogInterface.BUTTON_NEGATIVE) {
            AlertDialog alertDialog = (AlertDialog)dialogInterface;
            EditText usernameEdit = (EditText)alertDialog.findViewById(android.R.id.text1);
            EditText emailEdit = (EditText)alertDialog.findViewById(android.R.id.text2);
            EditText passwordEdit = (EditText)alertDialog.findViewById(R.id.password);
            EditText confirmPasswordEdit = (EditText)alertDialog.findViewById(R.id.confirm);

            String password = passwordEdit.getText().toString();
            String confirmPassword = confirmPasswordEdit.getText().toString();
            // The comparison is an exact String.equals, so two empty fields count as a match and
            // go on to registration.
            if(!password.equals(confirmPassword)) {
                Toast.makeText(context, "两次新密码输入不匹配，请重试", Toast.LENGTH_LONG).show();

                // new Handler() uses the looper of the calling thread; the delay posts the reshow
                // to run after the current click has been handled.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ((BaseActivity)context).showDialog(2);
                    }
                }, 200);
            }else {
                AccountRegisterTask registerApiTask = new AccountRegisterTask();
                registerApiTask.attachProgressDialog(ProgressDialog.show(context, "", "正在注册，请稍候..."));
                // The argument order username, password, email must match the indexes read in
                // executeApi.
                registerApiTask.execute(usernameEdit.getText().toString(), passwordEdit.getText().toString(), emailEdit.getText().toString());
            }
        }

    }

    /**
     * A non-static inner class, so each task is tied to the builder that created it.
     */
    class AccountRegisterTask extends ApiTask<Api> {
        /**
         * Set to the enclosing builder in the constructor and used to reach its context in
         * onResult.
         */
        private RegisterDialogBuilder owner;
        private String username;
        private String password;
        private String email;

        @Override
        protected final void executeApi(Object... objs) {
            username = (String)objs[0];
            password = (String)objs[1];
            email = (String) objs[2];
            message = api.register(username, password, email);
        }

        @Override
        protected final void onResult(JSONMessage message) {
            // Any nonzero status counts as failure and brings the sign-up dialog back so the user
            // can retry.
            if(message.getStatus() != 0) {
                ((BaseActivity)owner.context).showDialog(2);
                Toast.makeText(owner.context, (String)message.getMessage(), Toast.LENGTH_LONG).show();
            }else {    	//saveSettings
                Configuration.saveSetting("user.username", username);
                Configuration.saveSetting("user.password", password);
                // As in login, the uid stored is the payload of the successful reply.
                Configuration.saveSetting("user.uid", message.getMessage());

                ((BaseActivity) owner.context).dismissDialog(1);
                ((BaseActivity)owner.context).sendEmptyMessage(256);
            }
        }

        /**
         * Private, so only the enclosing builder creates these tasks.
         */
        private AccountRegisterTask() {
            super();
            this.owner = RegisterDialogBuilder.this;
        }
    }
}
