/*
 * Shows and edits call-handling options (the fwdall, fwdnreg, fwdbusy and fwdnans forwarding rules
 * with their numbers and timeout, plus voicemail, recording, pickupdeny, monitordeny and
 * CallWaiting) held in a map fetched from the client connector. onCreateView binds the widgets,
 * wires clicks, then loads the options on a thread-pool worker and posts setParameters back
 * through mHandler, hiding the progress overlay afterwards. Each toggle keeps its state as an
 * Integer tag of 1 or 0 on both its icon and its row layout, and a click flips it through
 * onClickItem. save calls updateMap to turn tags and text fields into map entries, merges them
 * into options and sends options from a worker thread.
 */
package smile.ringotel.it.settings.pbx;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.ImageCache;
import smile.android.api.util.images.MyImageView;
import smile.android.api.util.threadpool.ThreadPoolManager;
import smile.ringotel.it.R;

public class PbxSettingsFragment extends Fragment implements View.OnClickListener {

    /**
     * Check icons; their tag mirrors the row tag, but state is always read from the row layouts
     * through checkTag.
     */
    private MyImageView cbTrBAllCalls;
    private EditText etTrBAllCalls;

    private MyImageView cbTrBInaccessible;
    private EditText etTrBInaccessible;

    private MyImageView cbTrBusy;
    private EditText etTrBusy;

    private MyImageView cbTrNoanswer;
    private EditText etTrNoanswer;
    /**
     * Forwarding timeout text; it is enabled and disabled together with the no-answer toggle.
     */
    private EditText etTrWaiting;
    private MyImageView cbTrVoisemail;
    private MyImageView cbTrRecordcall;
    private MyImageView cbTrCancelIntercept;
    private MyImageView cbTrCancelBargin;
    private MyImageView cbTrCallWaiting;

    /**
     * Row containers whose Integer tag (1 checked, 0 unchecked) is the state that onClickItem and
     * updateMap read.
     */
    private LinearLayout tvTrBAllCalls;
    private LinearLayout tvTrBInaccessible;
    private LinearLayout tvTrBusy;
    private LinearLayout tvTrNoanswer;
    private LinearLayout tvTrWaiting;
    private LinearLayout tvTrVoicemail;
    private LinearLayout tvTrRecordcall;
    private LinearLayout tvTrCancelIntercept;
    private LinearLayout tvTrCancelBargin;
    private LinearLayout tvTrCallWaiting;

    /**
     * Bound to the looper of the thread that constructs the fragment; worker threads post UI
     * updates through it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Option map from the connector; null until the background load finishes, which is why
     * onClickItem returns early and save skips merging while it is null.
     */
    Map options;

    /**
     * Edited values collected by updateMap; each value put is a Boolean or a String from toString,
     * which Hashtable requires because it rejects null keys and values.
     */
    Hashtable<String, Object> map = new Hashtable<String, Object>();


    /**
     * Captured in onAttach; used to open RecordPromptActivity and to show the save-failure toast.
     */
    private Context context;

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment PbxSettingsFragment.
     */
    public static PbxSettingsFragment newInstance() {
        return new PbxSettingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.settings_fragment_pbx, container, false);

        cbTrBAllCalls = (MyImageView) view.findViewById(R.id.ivSett1);
        etTrBAllCalls = (EditText) view.findViewById(R.id.etSett1);

        cbTrBInaccessible = (MyImageView) view.findViewById(R.id.ivSett2);
        etTrBInaccessible = (EditText) view.findViewById(R.id.etSett2);

        cbTrBusy = (MyImageView) view.findViewById(R.id.ivSett3);
        etTrBusy = (EditText) view.findViewById(R.id.etSett3);

        cbTrNoanswer = (MyImageView) view.findViewById(R.id.ivSett4);
        etTrNoanswer = (EditText) view.findViewById(R.id.etSett4);
        etTrWaiting = (EditText) view.findViewById(R.id.etSett41);
        cbTrVoisemail = (MyImageView) view.findViewById(R.id.ivSett5);
        cbTrRecordcall = (MyImageView) view.findViewById(R.id.ivSett6);
        cbTrCancelIntercept = (MyImageView) view.findViewById(R.id.ivSett7);
        cbTrCancelBargin = (MyImageView) view.findViewById(R.id.ivSett8);
        cbTrCallWaiting = (MyImageView) view.findViewById(R.id.ivSett411);

