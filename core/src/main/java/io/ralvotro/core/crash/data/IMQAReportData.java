/*
 * Holds one crash report's app, device and SDK values as public mutable fields, and toJSONObject
 * turns them into one flat JSON object with the error details nested under "exception". Several
 * keys differ from the field names: imqaVersion is written as "version", imqaName as "sdk_name",
 * projectKey as "apikey" and carrier as "carrier_name". String fields left null drop out of the
 * output, because put removes a key whose value is null.
 */
package io.ralvotro.core.crash.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Model class for IMQAReportData.
 *
 * </p>
 */
public class IMQAReportData {

    public String stage;
    public String imqaVersion;
    public String uuid;
    public String imqaName;
    public String projectKey;
    public String appversion;
    public String osversion;
    public String device;
    public String country;
    public String carrier;
    public String locale;
    public String build_id;
    public String version_code;
    public String version_name;
    public String architecture;
    public String manufacturer;

    /**
     * Created up front so toJSONObject can call it without a null check; setting it to null makes
     * that call throw.
     */
    public IMQAErrorData errorData = new IMQAErrorData();
    public String datetime;

    public String kernelversion;
    public int rooted;
    public float xdpi;
    public float ydpi;
    public int sysmemlow;

    public long boottime;

    public JSONObject toJSONObject() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("boottime",boottime);
        data.put("version", imqaVersion);
        data.put("sdk_name", imqaName);
        data.put("uuid", uuid);
        data.put("apikey",  projectKey);
        data.put("datetime", datetime);
        data.put("appversion", appversion);
        data.put("osversion", osversion);
        data.put("device", device);
        data.put("country", country);
        data.put("kernelversion", kernelversion);
        data.put("carrier_name", carrier);
        data.put("locale", locale);
        data.put("stage",stage);

        data.put("build_id",build_id);
        data.put("version_code",version_code);
        data.put("version_name",version_name);
        data.put("architecture",architecture);

        data.put("rooted",rooted);
        // put with a double throws JSONException if xdpi or ydpi is NaN or infinite.
        data.put("xdpi",xdpi);
        data.put("ydpi",ydpi);
        data.put("sysmemlow",sysmemlow);

        data.put("manufacturer",manufacturer);

        data.put("exception", errorData.toJSONObject());

        return data;
    }
}
