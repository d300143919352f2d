/*
 * Shows a full-screen start screen inflated from start_screen that the user cannot cancel. For an
 * English default locale, the info area is handed to privacyPolicyAppender. Otherwise a white line
 * naming the app and its installed version is added. A SelfAdView is appended to the main area,
 * and the privacy button opens DialogPrivacyPolicy. The accept button stores the installed
 * versionCode under "whatsnew_on", may show a preloaded interstitial, and then dismisses the
 * screen.
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvelin.SelfAdView;
import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ExtDialog;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.payment.InAppBillingHelper;
import com.solvelin.appsupport.runnables.Runnable1;
import com.solvelin.helpers.AMH;

import java.util.Locale;

public class DialogWhatsNew {
  static public void show(final BaseActivity<?, ?, ?> activity, final Runnable1<LinearLayout> privacyPolicyAppender) {

    final ExtDialog startScreenDialog = new ExtDialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View startScreenLayout = layoutInflater.inflate(R.layout.start_screen, null);
    startScreenDialog.setContentView(startScreenLayout);

    final LinearLayout dlgView = (LinearLayout) startScreenLayout.findViewById(R.id.dlgView);
    LinearLayout dlgInfoView = (LinearLayout) startScreenLayout.findViewById(R.id.dlgInfoView);

    // getLanguage() returns only the language code, so en_US and en_GB both take this branch.
    if (Locale.getDefault().getLanguage().equals("en")) {
      privacyPolicyAppender.run(dlgInfoView);
    } else {
      try {
        PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName, 0);

        TextView whatsnewTitle = new TextView(activity);
        whatsnewTitle.setText(activity.getString(R.string.t_app_title) + " " + activity.getString(R.string.t_has_been_updated_to_version) + " " + pinfo.versionName);

        whatsnewTitle.setTextColor(Color.WHITE);
        whatsnewTitle.setTextSize(13);

        dlgInfoView.addView(whatsnewTitle);
      } catch (Throwable throwable) {
        throwable.printStackTrace();
      }
    }


    int padding = AH.px(activity, 0);

    final SelfAdView selfAdView = new SelfAdView(activity);
    selfAdView.setPadding(padding, 0, padding, 0);

    AMH.PlayCampaignParameters playCampParams = new AMH.PlayCampaignParameters(activity, "WhatsNew SelfAd");
    // JsInterface is an inner class created on selfAdView, tying it to that view. It receives
    // dlgView and the campaign parameters tagged "WhatsNew SelfAd".
    selfAdView.addJavascriptInterface(selfAdView.new JsInterface(activity, dlgView, playCampParams));
    selfAdView.appendThemeFontColor(new TextView(activity).getCurrentTextColor());
    selfAdView.appendPurchasedAdRemoval(InAppBillingHelper.knownPurchasedNoAds());
    selfAdView.appendTo(dlgView, true, padding);

    Button privacy = (Button) startScreenLayout.findViewById(R.id.privacyPolicyButton);
    privacy.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        DialogPrivacyPolicy.show(activity, null);
      }
    });

    Button okButton = (Button) startScreenLayout.findViewById(R.id.acceptButton);
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        // Each accept click sends both a close and a cancel event, each with the ad view's current
        // status.
        SelfAdView.sendEvent("close (" + selfAdView.getStatusString() + ")");
        try {
          SelfAdView.sendEvent("cancel (" + selfAdView.getStatusString() + ")");
          try {
            PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getApplicationInfo().packageName, 0);
            // If the package lookup fails, no version is saved, but the interstitial check and the
            // dismiss still run.
            AH.saveSetting(activity, "whatsnew_on", pinfo.versionCode);
          } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
          }

          // The interstitial is requested only when the activity allows it at start, and it
          // appears only if one is already preloaded.
          if (activity.canShowInstallTimeInterstitialOnStart())
            activity.adManager.showInterstitialAdIfPreloaded(activity);

          startScreenDialog.dismiss();
        } catch (Throwable throwable) {
          throwable.printStackTrace();
        }
      }
    });

    // Because the screen cannot be cancelled, a back press does nothing and the accept button is
    // the way out.
    startScreenDialog.setCancelable(false);
    startScreenDialog.show();
  }
}
