// Stand-in for Umeng's feedback screen (a feedback service, not rebuilt): a text field, a send button and the texts sent
// before. A sent text is posted to the replacement server that the setting lbs.server names (bean.URLs.rewrite), which
// keeps it and answers every text it keeps; an empty text is refused with a short message. Views are built in code.
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cn.dordator.lbs.bean.URLs;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;

public class ConversationActivity extends Activity {

    /** The service's feedback, which the replacement server answers. */
    static final String FEEDBACK_URL = "http://feedback.umeng.example/feedback";

    private ArrayAdapter<String> sent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("意见反馈");
        final EditText text = new EditText(this);
        Button send = new Button(this);
        send.setText("发送");
        ListView list = new ListView(this);
        list.setAdapter(sent = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(send);
        layout.addView(list);
        setContentView(layout);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (text.getText().toString().trim().length() == 0) {
                    Toast.makeText(ConversationActivity.this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                post(Collections.<String, Object>singletonMap("content", text.getText().toString()));
                text.setText("");
            }
        });
        post(null);
    }

    /** Posts the feedback (null: only asks) and lists every text the server keeps. */
    private void post(Map<String, Object> feedback) {
        new AQuery(this).ajax(URLs.rewrite(FEEDBACK_URL), feedback, JSONArray.class, new AjaxCallback<JSONArray>() {
            @Override
            public void callback(String url, JSONArray kept, AjaxStatus status) {
                if (kept == null) {
                    Toast.makeText(ConversationActivity.this, "发送失败", Toast.LENGTH_SHORT).show();
                    return;
                }
                sent.clear();
                for (int i = 0; i < kept.length(); i++) {
                    sent.add(kept.optString(i));
                }
            }
        });
    }
}
