/*
 * Asks the user whether to send a log. Yes starts ExtractAndSendLog, which on a background thread
 * writes a device and app header followed by a logcat dump to Client.log in
 * FileLocation.getStorageDirectory(). On the main thread it then starts an ACTION_SEND intent with
 * that file as its stream and finishes the activity. No finishes at once, and if extraction fails
 * with an IOException, the activity stays open and nothing is sent.
 */
package smile.ringotel.it.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import smile.android.api.util.files.FileLocation;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;

/**
 * This activity extracts the log using logcat, writes it to a file and then sends via an Intent.
 */
public class SendLog extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window are ignored, so the activity ends only through one of the two
        // buttons or after a send.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.send_log);

        findViewById(R.id.btYes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap on Yes starts a new extraction task.
                new ExtractAndSendLog().execute();
            }
        });
        findViewById(R.id.btNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * An async task to actually extract the log and then send the intent to
     * send the email.
     *
     */
    class ExtractAndSendLog extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            // Get the package info so we can get the version number.
            PackageManager packageManager = getPackageManager();
            PackageInfo info;

            try {
                info = packageManager.getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e1) {
                info = null;
            }

            String model = Build.MODEL;

            // The manufacturer is prefixed only when the model does not already start with it:
            // manufacturer "Maker" and model "M1" give "Maker M1".
            if (!model.startsWith(Build.MANUFACTURER))
                model = Build.MANUFACTURER + " " + model;

            String state = Environment.getExternalStorageState();

            String sDate = "";

            // The install date is the timestamp of the META-INF/MANIFEST.MF entry in the installed
            // package file, formatted in the default time zone; any exception leaves sDate empty.
            try {
                ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
                ZipFile zf = new ZipFile(ai.sourceDir);
                ZipEntry ze = zf.getEntry("META-INF/MANIFEST.MF");
                if (ze != null) {
                    long time = ze.getTime();
                    SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getInstance();
                    TimeZone tz = TimeZone.getDefault();
                    sdf.setTimeZone(tz);
                    sDate = sdf.format(new Date(time));
                }
                zf.close();
            } catch (Exception e) {}

            InputStreamReader inputReader = null;
            FileWriter outputWriter = null;
            String fullName = FileLocation.getStorageDirectory()+"/Client.log";
            File file = new File(fullName);
            MobileApplication.toLog("SEND_LOG","fullName = "+file);
            // The log file is marked for deletion when the VM exits normally.
            file.deleteOnExit();

            try {
                String command;
                // On API 15 and below, logcat gets an explicit list of filter specs; later
                // versions dump every tag. -d makes logcat print the current buffer and exit, so
                // the copy loop below reaches end of stream.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                    command = "logcat -d -v time *:v *:i *:d libc:v libc:d dalvikvm:v System.err:v *:s *:e";
                else
                    command = "logcat -d -v time";

                Process process = Runtime.getRuntime().exec(command);

                inputReader = new InputStreamReader(process.getInputStream());

                outputWriter = new FileWriter(file);

                // The header block goes first so the device and app details come before the logcat
                // lines in the file.
                outputWriter.write("Date: " + DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime())+"\n");
                outputWriter.write("------------------------------------\n");
                outputWriter.write("Android version: " + Build.VERSION.SDK_INT + "\n");
                outputWriter.write("Device: " + model + "\n");
                outputWriter.write("Arch: " + System.getProperty("os.arch")+"\n");
                outputWriter.write("CPU_ABI: " + Build.CPU_ABI+"\n");
                outputWriter.write("CPU_ABI2: " + Build.CPU_ABI2+"\n");
                outputWriter.write("Serial: " + Build.SERIAL+"\n");
                outputWriter.write("BootLoader: " + Build.BOOTLOADER+"\n");
                outputWriter.write("Build ID: " + Build.FINGERPRINT+"\n");
                outputWriter.write("Package name: " + getPackageName()+"\n");
                outputWriter.write("App version: " + info.versionName+"\n");
                outputWriter.write("App installed: " + sDate+"\n");
                outputWriter.write("------------------------------------\n");

                int numRead = 0;
                char[] buf = new char[10000];

                // The output is copied in chunks of up to 10000 characters until read returns -1.
                while ((numRead = inputReader.read(buf, 0, 10000)) != -1)
                    outputWriter.write(buf, 0, numRead);

                inputReader.close();
                outputWriter.close();

                // The path is returned only after both streams are closed, so the file is complete
                // before onPostExecute attaches it.
                return fullName;
            } catch (IOException e) {
                // After an IOException, each opened stream is closed and the method falls through
                // to return null.
                e.printStackTrace();

                if (outputWriter != null) {
                    try {
                        outputWriter.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }

                if (inputReader != null) {
                    try {
                        inputReader.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String fullName) {

            MobileApplication.toLog("SEND_LOG","onPostExecute fullName = "+fullName);
            // A null path means extraction failed, so no intent is sent and the activity stays
            // open for another try.
            if (fullName == null)
                return;

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_EMAIL, new String[] {"log-recipient@mail.example"});
            intent.putExtra(Intent.EXTRA_SUBJECT, getPackageName()+" log file");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fullName));
            intent.putExtra(Intent.EXTRA_TEXT, "Log file attached.");

            MobileApplication.toLog("SEND_LOG", "intent=" + intent);
            startActivity(intent);
            // The activity finishes right after handing the intent to the system, so returning
            // from the mail app does not show the prompt again.
            finish();

            super.onPostExecute(fullName);
        }

    }

}
