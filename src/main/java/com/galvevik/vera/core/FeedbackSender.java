/*
 * Builds and launches a feedback email. It gathers the user name, user id and currentPlmnNumber
 * from the current profile (empty strings when absent), plus the app version, domain host, OS
 * version and device model. These are formatted into the localized body, and the intent goes to a
 * mail app, or an info popup is shown when no app can handle it.
 */
package com.galvevik.vera.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galvevik.vera.R;
import com.galvevik.vera.activities.App;
import com.galvevik.vera.models.DeviceProperties;
import com.galvevik.vera.models.Domain;
import com.galvevik.vera.models.UserProfile;
import com.galvevik.vera.utils.ErrorManager;
import com.galvevik.vera.utils.FirebaseHandler;
import com.galvevik.vera.utils.Logger;

public class FeedbackSender {
    public void sendFeedBack(Context context) {
        String strUserId = "";
        String strUserName = "";

        UserProfile current = UserProfile.getCurrent();
        String strMcc= "";
        if (current != null) {
            if (current.currentPlmnNumber != null) {
                strMcc = current.currentPlmnNumber;
            }
            if (current.userId != null) {
                strUserId = current.userId;
            }
            if (current.userName != null) {
                strUserName = current.userName;
            }
        }
        FirebaseHandler.logAnalytics(context, "feedback");
        Intent email = new Intent(Intent.ACTION_SENDTO);
        email.setType("message/rfc822");
        email.setData(Uri.parse("mailto:")); // only email apps should handle this
        email.putExtra(Intent.EXTRA_EMAIL, new String[]{"app@feedback.example"});
        email.putExtra(Intent.EXTRA_SUBJECT, String.format(context.getString(R.string.feedback_mail_subject),context.getString(R.string.application_name)));

        String versionName = DeviceProperties.getApplicationVersion(context);
       // "UNKNOWN" remains when no domain is stored.
       String pl =  "UNKNOWN";
        if(Domain.hasDomain((context))){
            String httpDomain = Domain.getDomain(context);
            // drop the scheme prefix
            pl = httpDomain.substring(8,httpDomain.length());
        }

        String osVersion = DeviceProperties.getOSVersion();
        String deviceModel=   DeviceProperties.getDeviceName();
        // User id and device id are joined with " / "; with no profile, the user id part is empty.
        String deviceID = strUserId+" / "+DeviceProperties.getDeviceID();
        // Argument order must match the placeholders in feedback_mail_body: user name, combined
        // id, PLMN number, version, domain, OS version, model.
        String body=String.format(context.getString(R.string.feedback_mail_body),strUserName, deviceID, strMcc,versionName,pl,osVersion,deviceModel);




        Logger.d("Body sending email "+body);
        email.putExtra(Intent.EXTRA_TEXT,
                body);

        // resolveActivity returns null when no installed app handles the intent, and startActivity
        // would then throw, so a popup is shown instead.
        if (email.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(email);
        } else {
            ErrorManager.showPopup(App.getAppContext(), R.string.error_no_mailler,"", ErrorManager.ErrorLevel.INFO);
        }

    }

}
