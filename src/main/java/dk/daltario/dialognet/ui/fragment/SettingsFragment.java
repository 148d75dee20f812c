/*
 * Lets the user choose a server address (production, development or a custom URL) and an API
 * version, and stores both through Settings when Save is pressed. The radio group drives the
 * screen: the custom URL field is visible only while the custom option is checked.
 */
package dk.daltario.dialognet.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import dk.daltario.dialognet.R;
import dk.daltario.dialognet.utils.Settings;

public class SettingsFragment extends BaseFragment {
    private Button save;

    private EditText apiVersion;

    private RadioGroup urlRadioGroup;

    private EditText customUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_settings, null);

        save = (Button) parent.findViewById(R.id.settings_save);
        apiVersion = (EditText) parent.findViewById(R.id.settings_api_version);
        customUrl = (EditText) parent.findViewById(R.id.settings_custom_url_value);
        urlRadioGroup = (RadioGroup) parent.findViewById(R.id.settings_url_group);

        // The field always starts with the production API version constant.
        apiVersion.setText(Settings.PRODUCTION_API_VERSION);
        // The screen opens with no server option checked, so a save without a choice leaves the
        // URL as it was.
        urlRadioGroup.clearCheck();
        urlRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                switch (checkedId) {
                    case R.id.settings_production_url:
                        customUrl.setVisibility(View.GONE);
                        break;

                    case R.id.settings_development_url:
                        customUrl.setVisibility(View.GONE);
                        break;

                    case R.id.settings_custom_url:
                        // The custom text field is shown only for the custom option; the other two
                        // options hide it.
                        customUrl.setVisibility(View.VISIBLE);
                        break;

                }
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing checked the id is -1 and no case matches, so only the API version
                // below is stored.
                switch (urlRadioGroup.getCheckedRadioButtonId()) {
                    case R.id.settings_production_url:
                        Settings.changeServerUrl(Settings.PRODUCTION_SERVER_URL);
                        break;

                    case R.id.settings_development_url:
                        Settings.changeServerUrl(Settings.DEVELOPMENT_SERVER_URL);
                        break;

                    case R.id.settings_custom_url:
                        // The custom URL is passed on exactly as typed.
                        Settings.changeServerUrl(customUrl.getEditableText().toString());
                        break;

                }

                // Runs on every save whatever server option is chosen.
                Settings.changeApiVersion(apiVersion.getEditableText().toString());
            }
        });
        return parent;

    }
}
