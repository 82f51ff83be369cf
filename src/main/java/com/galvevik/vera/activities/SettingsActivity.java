/*
 * Shows the top-level settings screen, whose rows open the sub-screens. The softphone, voicemail
 * and messages rows start hidden, and onStart fetches the user profile each time the screen
 * becomes visible. The profile arrives as an event-bus message that sets row visibility from
 * profile flags and application capabilities. Other handlers open a browser for help, log out,
 * launch onboarding with a page list, or, for report-on-demand, log a tagged error and restart the
 * app through an alarm before exiting the process.
 */
package com.galvevik.vera.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.galvevik.vera.R;
import com.galvevik.vera.core.FeedbackSender;
import com.galvevik.vera.models.ApplicationCapabilities;
import com.galvevik.vera.models.Domain;
import com.galvevik.vera.models.Settings;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.models.WebApplication;
import com.galvevik.vera.utils.CrashlyticsUtils;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;
import com.galvevik.vera.utils.NavigateTo;
import com.galvevik.vera.utils.Ui;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsActivity extends BaseActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_settings);
    Ui.setupToolBar(this, R.id.toolbar_subpage);
    Ui.setToolbarTitle(this, R.string.title_activity_settings);
    Ui.setupToolBarBackArrowVisible(this, false);

    //we wait profile to be fetched to show GSM/Messages settings
    findViewById(R.id.settings_softphone).setVisibility(View.GONE);
    findViewById(R.id.settings_voicemail).setVisibility(View.GONE);
    findViewById(R.id.settings_messages).setVisibility(View.GONE);

    // The button appears only while the report-on-demand flag is set; reportOnDemandClicked hides
    // it again.
    if (Settings.isReportOnDemand(this)) {
      findViewById(R.id.button_report_on_demand).setVisibility(View.VISIBLE);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Fetching in onStart rather than onCreate refreshes the row visibility whenever the user
    // comes back to this screen.
    UserProfile.fetch(this, false);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(UserProfile userProfile) {
    if (userProfile == null) {
      Logger.w("RCV userProfile null! This is unexpected");
      return;
    }

    // The softphone row needs both flags.
    findViewById(R.id.settings_softphone).setVisibility(
        userProfile.isSoftphoneAllowed && userProfile.isGSMAllowed
            ? View.VISIBLE : View.GONE);

    // The voicemail and account rows depend on application capabilities, not on the profile.
    ApplicationCapabilities applicationCapabilities = new ApplicationCapabilities(this);
    findViewById(R.id.settings_voicemail).setVisibility(
        applicationCapabilities.isVoicemailSettingsSUpported() ? View.VISIBLE : View.GONE);

    findViewById(R.id.settings_messages).setVisibility(
        userProfile.isMatrixSupported ? View.VISIBLE : View.GONE);

    findViewById(R.id.settings_account).setVisibility(
        new ApplicationCapabilities(this).isProfileUpdateSupported()
            ? View.VISIBLE : View.GONE);

    if (TextUtils.isEmpty("https://help.example")) {
      findViewById(R.id.settings_help).setVisibility(View.GONE);
    }

    // The conferences row and its click listener are set up only when the profile carries that
    // external-service entry.
    if ((userProfile.externalServices != null) && (userProfile.externalServices.Zoom != null)) {
      findViewById(R.id.settings_conferences).setVisibility(View.VISIBLE);
      findViewById(R.id.settings_conferences).setOnClickListener((v) -> {
        NavigateTo.zoomActivity(v.getContext());
      });
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(WebApplication webApp) {
    // Arrives after WebApplication.fetch in onSettingsFullVersionClicked; the event's contents are
    // not read.
    NavigateTo.webviewActivity(this);
  }

  public void reportOnDemandClicked(View view) {
    // The id is read before the flag is switched off, and it is the same id that is attached to
    // the crash report and logged.
    final String reportId = Settings.getReportOnDemandId(this);
    if (Settings.enableReportOnDemand(this, false, null)) {
      findViewById(R.id.button_report_on_demand).setVisibility(View.GONE);
      CrashlyticsUtils.setReportId(reportId);
      // After a one-second delay, forceCrash runs on the main thread.
      new Handler().postDelayed(new Runnable() {
        @Override public void run() {
          forceCrash(reportId);
        }
      }, 1000);
    } else {
      // The button is hidden in this branch too, so a failed preference write does not leave it on
      // screen.
      findViewById(R.id.button_report_on_demand).setVisibility(View.GONE);
      Logger.d("Unexpected Error. Can not read/write SharedPreferences");
    }
  }

  public void forceCrash(String reportId) {
    Logger.i("Will Send report " + reportId);
    // The Throwable carries the report id, so the logged error can be matched to the request.
    Logger.e("On demand crash report", new Throwable("On demand crash report ID " + reportId));
    Intent mStartActivity = new Intent(getApplicationContext(), MainActivity.class);
    int mPendingIntentId = 123456;
    // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, and the alarm
    // launches MainActivity 100 ms from now, after System.exit has ended the process.
    PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mStartActivity,
        PendingIntent.FLAG_CANCEL_CURRENT);
    AlarmManager mgr = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
    System.exit(0);
  }

  public void onSettingsSoftphoneClicked(View view) {
    NavigateTo.settingsSoftphoneActivity(this);
  }

  public void onSettingsVoicemailClicked(View view) {
    NavigateTo.settingsVoicemailActivity(this, null);
  }

  public void onSettingsMessagesClicked(View view) {
    NavigateTo.mtrxGlobalsSettingsActivity(this);
  }

  public void onSettingsThemeClicked(View view) {
    NavigateTo.themesActivity(this);
  }

  public void onSettingsFeatureClicked(View view) {
    NavigateTo.settingsFeatureActivity(this);
  }

  public void aboutClicked(View view) {
    NavigateTo.aboutActivity(this);
  }

  public void onSettingsAccountClicked(View view) {
    NavigateTo.settingsAccountActivity(this);
  }

  public void onSettingsFullVersionClicked(View view) {
    // The result returns through onMessageEvent(WebApplication), which opens the webview.
    WebApplication.fetch(view.getContext());
  }

  public void onSettingsFeedbackClicked(View view) {
    FeedbackSender sender = new FeedbackSender();
    sender.sendFeedBack(view.getContext());
  }

  public void onSettingsOnboardingClicked(View view) {
    UserProfile userProfile = UserProfile.getCurrent();
    // Four slots, where -1 marks a page to skip; with smart-group history and messaging both
    // available the array becomes {1, 2, 3, 4}, and with neither it stays {1, 2, -1, -1}.
    int[] onBoardingPages = {1, 2, -1, -1};
    if (userProfile != null && userProfile.extension != null && userProfile.extension.isSmartGroupHistory) {
      onBoardingPages[2] = 3;
    }
    if (userProfile != null && userProfile.isMatrixSupported) {
      onBoardingPages[3] = 4;
    }
    Bundle bundle = new Bundle();
    bundle.putIntArray("onBoardingPages", onBoardingPages);
    NavigateTo.onBoardingActivity(view.getContext(), bundle);
  }

  public void onSettingsHelpClicked(View view) {
    FirebaseHandler.logAnalytics(view.getContext(), "help_view");

    // Without a browser the user sees an error popup and nothing is launched.
    if (!Ui.hasBrowser(view.getContext())) {
      ErrorManager.showPopup(view.getContext(), R.string.error_dialog_500, "", ErrorManager.ErrorLevel.WARNING);
      Logger.w("No browser on device !");
      return;
    }

    Uri helpUri = Uri.parse("https://help.example");
    Intent browserIntent;
    // An absolute http or https address opens as it is; any other address is built with lang,
    // platform, app and, when a user exists, cluster query parameters.
    if (helpUri.isAbsolute() && helpUri.getScheme() != null && helpUri.getScheme().startsWith("http")) {
      browserIntent = new Intent(Intent.ACTION_VIEW, helpUri);
    } else {
      String domain = Domain.getDomain(view.getContext());
      String domainWithoutPrefix = domain.substring(8, domain.length());

      Uri.Builder builder = new Uri.Builder();
      builder.scheme("https")
          .path("https://help.example")
          .appendQueryParameter("lang", Locale.getDefault().getLanguage())
          .appendQueryParameter("platform", domainWithoutPrefix)
          .appendQueryParameter("app", "mobileapp");
      if (UserProfile.getCurrent() != null) {
        builder.appendQueryParameter("cluster", UserProfile.getCurrent().ent.clusterZone);
      }

      browserIntent = new Intent(Intent.ACTION_VIEW, builder.build());
    }

    // If no activity can handle the intent, the failure is only logged.
    try {
      view.getContext().startActivity(browserIntent);
    } catch (ActivityNotFoundException e) {
      Logger.w(e.getLocalizedMessage());
    }
  }

  public void onSettingsLogoutClicked(View view) {
    // The analytics event is logged before the application's authentication object performs the
    // logout.
    FirebaseHandler.logAnalytics(view.getContext(), "logout");
    ((App) view.getContext().getApplicationContext()).getAuthentication().logout();
  }
}
