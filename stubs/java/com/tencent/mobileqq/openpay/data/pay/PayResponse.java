// Stand-in for the QQ wallet SDK (com.tencent.mobileqq.openpay), which no registry serves: a pay reply.
package com.tencent.mobileqq.openpay.data.pay;

import com.tencent.mobileqq.openpay.data.base.BaseResponse;

public class PayResponse extends BaseResponse {
    /**
     * The merchant's data, URL-encoded, such as "sp_billno=<order number>".
     */
    public String spData;
}
