/*
 * Identifies a beacon by a UUID plus optional major and minor numbers, with -1 marking a number
 * that is absent. fromJson and toJSONObject convert to and from a JSON object with uuid, major and
 * minor keys. equals and hashCode cover all three fields, so the same UUID with different numbers
 * gives distinct keys.
 */
package com.dalrovex.maps;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BeaconIdentifier {

    private UUID uuid;
    private int major;
    private int minor;

    /**
     * The shorter constructors chain to the full one and use -1 for each missing number.
     */
    public BeaconIdentifier(UUID uuid) {
        this(uuid, -1);
    }

    public BeaconIdentifier(UUID uuid, int major) {
        this(uuid, major, -1);
    }

    public BeaconIdentifier(UUID uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public static BeaconIdentifier fromJson(Object json){
        // Anything but a JSONObject, including null, yields null.
        if (!(json instanceof JSONObject)) return null;
        JSONObject jsonObject = (JSONObject) json;

        UUID uuid;
        try {
            // A missing uuid falls back to "no-uuid", which is not a valid UUID string, so parsing
            // throws and the method returns null instead of an identifier without a UUID.
            uuid = UUID.fromString(jsonObject.optString("uuid", "no-uuid"));
        } catch (Exception e) {
            return null;
        }

        // Missing or non-numeric numbers become -1, the same absent marker the constructors use,
        // so passing toJSONObject output back through fromJson gives an equal identifier.
        int major = jsonObject.optInt("major", -1);
        int minor = jsonObject.optInt("minor", -1);

        return new BeaconIdentifier(uuid, major, minor);
    }

    public UUID getUUID() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uuid", uuid.toString().toLowerCase(Locale.ENGLISH));
        jsonObject.put("major", major);
        jsonObject.put("minor", minor);

        return jsonObject;
    }
    
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + major;
		result = prime * result + minor;
		result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		BeaconIdentifier other = (BeaconIdentifier) obj;
		if (major != other.major)
			return false;
		if (minor != other.minor)
			return false;
		if (uuid == null) {
			if (other.uuid != null)
				return false;
		} else if (!uuid.equals(other.uuid))
			return false;
		return true;
	}
	
	@Override
    public String toString() {
        String result = uuid.toString();

        // Absent numbers are left out: major 5 with minor -1 gives the UUID followed by "-5".
        if (major != -1) {
            result = result + "-" + major;
        }

        if (minor != -1) {
            result = result + "-" + minor;
        }

        return result;
    }
}
