/*
 * Settings screen activity: the back arrow closes it, and two rows open confirmation dialogs, one
 * for deleting the account and one for logging out. Both dialogs are inflated and built once in
 * onCreate, then shown and dismissed over and over by the click handlers. Either confirm button
 * runs the same steps: it removes user_id from the private "setting" preferences, dismisses its
 * dialog, closes the activity and calls InfoSync's userStatusChange.
 */
package com.norromex.tongtu;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class Setting extends Activity {
    /**
     * Messages are not acted on; returning false passes them on to the Handler's default handling.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is added, so this has to stay ahead of
        // setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A light status bar asks for dark status bar icons; setting this flag replaces the decor
        // view's other UI visibility flags.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.setting);

        ImageView go_back_iv = findViewById(R.id.go_back_iv2);
        go_back_iv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });


        // Inflated with no parent, so the root's layout params are not applied; the view and its
        // dialog are built once here and reused on every show.
        LinearLayout delAccountView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popup_del_account, null);
        AlertDialog delAccountDlg = new AlertDialog.Builder(this).setView(delAccountView).create();

        LinearLayout logoutView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.popup_logout_account, null);
        AlertDialog logoutDlg = new AlertDialog.Builder(this).setView(logoutView).create();

        findViewById(R.id.del_account_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delAccountDlg.show();
            }
        });

        findViewById(R.id.logout_account_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutDlg.show();
            }
        });

        delAccountView.findViewById(R.id.del_account_cancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                delAccountDlg.dismiss();
            }
        });

        logoutView.findViewById(R.id.logout_account_cancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                logoutDlg.dismiss();
            }
        });


        delAccountView.findViewById(R.id.del_account_confirm).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // logout
                SharedPreferences.Editor edit = getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
                // commit writes synchronously before userStatusChange runs below, so the user_id
                // key is already gone when it is called; the boolean result of commit is ignored.
                edit.remove("user_id");
                edit.commit();
                delAccountDlg.dismiss();
                // finish only schedules the close, so the call on the next line still runs.
                Setting.this.finish();
                InfoSync.getInstance().userStatusChange();
            }
        });


        // Same steps as the delete-account confirm handler above; only the dialog differs.
        logoutView.findViewById(R.id.logout_account_confirm).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // logout
                SharedPreferences.Editor edit = getSharedPreferences("setting", Context.MODE_PRIVATE).edit();
                edit.remove("user_id");
                edit.commit();
                logoutDlg.dismiss();
                Setting.this.finish();
                InfoSync.getInstance().userStatusChange();
            }
        });

    }
}
