// Stand-in for the invoice service of another app (imc/rim FpzsService), reached through DispatchServiceHelper:
// answers the details of the invoices asked by serial number from the invoice cloud stand-in's data.
package invoicecloud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class RimFpzsService {

    /** {errcode, description, data: the invoices}; "1001" when a serial number is not in the cloud. */
    public Map<String, Object> queryVerify(Object param) {
        JSONObject query = (JSONObject) JSON.toJSON(param);
        List<Object> invoices = new ArrayList<>();
        JSONObject answer = new JSONObject();
        for (Object serialNo : query.getJSONArray("serialNos")) {
            JSONObject invoice = InvoiceCloudServer.getInvoice((String) serialNo);
            if (invoice == null) {
                answer.put("errcode", "1001");
                answer.put("description", "发票流水号" + serialNo + "不存在");
                return answer;
            }
            invoices.add(invoice);
        }
        answer.put("errcode", "0000");
        answer.put("description", "操作成功");
        answer.put("data", invoices);
        return answer;
    }
}
