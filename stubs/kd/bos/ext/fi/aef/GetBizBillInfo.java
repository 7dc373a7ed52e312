// Stand-in for the host platform: the extension through which another app asks a bill's ticket list.
package kd.bos.ext.fi.aef;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

public interface GetBizBillInfo {

    /** Bill id to the JSON of each ticket of the bill. */
    Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds);
}
