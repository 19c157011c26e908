/*
 * A field-only holder with no methods, so the code that builds the envelope sets req, code and
 * data directly.
 */
package com.dormedor.googlepaymenthelper;

/** The envelope that Resp sends to Unity as JSON, in this field order: {req, code, data}. */
class GoogleBillingHelperResponse {
    String req;
    String code;
    String data;
}
