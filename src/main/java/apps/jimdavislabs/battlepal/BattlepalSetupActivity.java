/*
 * Lets the user pick a country from a spinner and enter a phone number, then returns them to the
 * calling activity. The countries come from the asset country_codes.json, and the one whose ISO
 * code matches the device locale is selected by default. The Back button is overridden, so the
 * screen closes only through Done, which returns "nbr" and the country id with RESULT_OK.
 */
package apps.jimdavislabs.battlepal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;

public class BattlepalSetupActivity extends Activity {

	/**
	 * Parallel to the spinner's names: the same index refers to the same country in both.
	 */
	private ArrayList<CountryCode> list;
	/**
	 * Index of the selected country; ParseJSON sets it to the locale match and the spinner
	 * listener updates it.
	 */
	private int pos;
	private Spinner spinner;
	private EditText phoneText;
	
	private String country;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_bp_setup);
		list = new ArrayList<CountryCode>();
		pos = 0;
		//Get default phone nbr country code
		country = this.getResources().getConfiguration().locale.getCountry();
		spinner = (Spinner)findViewById(R.id.bp_setup_spinner);
		phoneText = (EditText)findViewById(R.id.bp_setup_editText);
		Button btnDone = (Button)findViewById(R.id.bp_setup_btnDone);
		btnDone.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				//Check if phone nbr is valid
				String nbr = phoneText.getText().toString();
				// Only the length is checked, and any characters pass: "12345" is rejected,
				// "123456" accepted.
				if (nbr.length() >= 6){
					CloseView();
				}else{
					System.out.println("Length < 6");
				}
			}});
		//Populate Spinner
		LoadCountries();
	}
	
	@Override
	public void onBackPressed(){
		// super is not called, so the Back button does nothing.
		System.out.println("onBackPressed");
	}
	
	private void CloseView(){
		// Requires at least one parsed country; with an empty list, get(0) throws.
		CountryCode item = list.get(pos);
		Intent res = new Intent();
		String nbr = phoneText.getText().toString();
		res.putExtra("nbr", nbr);
		res.putExtra("id", String.valueOf(item.getId()));
		setResult(RESULT_OK, res);
		this.finish();
	}
	
	private void LoadCountries(){
		// ReadFromFile returns an empty string on failure, and ParseJSON then yields no names.
		String json = ReadFromFile("country_codes.json");
		ArrayList<String> names = ParseJSON(json);
		//Populate List
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>
		        (this, android.R.layout.simple_spinner_item, names);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		// Applied after the adapter is set, so the locale-matched country shows first.
		spinner.setSelection(pos);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    	pos = position;
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> arg0) {}
		});
	}
	
	private ArrayList<String> ParseJSON(String json){
		ArrayList<String> names = new ArrayList<String>();
		try{
			JSONArray array = new JSONArray(json);
			for (int i=0; i<array.length(); i++){
				CountryCode cc = new CountryCode(array.getJSONObject(i));
				list.add(cc);
				names.add(cc.toString());
				//Check if its default
				if (cc.getIsoCode().equals(country)){
					pos = i;
				}
			}
		}catch (Exception ex){ ex.printStackTrace(); }
		return names;
	}
	
	private String ReadFromFile(String file){
        StringBuilder sb = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open(file)));
            String line;
            while((line = bufferedReader.readLine()) != null){
                // Lines are joined with no separator, which is enough for JSON.
                sb.append(line);
            }
            
        } catch (IOException e) {
            e.printStackTrace();
        } 
        catch (Exception e) {
            e.printStackTrace();
        } 
        finally{
            if(bufferedReader != null){
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }
}