        tvTrBAllCalls = (LinearLayout) view.findViewById(R.id.tvSett1);
        tvTrBInaccessible = (LinearLayout) view.findViewById(R.id.tvSett2);
        tvTrBusy = (LinearLayout) view.findViewById(R.id.tvSett3);
        tvTrNoanswer = (LinearLayout) view.findViewById(R.id.tvSett4);
        tvTrVoicemail = (LinearLayout) view.findViewById(R.id.tvSett5);
        tvTrRecordcall = (LinearLayout) view.findViewById(R.id.tvSett6);
        tvTrCallWaiting = (LinearLayout) view.findViewById(R.id.tvSett411);
        // The recording row is hidden when canRecord is false or the connector call throws;
        // setParameters and updateMap check canRecord again, and updateMap then sends recording as
        // false.
        boolean canRecord = false;
        try{canRecord = ClientSingleton.getClassSingleton().getClientConnector().canRecord();}catch(Exception ex){}
        if(!canRecord)
            tvTrRecordcall.setVisibility(View.GONE);
        tvTrCancelIntercept = (LinearLayout) view.findViewById(R.id.tvSett7);
        tvTrCancelBargin = (LinearLayout) view.findViewById(R.id.tvSett8);


        // Runs after inflation so the whole view tree exists when listeners are attached to it.
        setOnClickListeners(view);

