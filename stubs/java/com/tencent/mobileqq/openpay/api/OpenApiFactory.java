// Stand-in for the QQ wallet SDK (com.tencent.mobileqq.openpay), which no registry serves. QQ wallet is a
// billing service: this machine has no QQ app, so QQ counts as not installed and no pay reply ever comes,
// unless a test's own call sets it installed. A reply intent (extras "apiName", "retCode", "spData", as
// the QQ app would deliver it to QQPayCallbackActivity) is turned into a PayResponse.
package com.tencent.mobileqq.openpay.api;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mobileqq.openpay.data.pay.PayApi;
import com.tencent.mobileqq.openpay.data.pay.PayResponse;

public final class OpenApiFactory {
    private static boolean sMobileQQInstalled;

    /**
     * For a test's own call only.
     */
    public static void setMobileQQInstalled(boolean installed) {
        sMobileQQInstalled = installed;
    }

    public static IOpenApi getInstance(Context context, final String appId) {
        return new IOpenApi() {
            @Override
            public boolean handleIntent(Intent intent, IOpenApiListener listener) {
                if (intent == null || !intent.hasExtra("retCode")) {
                    return false;
                }
                PayResponse response = new PayResponse();
                response.apiName = intent.getStringExtra("apiName");
                response.retCode = intent.getIntExtra("retCode", -1);
                response.spData = intent.getStringExtra("spData");
                listener.onOpenResponse(response);
                return true;
            }

            @Override
            public boolean isMobileQQInstalled() {
                return sMobileQQInstalled;
            }

            @Override
            public boolean isMobileQQSupportApi(String apiName) {
                return sMobileQQInstalled && "pay".equals(apiName);
            }

            @Override
            public int execApi(PayApi api) {
                Log.i("openpay-stand-in", "pay request for " + appId + ", token " + api.tokenId);
                return sMobileQQInstalled ? 0 : -1;
            }
        };
    }
}
