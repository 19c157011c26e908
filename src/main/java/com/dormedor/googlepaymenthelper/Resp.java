/*
 * Builds the JSON strings sent back to Unity: each holds the request name in req, "ok" or "err" in
 * code, and a data string. On failure data is a nested JSON object with the billing response code
 * and message; on success it is empty or, with a purchase, that purchase's item type, original
 * JSON and signature.
 */
package com.dormedor.googlepaymenthelper;

import com.google.gson.Gson;
import com.dormedor.googlepaymenthelper.util.IabResult;
import com.dormedor.googlepaymenthelper.util.Purchase;

import java.util.HashMap;
import java.util.Map;

class Resp {
	private static Gson _json = new Gson();

    private static String responseSuccess(String req, String msg) {
		GoogleBillingHelperResponse result = new GoogleBillingHelperResponse();
		result.req = req;
		result.code = "ok";
		result.data = msg;
		return _json.toJson(result);
	}

	private static String responseError(String req, String msg) {
		GoogleBillingHelperResponse result = new GoogleBillingHelperResponse();
		result.req = req;
		result.code = "err";
		result.data = msg;
		return _json.toJson(result);
	}

	static String Result(String req, IabResult result)
	{
		if (result.isFailure()) {
			Map<String,Object> resp = new HashMap<>();
			resp.put("errorCode", result.getResponse());
			resp.put("errorMessage", result.getMessage());

			return responseError(req, _json.toJson(resp));
		}
		else
		{
			return responseSuccess(req, "");
		}
	}

    /**
     * The purchase is read only on success, so a failed result may come with a null purchase.
     */
    static String Result(String req, IabResult result, Purchase purchase)
    {
		if (result.isFailure()) {
			Map<String,Object> resp = new HashMap<>();
			resp.put("errorCode", result.getResponse());
			resp.put("errorMessage", result.getMessage());

			return responseError(req, _json.toJson(resp));
		}
		else
		{
			Map<String,String> resp = new HashMap<>();
			resp.put("itemType", purchase.getItemType());
			resp.put("purchaseJson", purchase.getOriginalJson());
			resp.put("signature", purchase.getSignature());

			return responseSuccess(req, _json.toJson(resp));
		}
    }
}