        // The overlay stays visible until the posted runnable has run setParameters, and is hidden
        // even when setParameters throws because the exception is caught first.
        final RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.mainProgressBar);
        layout.setVisibility(View.VISIBLE);
         ThreadPoolManager.getInstance().execute(new Runnable() {
             @Override
             public void run() {
                 try {
                     // A failed or null fetch yields an empty map, so every toggle shows unchecked
                     // except CallWaiting, which defaults to checked, and every text field is
                     // empty.
                     options = ClientSingleton.getClassSingleton().getClientConnector().getOptions();
                     if(null == options){options = new HashMap();}
                 }catch(Exception ex){options = new HashMap();}

                 ClientSingleton.toLog(PbxSettingsFragment.this.toString(), "options load=" + options );
                 // Widgets may only be touched on the main thread, so the result is applied
                 // through mHandler.
                 mHandler.post(new Runnable() {
                      @Override
                      public void run() {
                          try {
                              setParameters();
                          } catch (Exception e) {
                              ClientSingleton.errorToLog(e);
                          }
                          layout.setVisibility(View.GONE);
                      }
                  });
             }
         });

        TextView tvPrompt = (TextView) view.findViewById(R.id.tvPrompt);
        tvPrompt.setPaintFlags(tvPrompt.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvPrompt.setOnClickListener(v -> {
            // Opens the prompt dialog with the context stored in onAttach.
            new RecordPromptActivity(context).show();
        });

        return view;
    }

    /**
     * Merges the edited values into options, then sends them on a worker thread. A failed send is
     * logged and shown to the user.
     */
    public void save(){
        // updateMap must run first so map reflects the current widgets before it is merged.
        updateMap();
        if(options != null) {
            Enumeration<String> enu = map.keys();
            while (enu.hasMoreElements()) {
                String key = enu.nextElement();
                Object val = map.get(key);
                // Entries from map overwrite the same keys in options; keys the fragment does not
                // edit keep the values loaded from the connector, so the whole map is sent back.
                options.put(key, val);
            }
        }

        ClientSingleton.toLog(PbxSettingsFragment.this.toString(), "options save=" + options );
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try{
                    ClientSingleton.getClassSingleton().getClientConnector().setOptions(options);
                }catch (Exception e){
                    e.printStackTrace();
                    ClientSingleton.errorToLog(e);
                    // The context is read on the worker before posting; the toast uses its
                    // application context.
                    final Context ctx = context;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(ctx.getApplicationContext(), "Settings could not be saved", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Copies options into the widgets: each boolean key sets the icon bitmap, both tags and, for
     * forwarding rules, whether the number field is enabled, and each text key fills a field
     * through getString. Exceptions propagate to the runnable in onCreateView, which logs them.
     */
    private void setParameters() throws Exception {
        Bitmap checked;
        Bitmap unChecked;

        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        checked = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_check"));
        unChecked = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_uncheck"));


        boolean bValue = getBoolean("fwdall");
        cbTrBAllCalls.setImageBitmap(bValue ? checked : unChecked);
        cbTrBAllCalls.setTag(bValue ? 1 : 0);
        tvTrBAllCalls.setTag(bValue ? 1 : 0);
        etTrBAllCalls.setText(getString("fwdallnumber"));
        etTrBAllCalls.setEnabled(bValue);

        bValue = getBoolean("fwdnreg");
        cbTrBInaccessible.setImageBitmap(bValue ? checked : unChecked);
        cbTrBInaccessible.setTag(bValue ? 1 : 0);
        tvTrBInaccessible.setTag(bValue ? 1 : 0);
        etTrBInaccessible.setText(getString("fwdnregnumber"));
        etTrBInaccessible.setEnabled(bValue);

        bValue = getBoolean("fwdbusy");
        cbTrBusy.setImageBitmap(bValue ? checked : unChecked);
        cbTrBusy.setTag(bValue ? 1 : 0);
        tvTrBusy.setTag(bValue ? 1 : 0);
        etTrBusy.setText(getString("fwdbusynumber"));
        etTrBusy.setEnabled(bValue);

        bValue = getBoolean("fwdnans");
        cbTrNoanswer.setImageBitmap(bValue ? checked : unChecked);
        cbTrNoanswer.setTag(bValue ? 1 : 0);
        tvTrNoanswer.setTag(bValue ? 1 : 0);
        etTrNoanswer.setText(getString("fwdnansnumber"));
        etTrNoanswer.setEnabled(bValue);

        // The timeout field takes the enable state of no-answer forwarding, since bValue still
        // holds fwdnans here.
        etTrWaiting.setText(getString("fwdtimeout"));
        etTrWaiting.setEnabled(bValue);

        bValue = getBoolean("voicemail");
        cbTrVoisemail.setImageBitmap(bValue ? checked : unChecked);
        cbTrVoisemail.setTag(bValue ? 1 : 0);
        tvTrVoicemail.setTag(bValue ? 1 : 0);
        // When recording is unsupported the recording tags stay at their initial null, which
        // checkTag reads as false.
        if(ClientSingleton.getClassSingleton().getClientConnector().canRecord()) {
            bValue = getBoolean("recording");
            cbTrRecordcall.setImageBitmap(bValue ? checked : unChecked);
            cbTrRecordcall.setTag(bValue ? 1 : 0);
            tvTrRecordcall.setTag(bValue ? 1 : 0);
        }
        bValue = getBoolean("pickupdeny");
        cbTrCancelIntercept.setImageBitmap(bValue ? checked : unChecked);
        cbTrCancelIntercept.setTag(bValue ? 1 : 0);
        tvTrCancelIntercept.setTag(bValue ? 1 : 0);

        bValue = getBoolean("monitordeny");
        cbTrCancelBargin.setImageBitmap(bValue ? checked : unChecked);
        cbTrCancelBargin.setTag(bValue ? 1 : 0);
        tvTrCancelBargin.setTag(bValue ? 1 : 0);

        Log.e(this.getClass().getSimpleName(), "options.get(\"CallWaiting\")=" + options.get("CallWaiting"));

        // An absent CallWaiting entry counts as checked; a present one is read as a Boolean.
        // Example: no key gives tag 1, a stored false gives tag 0.
        bValue = options.get("CallWaiting")==null ? true: getBoolean("CallWaiting");
        cbTrCallWaiting.setImageBitmap(bValue ? checked : unChecked);
        cbTrCallWaiting.setTag(bValue ? 1 : 0);
        tvTrCallWaiting.setTag(bValue ? 1 : 0);
    }

    /**
     * Toggles the setting named by type: it reads the row tag, inverts it, updates the icon and
     * both tags and enables or disables the related text field. Nothing happens before options is
     * loaded or for an unknown type, and changes reach options only when save runs updateMap.
     */
    private void onClickItem(String type){
        if(options == null)
            return;

        boolean bValue = false;
        Bitmap checked;
        Bitmap unChecked;

        ImageCache imageCache = ClientSingleton.getClassSingleton().getImageCache();
        checked = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_check"));
        unChecked = imageCache.getSvgBitmap(ClientSingleton.getClassSingleton().getRawResourceId("ic_uncheck"));

        if(type.equals("PBX_TR_B_ALLCALLS")){
            // Example: row tag 0 gives bValue true, so the checked icon is shown, both tags become
            // 1 and the number field is enabled.
            bValue = !checkTag(tvTrBAllCalls);
            cbTrBAllCalls.setImageBitmap(bValue ? checked : unChecked);
            cbTrBAllCalls.setTag(bValue ? 1 : 0);
            tvTrBAllCalls.setTag(bValue ? 1 : 0);
            etTrBAllCalls.setEnabled(bValue);
        }else if(type.equals("PBX_TR_B_BUSY")){
            bValue = !checkTag(tvTrBusy);
            cbTrBusy.setImageBitmap(bValue ? checked : unChecked);
            cbTrBusy.setTag(bValue ? 1 : 0);
            tvTrBusy.setTag(bValue ? 1 : 0);
            etTrBusy.setEnabled(bValue);
        }else if(type.equals("PBX_TR_B_INACCESSIBLE")){
            bValue = !checkTag(tvTrBInaccessible);
            cbTrBInaccessible.setImageBitmap(bValue ? checked : unChecked);
            cbTrBInaccessible.setTag(bValue ? 1 : 0);
            tvTrBInaccessible.setTag(bValue ? 1 : 0);
            etTrBInaccessible.setEnabled(bValue);
        }else if(type.equals("PBX_TR_B_NOANSWER")){
            bValue = !checkTag(tvTrNoanswer);
            cbTrNoanswer.setImageBitmap(bValue ? checked : unChecked);
            cbTrNoanswer.setTag(bValue ? 1 : 0);
            tvTrNoanswer.setTag(bValue ? 1 : 0);
            etTrNoanswer.setEnabled(bValue);
            // The no-answer toggle also governs the timeout field.
            etTrWaiting.setEnabled(bValue);
        }else if(type.equals("PBX_TR_VOICEMAIL")){
            bValue = !checkTag(tvTrVoicemail);
            cbTrVoisemail.setImageBitmap(bValue ? checked : unChecked);
            cbTrVoisemail.setTag(bValue ? 1 : 0);
            tvTrVoicemail.setTag(bValue ? 1 : 0);
            // updateMap writes voicemail again from the row tag, so this entry is overwritten on
            // save.
            map.put("voicemail",bValue);
        }else if(type.equals("PBX_TR_RECORD_CALL")){
            bValue = !checkTag(tvTrRecordcall);
            cbTrRecordcall.setImageBitmap(bValue ? checked : unChecked);
            cbTrRecordcall.setTag(bValue ? 1 : 0);
            tvTrRecordcall.setTag(bValue ? 1 : 0);
        }else if(type.equals("PBX_TR_CANCEL_INTERCEPT")){
            bValue = !checkTag(tvTrCancelIntercept);
            cbTrCancelIntercept.setImageBitmap(bValue ? checked : unChecked);
            cbTrCancelIntercept.setTag(bValue ? 1 : 0);
            tvTrCancelIntercept.setTag(bValue ? 1 : 0);
        }else if(type.equals("PBX_TR_CANCEL_BARGE_IN")){
            bValue = !checkTag(tvTrCancelBargin);
            cbTrCancelBargin.setImageBitmap(bValue ? checked : unChecked);
            cbTrCancelBargin.setTag(bValue ? 1 : 0);
            tvTrCancelBargin.setTag(bValue ? 1 : 0);
        }else if(type.equals("PBX_CALL_WAITING")){
            bValue = !checkTag(tvTrCallWaiting);
            cbTrCallWaiting.setImageBitmap(bValue ? checked : unChecked);
            cbTrCallWaiting.setTag(bValue ? 1 : 0);
            tvTrCallWaiting.setTag(bValue ? 1 : 0);
        }
    }

    private void updateMap() {
        boolean bValue = false;

        // An empty number field sends this rule as false whatever the toggle shows, and no number
        // key is written in that case. Example: toggle checked, field empty gives fwdall false.
        if(!etTrBAllCalls.getText().toString().isEmpty()) {
            bValue = checkTag(tvTrBAllCalls);
            map.put("fwdall", bValue);
            map.put("fwdallnumber", etTrBAllCalls.getText().toString());
        }else
            map.put("fwdall", false);
        if(!etTrBusy.getText().toString().isEmpty()) {
            bValue = checkTag(tvTrBusy);
            map.put("fwdbusy", bValue);
            map.put("fwdbusynumber", etTrBusy.getText().toString());
        }else
            map.put("fwdbusy", false);
        if(!etTrBInaccessible.getText().toString().isEmpty()) {
            bValue = checkTag(tvTrBInaccessible);
            map.put("fwdnreg", bValue);
            map.put("fwdnregnumber", etTrBInaccessible.getText().toString());
        }else
            map.put("fwdnreg", false);

        // No-answer forwarding, its number and its timeout are written even when the fields are
        // empty; the timeout goes out as a String.
        bValue = checkTag(tvTrNoanswer);
        map.put("fwdnans", bValue);
        map.put("fwdnansnumber", etTrNoanswer.getText().toString());
        map.put("fwdtimeout", etTrWaiting.getText().toString());

        bValue = checkTag(tvTrVoicemail);
        map.put("voicemail", bValue);

        // Recording is forced to false whenever the connector reports that recording is not
        // possible.
        bValue = false;
        if(ClientSingleton.getClassSingleton().getClientConnector().canRecord() ) {
            bValue = checkTag(tvTrRecordcall);
        }
        map.put("recording",    bValue);

        bValue = checkTag(tvTrCancelIntercept);
        map.put("pickupdeny",    bValue);

        bValue = checkTag(tvTrCancelBargin);
        map.put("monitordeny",      bValue);

        bValue = checkTag(tvTrCallWaiting);
        map.put("CallWaiting",      bValue);
        Log.e(this.getClass().getSimpleName(), "options.set(\"CallWaiting\")=" + map.get("CallWaiting"));
    }

    /**
     * A missing or null entry gives false; the cast expects any stored value to be a Boolean.
     */
    private boolean getBoolean(String key) {
        Boolean ret = (Boolean) options.get(key);
        return ret != null && ret;
    }

    /**
     * A missing key or the literal text "null" becomes an empty string; any other value goes
     * through toString, so an Integer 20 becomes "20".
     */
    private String getString(String key) {
        String ret = options.containsKey(key) ? options.get(key).toString() : null;
        return (ret == null || "null".equals(ret)) ? "" : ret;
    }

    @Override
    public void onAttach(Context context) {
        // Stored before calling super, so the context is available from the moment the fragment is
        // attached.
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        // The icon and the row of one setting share a case, so tapping either toggles that
        // setting.
        switch (v.getId()) {
            case R.id.tvSett1:
            case R.id.ivSett1:
                onClickItem("PBX_TR_B_ALLCALLS");
                break;
            case R.id.tvSett2:
            case R.id.ivSett2:
                onClickItem("PBX_TR_B_INACCESSIBLE");
                break;
            case R.id.tvSett3:
            case R.id.ivSett3:
                onClickItem("PBX_TR_B_BUSY");
                break;
            case R.id.tvSett4:
            case R.id.ivSett4:
                onClickItem("PBX_TR_B_NOANSWER");
                break;
            case R.id.tvSett5:
            case R.id.ivSett5:
                onClickItem("PBX_TR_VOICEMAIL");
                break;
            case R.id.tvSett6:
            case R.id.ivSett6:
                onClickItem("PBX_TR_RECORD_CALL");
                break;
            case R.id.tvSett7:
            case R.id.ivSett7:
                onClickItem("PBX_TR_CANCEL_INTERCEPT");
                break;
            case R.id.tvSett8:
            case R.id.ivSett8:
                onClickItem("PBX_TR_CANCEL_BARGE_IN");
                break;
            case R.id.tvSett411:
            case R.id.ivSett411:
                onClickItem("PBX_CALL_WAITING");
                break;
        }
    }
    /**
     * Walks every view returned by getAllChildren, skips android.R.id.home and registers this
     * fragment on each MyImageView and LinearLayout; layouts with no matching case in onClick are
     * then ignored on tap.
     */
    private void setOnClickListeners(View parent){
        ArrayList<View> views = ClientSingleton.getClassSingleton().getAllChildren(parent);
        if(views != null){
            for(View view : views){
                if(view != null){
                    if(view.getId() == android.R.id.home)
                        continue;
                    if(view instanceof MyImageView)
                        view.setOnClickListener(this);
                    else if(view instanceof LinearLayout)
                        view.setOnClickListener(this);
                }
            }
        }
    }
    /**
     * Returns true only for an Integer tag equal to 1; a null or non-Integer tag throws inside the
     * try and yields false.
     */
    private boolean checkTag(View view){
        boolean ret = false;
        try{if((Integer)view.getTag() == 1) ret = true;}catch (Exception ex){}
        return ret;
    }
}
