/*
 * Shows the privacy policy in an ExtAlertDialog, either from a raw HTML resource rendered into a
 * TextView or from a URL loaded into a WebView. The overloads all funnel into the four-argument
 * show. The listener-only overload builds a URL from the package name, the app's language setting
 * and the encoded app title. The URL overload passes resource id 0, and the resource overload
 * passes a null URL. Closing cancels the dialog, and the cancel listener reports onFinished(true).
 */
package com.solvelin.appsupport.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.components.ExtAlertDialog;
import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.D;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class DialogPrivacyPolicy {

  public interface OnFinishedListener {
    void onFinished(boolean isCompleted);
  }

  public static void show(final BaseActivity<?, ?, ?> activity, final OnFinishedListener listener) {
    show(activity,
        "http://vendor.example/android/privacypolicy/privacy_policy.php?app_package=" + activity.getPackageName() + "&browser=dialog"
            + "&lang=" + activity.app.settLanguage
            + "&app_name=" + Uri.encode(activity.getText(R.string.t_app_title).toString()),
        listener);
  }

  public static void show(final BaseActivity<?, ?, ?> activity, String url, final OnFinishedListener listener) {
    show(activity, 0, url, listener);
  }

  public static void show(final BaseActivity<?, ?, ?> activity, int rawHtmlResourceId, final OnFinishedListener listener) {
    show(activity, rawHtmlResourceId, null, listener);
  }

  public static void show(final BaseActivity<?, ?, ?> activity, int rawHtmlResourceId, String url, final OnFinishedListener listener) {
    D.w("privacyPolicyUrl=" + url);

    ExtAlertDialog myAlertDialog = new ExtAlertDialog(activity);
    myAlertDialog.setTitle(R.string.t_Privacy_policy);

    // A positive resource id takes precedence over url. With 0 and a null url, the dialog shows
    // only its title and close button.
    if(rawHtmlResourceId > 0) {
      ScrollView scrollView = new ScrollView(activity);
      scrollView.setBackgroundColor(AH.getCurrentThemeAttrColor(activity, R.attr.dialogBackgroundColor));
      myAlertDialog.setView(scrollView);

      LinearLayout htmlHolder = new LinearLayout(activity);
      scrollView.addView(htmlHolder);
      htmlHolder.setOrientation(LinearLayout.VERTICAL);

      LinearLayout htmlPadding = new LinearLayout(activity);
      htmlHolder.addView(htmlPadding);
      htmlPadding.setOrientation(LinearLayout.VERTICAL);
      // use px() so that it's same size everywhere
      int sidePadding = AH.px(activity, 18);
      htmlPadding.setPadding(sidePadding, 0, sidePadding, 0);

      TextView textView = new TextView(activity);
      String htmlContent = readRawTextFile(activity, rawHtmlResourceId);
      // FROM_HTML_MODE_COMPACT needs API 24 (N); older devices use the one-argument form.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        textView.setText(Html.fromHtml(htmlContent, Html.FROM_HTML_MODE_COMPACT));
      else //noinspection deprecation
        textView.setText(Html.fromHtml(htmlContent));
      // small top padding so the content doesn't stick to the header
      textView.setPadding(0, AH.px(activity, 4), 0, 0);
      htmlPadding.addView(textView);
    } else if(url != null) {
      WebView webview = new WebView(activity);
      webview.loadUrl(url);
      myAlertDialog.setView(webview);
    }

    myAlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.t_button_text_close), new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        try {
          // cancel() is used rather than dismiss() so the cancel listener runs and the caller
          // learns the dialog finished.
          dialog.cancel();
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    });

    myAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override public void onCancel(DialogInterface dialogInterface) {
        if(listener != null)
          listener.onFinished(true);
      }
    });

    // The dialog is sized to 290x290 dp in pixels once shown, as the first show() resets its size.
    myAlertDialog.show();
    myAlertDialog.getWindow().setLayout(AH.px(activity, 290), AH.px(activity, 290));
  }

  /**
   * Returns the resource text with every line ending in "\n", so "a\r\nb" becomes "a\nb\n". If
   * reading fails, it returns null.
   */
  public static String readRawTextFile(Context ctx, int resId)
  {
    InputStream inputStream = ctx.getResources().openRawResource(resId);
    InputStreamReader inputreader = new InputStreamReader(inputStream);
    BufferedReader buffreader = new BufferedReader(inputreader);
    String line;
    StringBuilder text = new StringBuilder();

    try {
      while (( line = buffreader.readLine()) != null) {
        text.append(line);
        text.append('\n');
      }
    } catch (IOException e) {
      return null;
    } finally {
      // Closing the BufferedReader also closes the wrapped reader and the raw stream.
      try { buffreader.close(); } catch (IOException ignored) {}
    }
    return text.toString();
  }
}
