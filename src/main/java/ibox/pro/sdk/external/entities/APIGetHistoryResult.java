/*
 * Builds on APIResult's nested Result object, turning its "Transactions" array into
 * TransactionItem objects on first request and caching the resulting list for later calls.
 */
package ibox.pro.sdk.external.entities;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GetHistory job's result.
 */
public class APIGetHistoryResult extends  APIResult {

	private static final long serialVersionUID = -1427421327349167049L;
	private ArrayList<TransactionItem> mTransactions;

    public APIGetHistoryResult(JSONObject jo) throws JSONException {
        super(jo);
    }

    public ArrayList<TransactionItem> getTransactions(){
        // Parsing runs only while nothing is cached and the key holds a non-null value. A missing
        // or null key returns null on every call.
        if (mTransactions == null && getJSON().has(Consts.Transactions) && !getJSON().isNull(Consts.Transactions))
        {
            try {
                JSONArray transactions = getJSON().getJSONArray(Consts.Transactions);
                mTransactions = new ArrayList<TransactionItem>(transactions.length());
                for (int i = 0; i < transactions.length(); i++)
                    mTransactions.add(new TransactionItem(transactions.getJSONObject(i)));
            }
            catch (Exception e)
            {
                // A failure on the array or on any element discards the partial list. Because the
                // field stays null, the next call parses again.
                mTransactions = null;
            }
        }
        return mTransactions;
    }

    private static class Consts {
        private static final String Transactions = "Transactions";
    }
}
