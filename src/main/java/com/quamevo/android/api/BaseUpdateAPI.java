/*
 * Asks an update server over HTTP GET for app-version and resource update info and turns the JSON
 * replies into bean objects. Each public method appends fixed controller and method parameters
 * plus version and channel to the given base URL, fetches the body as a string, trims it and
 * passes it to a private parser. Fields missing from a reply take defaults (0 or an empty string),
 * while a body that is not a JSON object surfaces as a JSONException.
 */
package com.quamevo.android.api;

import android.util.Log;

import com.quamevo.android.bean.ResourceInfo;
import com.quamevo.android.bean.UpdateVersionInfo;
import com.quamevo.android.bean.UpdateVersionItem;
import com.quamevo.android.utils.LogUtil;
import com.quamevo.http.HttpUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseUpdateAPI extends AbstractDataProvider
{

    /**
     * 获取平台软件更新相关信息
     */
    public static UpdateVersionInfo getUpdateVersionInfo(String uc_url, String versionCode, String Channel) throws IOException, JSONException
    {

        // The "c=android" part is appended directly, so uc_url must already end where a query
        // parameter can follow, such as with "?" or "&". For example, a base ending in "?" with
        // version "12" and channel "gp" yields
        // "...?c=android&m=new_version&version=12&channel=gp". The values are not URL-encoded.
        String method = uc_url + "c=android&m=new_version&version=" + versionCode + "&channel=" + Channel;
        Log.i(BaseUpdateAPI.class.getSimpleName(), method);

        String jsonResult = HttpUtils.doGetReturnString(method);

        Log.i(BaseUpdateAPI.class.getSimpleName(), "jsonResult=" + jsonResult);

        return parseUpdateInfo(jsonResult.trim());
    }

    private static UpdateVersionInfo parseUpdateInfo(String jsonResult) throws JSONException
    {

        JSONObject json = new JSONObject(jsonResult);
        UpdateVersionInfo updateVersionInfo = new UpdateVersionInfo();

        int status = json.optInt("status", 0);
        int type = json.optInt("type", 0);
        updateVersionInfo.setStatus(status);
        updateVersionInfo.setType(type);

        // isNull skips both an absent key and an explicit JSON null. optJSONObject then skips a
        // value that is not an object, such as a string or an array, so getJSONObject below cannot
        // throw.
        if (!json.isNull("package"))
        {
            if (json.optJSONObject("package") != null)
            {

                JSONObject json_package = json.getJSONObject("package");

                int force = json_package.optInt("force", 0);
                String addr = json_package.optString("addr", "");
                String message = json_package.optString("message", "");
                String version = json_package.optString("version", "");
                // A null fallback, unlike the "" used for the other strings, keeps a missing
                // checksum distinguishable from an empty one.
                String md5 = json_package.optString("md5", null);

                UpdateVersionItem patchPackage = new UpdateVersionItem(version, message, addr, force, md5);
                updateVersionInfo.setCompletePackage(patchPackage);
            }
        }

        // Parsed the same way as "package" but stored as the patch package, so the result may
        // carry either package, both, or neither.
        if (!json.isNull("patch"))
        {
            if (json.optJSONObject("patch") != null)
            {

                JSONObject json_package = json.getJSONObject("patch");

                int force = json_package.optInt("force", 0);
                String addr = json_package.optString("addr", "");
                String message = json_package.optString("message", "");
                String version = json_package.optString("version", "");
                String md5 = json_package.optString("md5", null);

                UpdateVersionItem patchPackage = new UpdateVersionItem(version, message, addr, force, md5);
                updateVersionInfo.setPatchPackage(patchPackage);
            }
        }

        return updateVersionInfo;
    }

    /**
     * 获取资源更新相关信息
     */
    public static ResourceInfo getUpdateResourceInfo(String uc_url, String versionCode, String Channel) throws IOException, JSONException
    {

        String method = uc_url + "c=android&m=check_resource&version=" + versionCode + "&channel=" + Channel;
        LogUtil.i(BaseUpdateAPI.class.getSimpleName(), method);

        String jsonResult = HttpUtils.doGetReturnString(method);

        return parseResourceInfo(jsonResult.trim());
    }

    private static ResourceInfo parseResourceInfo(String jsonResult) throws JSONException
    {

        // The resource reply is flat: all four fields come from the top level, and absent ones
        // default to 0 or "".
        JSONObject json = new JSONObject(jsonResult);

        int status = json.optInt("status", 0);
        String addr = json.optString("addr", "");
        String message = json.optString("message", "");
        String version = json.optString("version", "");

        ResourceInfo resourceInfo = new ResourceInfo(message, addr, version, status);

        return resourceInfo;
    }
}
