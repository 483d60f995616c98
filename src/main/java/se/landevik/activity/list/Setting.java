/*
 * Edits one stored text value: on start it reads key "f" from the private "TelephoneNr"
 * preferences into the input field, or sets a hint when the value is empty or absent. The save
 * button writes the field's text back under the same key, shows a toast and closes the screen. The
 * cancel button closes the screen without writing anything.
 */
package se.landevik.activity.list;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import se.landevik.R;

public class Setting extends Activity {

    EditText inputField;
    TextView textView;
    SharedPreferences preferences;
    Button saveButton;
    Button cancelButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);

        inputField = (EditText)findViewById(R.id.in);
        textView = (TextView)findViewById(R.id.txt);
        saveButton = (Button)findViewById(R.id.save);
        cancelButton = (Button)findViewById(R.id.cancel);

        preferences = getSharedPreferences("TelephoneNr", MODE_PRIVATE);
        // A missing entry reads as "", so a first run takes the hint branch below.
        String phoneNr = preferences.getString("f", "");

        if(phoneNr.equals("")) {
            inputField.setHint("Tom!");
        }
        else {
            inputField.setText(phoneNr);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                preferences = getSharedPreferences("TelephoneNr", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("f", inputField.getText().toString());
                // commit() writes synchronously, so the value is stored before finish() closes the
                // activity.
                editor.commit();

                Toast.makeText(getApplicationContext(), "Sparade", Toast.LENGTH_LONG).show();

                preferences = getSharedPreferences("TelephoneNr", MODE_PRIVATE);
                String phoneNr = preferences.getString("f", "");

                if(phoneNr.equals("")) {
                    inputField.setHint("Tom!");
                }
                else {
                    inputField.setText(phoneNr);
                }

                // Saving an empty field stores "", which the next start treats the same as no
                // value.
                finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
    }

}
