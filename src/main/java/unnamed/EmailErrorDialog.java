/*
 * Tells the user that no app can send email, using a simple alert with a title, a message and an
 * OK button.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.jalroto.wallpaper.R;

// 没有应用能发送邮件的提示Dialog
public class EmailErrorDialog {
    public static void showNoEmailDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.email_no_email_title);
        builder.setMessage(R.string.email_no_email);
        builder.setPositiveButton(R.string.email_ok, new DialogInterface.OnClickListener() {
            // Left empty because an AlertDialog button closes the dialog by itself.
            @Override public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }
}
