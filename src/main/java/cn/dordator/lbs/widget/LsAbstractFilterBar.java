/*
 * An abstract filter bar with three buttons, three LsSpinners and a dialog area that has one page
 * for each filter. Subclasses supply the dialog layout and convert between the bar state and a Uri
 * through applyUri and buildUri. A button click first re-applies the activity's intent Uri, then
 * either shows that filter's dialog page or, if the filter's bit is set in spinnerMask, clicks its
 * spinner instead. Submit closes the dialog, builds a Uri, and when it differs from the intent's
 * data, tells the listener and applies it.
 */
package cn.dordator.lbs.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

import cn.dordator.lbs.R;
import cn.dordator.lbs.common.Q;

public abstract class LsAbstractFilterBar extends CombinedBaseView {
    /**
     * Each flag is one bit: they are combined in spinnerMask and also used singly as dialogMode
     * values, where 0 means closed.
     */
    public static final int FLAG_SPINNER1 = 1 << 0;
    public static final int FLAG_SPINNER2 = 1 << 1;
    public static final int FLAG_SPINNER3 = 1 << 2;
    protected String[] buttonTexts = new String[3];
    protected int dialogMode;
    protected int spinnerMask;
    protected LsSpinner spinner1;
    protected LsSpinner spinner2;
    protected LsSpinner spinner3;
    protected OnUriChangeListener uriChangeListener;

    public LsAbstractFilterBar(Context context) {
        super(context);
    }

    public LsAbstractFilterBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.ui_filterbar;
    }

    @Override
    protected void onViewInflated(Context context) {
        // The subclass's dialog layout replaces the ViewStub only when it returns a non-zero id; a
        // ViewStub can be inflated only once.
        if (getDialogLayoutId() != 0) {
            ViewStub dialogs = (ViewStub) findViewById(R.id.dialogs);
            dialogs.setLayoutResource(getDialogLayoutId());
            dialogs.inflate();
        }
        query.find(android.R.id.button1).clicked(this, "onHandleButton1Clicked");
        query.find(android.R.id.button2).clicked(this, "onHandleButton2Clicked");
        query.find(android.R.id.button3).clicked(this, "onHandleButton3Clicked");
        query.find(R.id.btn_submit).clicked(this, "onHandleSubmitClicked");
        query.find(R.id.btn_clear).clicked(this, "onHandleClearClicked");
        // Item selections are bound by method name and then passed on to the spinner's own
        // handler.
        spinner1 = Q.cast(query.find(R.id.spinner1).itemSelected(this, "onHandleSpinner1ItemSelected").getView());
        spinner2 = Q.cast(query.find(R.id.spinner2).itemSelected(this, "onHandleSpinner2ItemSelected").getView());
        spinner3 = Q.cast(query.find(R.id.spinner3).itemSelected(this, "onHandleSpinner3ItemSelected").getView());
    }

    protected abstract int getDialogLayoutId();

    public boolean isDialogShown() {
        return dialogMode != 0;
    }

    /**
     * Nothing happens unless the activity's intent has a data Uri. With spinnerMask 5
     * (FLAG_SPINNER1 | FLAG_SPINNER3), 5 & 1 is 1, so button1 clicks spinner1, while button2 gets
     * 5 & 2 = 0 and opens dialog page pg2.
     */
    public void onHandleButton1Clicked() {
        Intent intent = ((Activity) getContext()).getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                applyUri(uri);
                if ((spinnerMask & FLAG_SPINNER1) == 0)
                    setDialogMode(FLAG_SPINNER1);
                else
                    query.find(R.id.spinner1).click();
            }
        }
    }

    public void onHandleButton2Clicked() {
        Intent intent = ((Activity) getContext()).getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                applyUri(uri);
                if ((spinnerMask & FLAG_SPINNER2) == 0)
                    setDialogMode(FLAG_SPINNER2);
                else
                    query.find(R.id.spinner2).click();
            }
        }
    }

    public void onHandleButton3Clicked() {
        Intent intent = ((Activity) getContext()).getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                applyUri(uri);
                if ((spinnerMask & FLAG_SPINNER3) == 0)
                    setDialogMode(FLAG_SPINNER3);
                else
                    query.find(R.id.spinner3).click();
            }
        }
    }

    /**
     * The dialog is closed even when no listener is set.
     */
    public void onHandleSubmitClicked() {
        setDialogMode(0);
        if (uriChangeListener != null) {
            // The comparison is always made against the intent's data, which this method leaves
            // unchanged.
            Uri 原URI = ((Activity) getContext()).getIntent().getData();
            Uri 建立URI = buildUri();
            // A null built Uri means there is no change, and the listener is notified only for a
            // Uri that differs from the intent's.
            if (建立URI != null) {
                if (!建立URI.equals(原URI)) {
                    uriChangeListener.onUriChange(this, 建立URI);
                    // The new Uri is applied after the listener has run.
                    applyUri(建立URI);
                }
            }

        }
    }

    public void onHandleClearClicked() {

    }

    public void onHandleSpinner1ItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        spinner1.onHandleItemSelected(parent, v, pos, id);
    }

    public void onHandleSpinner2ItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        spinner2.onHandleItemSelected(parent, v, pos, id);
    }

    public void onHandleSpinner3ItemSelected(AdapterView<?> parent, View v, int pos, long id) {
        spinner3.onHandleItemSelected(parent, v, pos, id);
    }

    /**
     * Only stored; the next button click reads it.
     */
    public void setSpinnerMask(int spinnerMask) {
        this.spinnerMask = spinnerMask;
    }

    /**
     * All pages are hidden first and the dialog container is shown, then only the page for the
     * given flag is made visible. An id of 0 hides the container, and a combined value such as 3
     * leaves the container visible with no page, while isDialogShown still returns true.
     */
    public void setDialogMode(int id) {
        dialogMode = id;
        query.find(R.id.pg1).gone();
        query.find(R.id.pg2).gone();
        query.find(R.id.pg3).gone();
        ((View) query.find(R.id.dialogs).getView().getParent()).setVisibility(View.VISIBLE);
        switch (id) {
            case FLAG_SPINNER1:
                query.find(R.id.pg1).visible();
                break;
            case FLAG_SPINNER2:
                query.find(R.id.pg2).visible();
                break;
            case FLAG_SPINNER3:
                query.find(R.id.pg3).visible();
                break;
            case 0:
                ((View) query.find(R.id.dialogs).getView().getParent()).setVisibility(View.GONE);
        }
    }

    /**
     * The texts are stored in buttonTexts in button order as well as shown on the buttons.
     */
    public void setButtonTexts(String btn1, String btn2, String btn3) {
        buttonTexts[0] = btn1;
        buttonTexts[1] = btn2;
        buttonTexts[2] = btn3;
        query.find(android.R.id.button1).text(btn1);
        query.find(android.R.id.button2).text(btn2);
        query.find(android.R.id.button3).text(btn3);
    }

    public void setOnUriChangeListener(OnUriChangeListener uriChangeListener) {
        this.uriChangeListener = uriChangeListener;
    }



    /**
     * Must set the bar's filter state from the given Uri; it is called on each button click and
     * after a changed submit.
     */
    public abstract void applyUri(Uri uri);

    /**
     * Returns the Uri for the current filter state, or null to mean that submit should notify no
     * one.
     */
    public abstract Uri buildUri();

    public interface OnUriChangeListener {
        public void onUriChange(LsAbstractFilterBar bar, Uri uri);
    }
}
