/*
 * Callback contract for web-service calls: one success method, two failure variants carrying
 * either the response or a message, and a connection error.
 */
package net.meltetro.util;

import net.meltetro.model.CurlResponse;

public interface IHandleAPICallBack {
    void handleWebserviceCallBackSuccess(String apiName, CurlResponse curlResponse);

    void handleWebserviceCallBackFailure(String apiName, CurlResponse curlResponse);

    void handleWebserviceCallBackFailure(String apiName, String resultMsg);

    void onConnectionError();
}
