package apps.jimdavislabs.battlepal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One country of assets/country_codes.json, e.g. {"id": 1, "iso": "SE", "name": "Sweden",
 * "code": "46"}. The spinner shows toString(), the id is returned to the caller and the ISO code
 * picks the default country.
 */
public class CountryCode {
	private int id;
	private String isoCode;
	private String name;
	private String code;

	/**
	 * Throws if a field is missing; the caller then stops reading the list at that entry.
	 */
	public CountryCode(JSONObject jo) throws JSONException {
		// getString coerces a JSON number to text, so "code": 46 also reads as "46". getInt
		// accepts a numeric string.
		id = jo.getInt("id");
		isoCode = jo.getString("iso");
		name = jo.getString("name");
		code = jo.getString("code");
	}

	public int getId() {
		return id;
	}

	public String getIsoCode() {
		return isoCode;
	}

	/**
	 * The dialling code is stored without the plus sign, so Sweden shows as "Sweden (+46)".
	 */
	@Override
	public String toString() {
		return String.format("%s (+%s)", name, code);
	}
}
