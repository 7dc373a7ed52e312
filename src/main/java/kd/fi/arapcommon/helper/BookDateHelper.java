/*
 * Sets each bill's book date from its business date, moved up to the organization's receivable or
 * payable start date when the business date is earlier.
 */
package kd.fi.arapcommon.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.plugin.ArApConvert.InitServiceHelper;

/**
 * 记账日期
 */
public class BookDateHelper {

    /**
     * 记账日期取业务日期，早于组织的应收/应付启用日期时取启用日期；无业务日期的单据不处理
     */
    public static void setBookDate(DynamicObject[] bills, boolean isAr) {
        // Init info is loaded in a single call for all distinct organizations of the bills.
        Set<Long> orgIds = new HashSet<>(4);
        for (DynamicObject bill : bills) {
            orgIds.add(bill.getLong("org.id"));
        }
        Map<Long, DynamicObject> initInfos = InitServiceHelper.loadInitInfos(orgIds, isAr);
        for (DynamicObject bill : bills) {
            Date bookDate = bill.getDate("bizdate");
            // A bill with no business date keeps whatever book date it already has.
            if (bookDate == null) {
                continue;
            }
            DynamicObject initInfo = initInfos.get(bill.getLong("org.id"));
            Date startDate = initInfo == null ? null : initInfo.getDate("startdate");
            // E.g. business date day 5 with start day 10 gives book date day 10. A bill whose
            // organization has no init info or no start date keeps its business date.
            if (startDate != null && startDate.after(bookDate)) {
                bookDate = startDate;
            }
            bill.set("bookdate", bookDate);
        }
    }
}
