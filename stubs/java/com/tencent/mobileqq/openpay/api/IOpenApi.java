// Stand-in for the QQ wallet SDK (com.tencent.mobileqq.openpay), which no registry serves: the client API.
package com.tencent.mobileqq.openpay.api;

import android.content.Intent;

import com.tencent.mobileqq.openpay.data.pay.PayApi;

public interface IOpenApi {
    /**
     * Hands the QQ app's reply in the intent to the listener; false when the intent holds none.
     */
    boolean handleIntent(Intent intent, IOpenApiListener listener);

    boolean isMobileQQInstalled();

    boolean isMobileQQSupportApi(String apiName);

    /**
     * Sends the request to the QQ app; 0 when it was sent.
     */
    int execApi(PayApi api);
}
