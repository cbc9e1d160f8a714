/*
 * The constructor keeps only the response's nested "Result" object and throws JSONException if it
 * is absent. The error accessors read Error.Code and Error.Message from it, falling back to
 * defaults instead of throwing.
 */
package ibox.pro.sdk.external.entities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API job's result.
 */
public class APIResult extends AbstractEntity {

	private static final long serialVersionUID = -771842661237716091L;

	private static String MSG_SERVER_ERROR = "Connection error";

    public APIResult(JSONObject jo) throws JSONException {
        super(jo.getJSONObject(Consts.Result));
    }

    public int getErrorCode()
    {
        // -1 is returned whenever the Error object or its Code is missing or unreadable, which
        // also makes isValid false.
        int ret = -1;
        try {
            ret = getJSON().getJSONObject(Consts.ErrorEntity).getInt(Consts.ErrorCode);
        } catch (Exception ignored) {
        }
        return ret;
    }

    public String getErrorMessage()
    {
        String ret;
        try {
            ret = getJSON().getJSONObject(Consts.ErrorEntity).getString(Consts.ErrorMsg);
        } catch (Exception ignored) {
            // The fallback message is built from the code: for example, code 500 gives "Connection
            // error (500)", while 0 or -1 give just "Connection error".
            ret = MSG_SERVER_ERROR + ((getErrorCode() > 0) ? " (" + getErrorCode() + ")" : "");
        }
        return ret;
    }

    public boolean isValid()
    {
        // The result is valid only when Error.Code is exactly 0, so a response with no error block
        // counts as invalid.
        return getErrorCode() == 0;
    }

    private static class Consts
    {
        private static final String Result = "Result";
        private static final String ErrorEntity = "Error";
        private static final String ErrorCode = "Code";
        private static final String ErrorMsg = "Message";
    }
}
