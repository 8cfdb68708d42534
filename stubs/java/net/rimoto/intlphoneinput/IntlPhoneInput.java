// Stand-in for IntlPhoneInput: a country calling code and a number field; the number is parsed
// for the selected country with libphonenumber. No country picker: the country comes from
// setEmptyDefault, from setNumber, or from the default locale.
package net.rimoto.intlphoneinput;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Locale;

public class IntlPhoneInput extends LinearLayout {

    private final PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
    private final TextView countryCodeView;
    private final EditText phoneEdit;
    private String region;

    public IntlPhoneInput(Context context) {
        this(context, null);
    }

    public IntlPhoneInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        countryCodeView = new TextView(context);
        phoneEdit = new EditText(context);
        phoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneEdit.setHint("Phone number");
        addView(countryCodeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(phoneEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        String localeRegion = Locale.getDefault().getCountry();
        selectCountry(phoneUtil.getSupportedRegions().contains(localeRegion) ? localeRegion : "US");
    }

    private void selectCountry(String iso) {
        region = iso;
        countryCodeView.setText("+" + phoneUtil.getCountryCodeForRegion(iso));
    }

    /** Selects the country with this ISO code (e.g. "UG") while no number has been typed. */
    public void setEmptyDefault(String iso) {
        if (iso == null || phoneEdit.getText().length() > 0) {
            return;
        }
        String upper = iso.toUpperCase(Locale.ROOT);
        if (phoneUtil.getSupportedRegions().contains(upper)) {
            selectCountry(upper);
        }
    }

    /**
     * Puts a number in the field; one that parses also selects its country and is shown in
     * national format, anything else is put in as typed.
     */
    public void setNumber(String number) {
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(number, region);
            String numberRegion = phoneUtil.getRegionCodeForNumber(phoneNumber);
            if (numberRegion != null && phoneUtil.getSupportedRegions().contains(numberRegion)) {
                selectCountry(numberRegion);
            }
            phoneEdit.setText(phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
        } catch (NumberParseException e) {
            phoneEdit.setText(number);
        }
    }

    /** The typed number in E.164 (e.g. "+256712345678"), or null when it is not a valid number. */
    public String getNumber() {
        try {
            Phonenumber.PhoneNumber phoneNumber = phoneUtil.parse(phoneEdit.getText().toString(), region);
            if (!phoneUtil.isValidNumber(phoneNumber)) {
                return null;
            }
            return phoneUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            return null;
        }
    }
}
