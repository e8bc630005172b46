// Stand-in for the QQ wallet SDK (com.tencent.mobileqq.openpay), which no registry serves: a reply.
package com.tencent.mobileqq.openpay.data.base;

public abstract class BaseResponse {
    public String apiName;
    public int retCode = -1;

    public boolean isSuccess() {
        return retCode == 0;
    }
}
