/*
 * Shows an about screen with the installed app's version name and sends taps on four detail rows,
 * a back button and a logout icon through one shared click listener. onCreate inflates the layout,
 * reads the package info, then wires every clickable view. The listener dispatches on view id: it
 * finishes, opens another screen, or logs out. Logout clears session values held in the
 * application singleton and returns a result to the caller.
 */
package com.jalnovo.agent;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnovo.agent.update.VersionUpdateActivity;
import com.jalnovo.applib.utils.HtaApplication;

public class AboutUsActivity extends Activity {
    private TextView text_current_version;
    private RelativeLayout law_detail;
    private RelativeLayout help_detail;
    private RelativeLayout check_version_detail;
    private RelativeLayout contact_us_detail;
    private ImageView btn_logout;
    private LinearLayout btn_back;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);

        text_current_version = (TextView) findViewById(R.id.text_version_about_us);
        double versionCode = 0;
        String curVersion = "";
        // If the package lookup fails, curVersion stays empty, so the label ends in a bare "V".
        try{
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            curVersion = pInfo.versionName;
            versionCode = pInfo.versionCode;
         }catch(PackageManager.NameNotFoundException e){
              e.printStackTrace();
        }
        // The fixed prefix is followed by "V" and the version name, so version name 1.2.0 shows
        // the prefix then V1.2.0.
        text_current_version.setText("示例平台经纪人版本" + "V" + curVersion);



        law_detail = (RelativeLayout)findViewById(R.id.law_detail_ll);
        help_detail = (RelativeLayout)findViewById(R.id.help_feedback_ll);
        check_version_detail = (RelativeLayout)findViewById(R.id.check_version_ll);
        contact_us_detail = (RelativeLayout)findViewById(R.id.contact_us_ll);
        // All six views share one listener, so each view id here must match a case in its switch
        // or the tap does nothing.
        law_detail.setOnClickListener(onclicklistener);
        help_detail.setOnClickListener(onclicklistener);
        check_version_detail.setOnClickListener(onclicklistener);
        contact_us_detail.setOnClickListener(onclicklistener);


        btn_logout = (ImageView)findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(onclicklistener);


        btn_back = (LinearLayout)findViewById(R.id.btn_about_us_back);
        btn_back.setOnClickListener(onclicklistener);
    }

    /**
     * Field initializers run before onCreate, so this listener already exists when the views are
     * wired above.
     */
    private View.OnClickListener onclicklistener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // An id with no matching case falls out of the switch with no effect.
            switch (view.getId()) {
                case R.id.btn_about_us_back:
                    finish();
                    break;
                case R.id.law_detail_ll:
                    Intent intent_law = new Intent(AboutUsActivity.this, LawTextActivity.class);
                    AboutUsActivity.this.startActivity(intent_law);
                    break;
                case R.id.help_feedback_ll:
                    Intent intent_help = new Intent(AboutUsActivity.this, HelpTextActivity.class);
                    AboutUsActivity.this.startActivity(intent_help);
                    break;
                case R.id.check_version_ll:
                    Intent intent_update = new Intent(AboutUsActivity.this, VersionUpdateActivity.class);
                    AboutUsActivity.this.startActivity(intent_update);
                    break;
                case R.id.contact_us_ll:
                    Intent intent_contact = new Intent(AboutUsActivity.this, ContactUsActivity.class);
                    AboutUsActivity.this.startActivity(intent_contact);
                    break;
                case R.id.btn_logout:
                    logout();
                    break;
            }

        }

    };

    // Clears the stored session of a logged-in user and closes the screen
    private void logout() {
        // Nothing happens unless both mobile and token are set, so a tap while logged out leaves
        // the screen open. Clearing the token makes this check fail on any later tap.
        if (HtaApplication.getInstance().getUserMobile() != null && HtaApplication.getInstance().getToken() != null) {
            HtaApplication.getInstance().setToken(null);
            HtaApplication.getInstance().setUserRegStatus(0);
            HtaApplication.getInstance().setUserNick("");
            HtaApplication.getInstance().setUserLocalPhoto("");
            // A caller that started this screen for a result gets RESULT_OK only on logout.
            // Leaving through the back button keeps Android's default RESULT_CANCELED.
            setResult(RESULT_OK);
            finish();
        }
    }


}
