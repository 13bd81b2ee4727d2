/*
 * Builds the settings screen from R.xml.setting and keeps dependent options consistent. Turning
 * image blocking on disables and unticks the home slide option, and any pop-message mode other
 * than background disables and unticks the nearby-coupon option. onCreate feeds each stored value
 * through onPreferenceChange once, so the dependent options start in the right state. Clicking
 * check_update runs the update check, and clicking purge_cache wipes the files directory and the
 * search history. onUpdateReturned maps each returned status to an action or a toast.
 */
package cn.dordator.lbs.app;

import android.app.Dialog;
import android.content.Context;
import android.content.SearchRecentSuggestionsProvider;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.SearchRecentSuggestions;
import android.widget.Toast;

import cn.dordator.dialog.LoginDialogBuilder;
import cn.dordator.lbs.R;
import cn.dordator.util.Utils;

import com.umeng.b.a_2;
import com.umeng.b.b_2;
import com.umeng.b.c;

public class SettingActivity extends PreferenceActivity implements
    Preference.OnPreferenceChangeListener,
    Preference.OnPreferenceClickListener,
    b_2 {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("晨光助手 - 设置中心");
    this.addPreferencesFromResource(R.xml.setting);
    CheckBoxPreference p = (CheckBoxPreference) this.findPreference("disable_image");
    p.setOnPreferenceChangeListener(this);
    this.findPreference("pop_message").setOnPreferenceChangeListener(this);
    this.findPreference("check_update").setOnPreferenceClickListener(this);
    this.findPreference("purge_cache").setOnPreferenceClickListener(this);
    // Replays the current values through the change handler, because otherwise it only runs on
    // user edits.
    this.onPreferenceChange(p, p.isChecked());
    ListPreference lp = (ListPreference) this.findPreference("pop_message");
    this.onPreferenceChange(lp, lp.getValue());
  }

  @Override
  public boolean onPreferenceClick(Preference preference) {
    if ("check_update".equals(preference.getKey())) {
      a_2.a();
      a_2.b();
      a_2.a((Context) this);
    } else if ("purge_cache".equals(preference.getKey())) {
      // Removes the files directory through a shell command; the search history is then cleared
      // both through the provider and by deleting suggestions.db.
      Utils.execCommand("rm -rf ", this.getFilesDir().getAbsolutePath());
      SearchRecentSuggestions suggetions = new SearchRecentSuggestions(this,
          this.getString(R.string.val_shop_suggestion_authority),
          SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
      suggetions.clearHistory();
      Utils.execCommand("rm -rf ", this.getDatabasePath("suggestions.db").getAbsolutePath());
      Toast.makeText(this, "缓存已清空", Toast.LENGTH_LONG).show();
    }
    return true;
  }

  /**
   * 处理响应状态改变
   * 
   * @param preference 状态类别
   * @param newValue 状态值
   */
  @Override
  public boolean onPreferenceChange(Preference preference, Object newValue) {

    CheckBoxPreference p = null;

    // Every branch returns true, so the new value is always stored. The shared tail disables and
    // unticks p when blocking is turned on or the pop mode is not background.
    if ("disable_image".equals(preference.getKey())) {
      p = (CheckBoxPreference) this.findPreference("show_homeslide");
      if (p == null) {
        return true;
      }

      if (!(Boolean) newValue) {
        p.setEnabled(true);
        return true;
      }
    } else if ("pop_message".equals(preference.getKey())) {
      p = (CheckBoxPreference) this.findPreference("coupon_around");
      if ("mode_background".equals(newValue)) {
        p.setEnabled(true);
        return true;
      }
    } else {
      return true;
    }

    p.setEnabled(false);
    p.setChecked(false);
    return true;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Hands this activity, as its b_2 callback, to a_2.a while the screen is resumed; onPause and
    // onDestroy pass null in its place.
    a_2.a((b_2) this);

  }

  @Override
  protected void onPause() {
    a_2.a((b_2) null);
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    a_2.a((b_2) null);
    super.onDestroy();
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
    case 1:
      return new LoginDialogBuilder(this).create();
    default:
      return null;
    }
  }

  @Override
  public void onUpdateReturned(int i, c update) {
    // Status 0 passes the returned object on to a_2.a. Statuses 1 to 3 only show a toast for up to
    // date, no Wi-Fi or timed out, and other values do nothing.
    switch (i) {
    case 0:
      a_2.a(this, update);
      break;
    case 1:
      Toast.makeText(this, "最新版本，无需更新", Toast.LENGTH_LONG).show();
      break;
    case 2:
      Toast.makeText(this, "没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT).show();
      break;
    case 3:
      Toast.makeText(this, "连接超时，请稍后重试", Toast.LENGTH_LONG).show();
      break;
    default:
      break;
    }
  }
}
