/*
 * Shows a dialog with the pricing of one SIP provider package. onCreate fills each row of the
 * sip_provider_details layout from a getter on the Package, then appends a unit text that
 * ClientSingleton looks up by resource name. setUrl turns the package's details link into a
 * coloured, tappable link. The close icon hides the dialog.
 */
package smile.ringotel.it.settings.sipaccounts.tariff_details;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import smile.android.api.mainclasses.ClientSingleton;
import smile.android.api.util.images.MyImageView;
import smile.ringotel.it.MobileApplication;
import smile.ringotel.it.R;
import smile.ringotel.it.settings.sipaccounts.fragments.classes.Package;

public class SipTariffDetails extends AlertDialog {

    /**
     * Kept for the string and colour lookups in onCreate and setUrl.
     */
    private final Context context;
    /**
     * Supplies every value shown in the dialog; onCreate calls its getters with no null check, so
     * it must be non-null.
     */
    private final Package providerPackage;

    public SipTariffDetails(Context context, Package providerPackage) {
        super(context);
        this.context = context;
        this.providerPackage = providerPackage;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e(getClass().getSimpleName(), "providerPackage = " + providerPackage.getPackageMap());
        // Clearing these window flags lets the dialog window take key input focus and keeps its
        // normal relation to the input method.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // A transparent decor background lets the layout's own background show instead of the
        // default dialog frame.
        this.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        this.setContentView(R.layout.sip_provider_details);

        // The close icon follows the theme: chat_close for light and chat_close_night for dark.
        Bitmap bitmap = MobileApplication.getInstance().getImageCache().getSvgBitmap(ClientSingleton.getClassSingleton().
                getRawResourceId(!ClientSingleton.IS_DARK_THEME ? "chat_close" : "chat_close_night"), false);
        ((MyImageView) findViewById(R.id.ivClose)).setImageBitmap(bitmap);
        // hide() keeps the dialog and its filled views, so the same instance can be shown again
        // without running onCreate.
        findViewById(R.id.ivClose).setOnClickListener(v -> hide());

        ((TextView) findViewById(R.id.tvProviderName)).setText(providerPackage.getPackageName());

        // Each fee row is built as the value, a space, then the sip_tariff_ua unit text; a tariff
        // of "100" gives "100 " followed by that text.
        StringBuilder tariff = new StringBuilder();
        tariff.append(providerPackage.getTariff());
        tariff.append(" ");
        tariff.append(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_tariff_ua")));
        ((TextView) findViewById(R.id.tvTariff_subscription_fee)).setText(tariff.toString());

        StringBuilder installFee = new StringBuilder();
        installFee.append(providerPackage.getInstall_fee());
        installFee.append(" ");
        installFee.append(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_tariff_ua")));
        ((TextView) findViewById(R.id.tvTariff_install_fee)).setText(installFee.toString());

        StringBuilder subscriptionPeriod = new StringBuilder();
        // The period code picks the text. "0" gives the month string and "1" gives "30 " plus the
        // days string. Any other value, including null or empty, gives "1 " plus the day string.
        if ("0".equals(providerPackage.getSubscriptionFeePeriod())) {
            subscriptionPeriod.append(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_tariff_month")));
        }else if ("1".equals(providerPackage.getSubscriptionFeePeriod())) {
            subscriptionPeriod.append("30");
            subscriptionPeriod.append(" ");
            subscriptionPeriod.append(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_tariff_days")));
        }else {
            subscriptionPeriod.append("1");
            subscriptionPeriod.append(" ");
            subscriptionPeriod.append(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_tariff_day")));
        }
        ((TextView) findViewById(R.id.tvTariff_subscription_fee_period)).setText(subscriptionPeriod.toString());

        // Internal calls always show the unlimited text; no package value is read for this row.
        StringBuilder internalCallsMin = new StringBuilder();
        internalCallsMin.append(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_tariff_unlim")));
        ((TextView) findViewById(R.id.tvTariff_internal_calls_min)).setText(internalCallsMin.toString());

        StringBuilder externalCallsMin = new StringBuilder();
        externalCallsMin.append(providerPackage.getExternalCallsMin());
        externalCallsMin.append(" ");
        externalCallsMin.append(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_tariff_min")));
        ((TextView) findViewById(R.id.tvTariff_external_calls_min)).setText(externalCallsMin.toString());

        // The unpaid row is shown only when the daily fee is non-empty. INVISIBLE, unlike GONE,
        // keeps the row's space in the table. The getter must not return null here.
        if (!providerPackage.getSubscriptionDailyFee().isEmpty()) {
            StringBuilder unpaid = new StringBuilder();
            unpaid.append(providerPackage.getSubscriptionDailyFee());
            unpaid.append(" ");
            unpaid.append(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_tariff_")));
            ((TextView) findViewById(R.id.tvTariff_unpaid)).setText(unpaid.toString());
            findViewById(R.id.trTariff_unpaid).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.trTariff_unpaid).setVisibility(View.INVISIBLE);
        }

        // With an empty link, setUrl leaves whatever text the layout set.
        setUrl(((TextView) findViewById(R.id.tvProviderDetails)), providerPackage.getDetailsLink());

        StringBuilder sms = new StringBuilder();
        sms.append(providerPackage.getExternal_sms());
        sms.append(" ");
        sms.append(context.getString(ClientSingleton.getClassSingleton().getStringResourceId("sip_tariff_ua_")));
        ((TextView) findViewById(R.id.tvTariff_sms)).setText(sms.toString());

        ((TextView)findViewById(R.id.tvTariff_info)).setText(providerPackage.getTariffInfo());

        String bonus = providerPackage.getTariffBonus();
        Log.e(getClass().getSimpleName(), "getTariffBonus bonus = " + bonus);

        // The bonus block ends up GONE in every case; the check only skips setting a visibility it
        // already has.
        if (findViewById(R.id.llBonus).getVisibility() != View.GONE) {
            findViewById(R.id.llBonus).setVisibility(View.GONE);
        }
    }

    /**
     * Wraps the whole url in a URLSpan and a colour span over the same range, so the shown text is
     * the link itself. It returns early on an empty string, and a null url would throw.
     */
    private void setUrl(TextView textView, String url){
        if (url.isEmpty()) return;

        SpannableString spannableString = new SpannableString(url);
        URLSpan urlSpan = new URLSpan(url);
        // With EXCLUSIVE_EXCLUSIVE, text inserted at either end of the span is not absorbed into
        // the link.
        spannableString.setSpan(urlSpan, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.sip_details_link)), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        // URLSpan taps only open the link when the TextView uses LinkMovementMethod; it is set
        // only once.
        if (!(textView.getMovementMethod() instanceof LinkMovementMethod))
            textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

}
