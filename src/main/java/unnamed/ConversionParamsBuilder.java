package unnamed;

import android.content.Context;

import org.json.JSONObject;

public final class ConversionParamsBuilder {

    private ConversionParamsBuilder() {
    }

    /** The JSON text that identifies one conversion: the installed package, the user, the device and this app. */
    public static String build(Context context, String packageName, String sharedUserAid, String deviceHash) {
        return new JSONObject(ParamMapBuilder.build("package", packageName, "shared_user_aid", sharedUserAid,
                "device", deviceHash, "app", context.getPackageName())).toString();
    }
}
