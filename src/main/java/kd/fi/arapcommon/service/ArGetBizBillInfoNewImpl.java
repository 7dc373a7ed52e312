/*
 * Builds, for a set of receivable bill IDs, lists of JSON ticket records from the sim_vatinvoice
 * bills that BOTP links place directly downstream of each receivable. getBizBillTicketList loads
 * the links, the receivables' org, currency and bookdate, the upstream sales contract numbers from
 * getContractInfoMap, and the invoice rows, then joins them in memory by ID. Invoice types are
 * translated through the fixed table from getInvoiceTypeMap, and an invoice with no type or an
 * unmapped type is dropped. A bill left with no records is omitted, and empty input, no links or
 * no invoice rows all give an empty map.
 */
package kd.fi.arapcommon.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.ext.fi.aef.GetBizBillInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.util.StringUtils;

/**
 * GetBizBillInfo接口实现类
 * 应收单获取票据信息
 */
public class ArGetBizBillInfoNewImpl implements GetBizBillInfo {

    private static final Log logger = LogFactory.getLog(ArGetBizBillInfoNewImpl.class);

    /**
     * @param billType 单据类型
     * @param billIds  应收单ID列表
     * @return Map<Long, List < JSONObject>>  // key:应收单ID， value:票据明细列表
     */
    @Override
    public Map<Long, List<JSONObject>> getBizBillTicketList(String billType, Set<Long> billIds) {
        // The input is logged before it is checked, so calls with empty arguments still leave a
        // trace.
        logger.info("ArGetBizBillInfoNewImpl ar_param-billType:" + billType + " billIds:" + billIds);
        // 初始化结果
        Map<Long, List<JSONObject>> result = new HashMap<>(billIds.size());

        // 参数为空，返回空结果
        if (StringUtils.isEmpty(billType) || ObjectUtils.isEmpty(billIds)) {
            // An empty map is returned rather than null, so callers can iterate the result without
            // a null check.
            return result;
        }

        // 获取应收单关联的开票单ID列表
        Map<Long, List<Long>> tarInvoiceMap = BOTPHelper.loadNearTarBillIds("ar_finarbill", "sim_vatinvoice", billIds.toArray(new Long[0]));
        // Returning here skips every later query when no receivable has a linked invoice.
        if (tarInvoiceMap == null || tarInvoiceMap.size() <= 0) {
            logger.info("ArGetBizBillInfoNewImpl ar_getBizBillTicketList-result:" + result);
            return result;
        }

        // 获取应收单信息
        Map<Long, DynamicObject> finArBillMap = new HashMap<>(32);
        // Only org, currency and bookdate are selected besides the id read below; these are the
        // fields copied onto each ticket record.
        DynamicObject[] finArBills = BusinessDataServiceHelper.load(
                "ar_finarbill"
                , "org,currency,bookdate"
                , new QFilter[]{new QFilter("id", "in", billIds)});
        // Indexing by ID lets the result loop find each receivable's header data in one lookup.
        for(DynamicObject finArBill : finArBills){
            finArBillMap.put(finArBill.getLong("id"), finArBill);
        }

        // 获取应收单关联的销售合同号列表
        Map<Long, List<String>> contractInfoMap = getContractInfoMap(billIds);

        // 初始化开票信息中票据类型的映射关系, key:开票单的发票类型对应的数字；value:接口要求的票据类型名称
        Map<String, String> invoiceTypeMap = getInvoiceTypeMap();

        // 预存所有开票信息id的列表
        List<Long> tarInvoiceIdList = new ArrayList<>(10);

        // Invoice IDs from every bill are flattened into one list so that a single IN query
        // fetches all invoice rows.
        for (Map.Entry<Long, List<Long>> entry : tarInvoiceMap.entrySet() ){
            tarInvoiceIdList.addAll(entry.getValue());
        }
        // 使用 QueryServiceHelper.queryDataSet 方法查询
        Map<Long, Map<String, String>> vatinvoiceMap = new HashMap<>(tarInvoiceIdList.size());
        // The DataSet is opened in try-with-resources so it is closed once the rows have been
        // copied into plain maps.
        try (DataSet vatinvoiceDataSet = QueryServiceHelper.queryDataSet("querysim_vatinvoice",
                "sim_vatinvoice", "id,invoicecode,invoiceno,invoicetype,orderno",
                new QFilter[]{new QFilter("id", "in", tarInvoiceIdList)}, "")) {
            for (Row row : vatinvoiceDataSet) {
                Map<String, String> propMap = new HashMap<>(4);
                propMap.put("invoicecode", row.getString("invoicecode"));
                propMap.put("invoiceno", row.getString("invoiceno"));
                // orderno is stored under the key serialno; it feeds uniquecode for every record
                // and seqno for the types not using code plus number.
                propMap.put("serialno", row.getString("orderno"));
                propMap.put("invoicetype", row.getString("invoicetype"));
                vatinvoiceMap.put(row.getLong("id"), propMap);
            }
        }

        logger.info("vatinvoiceMap:" + vatinvoiceMap);
        // When none of the linked invoices return a row, the method returns here without logging a
        // final result.
        if (vatinvoiceMap.isEmpty()) {
            return result;
        }

        // 构建返回结果
        for (Map.Entry<Long, List<Long>> entry : tarInvoiceMap.entrySet()) {
            Long billId = entry.getKey();
            DynamicObject finArBill = finArBillMap.get(billId);
            List<Long> vatinvoiceIds = entry.getValue();
            // This is null for a bill that has no linked sales contract.
            List<String> contractList = contractInfoMap.get(billId);

            List<JSONObject> invoiceJsonList = new ArrayList<>(vatinvoiceIds.size());
            for (Long vatinvoiceId : vatinvoiceIds) {
                Map<String, String> propMap = vatinvoiceMap.get(vatinvoiceId);
                // A linked invoice ID with no queried row is skipped.
                if (propMap == null) {
                    continue;
                }
                String invoicetype = propMap.get("invoicetype");
                // 跳过invoicetype为空的情况
                if (StringUtils.isEmpty(invoicetype)) {
                    continue;
                }
                // Only the five codes in getInvoiceTypeMap yield a record; for example invoicetype
                // "TRAIN" gives tickettype "rai_receiver", and any other code drops the invoice.
                String type = invoiceTypeMap.get(invoicetype);
                if (type == null) {
                    continue;
                }
                JSONObject invoiceJson = new JSONObject();
                invoiceJson.put("tickettype", type);
                invoiceJson.put("uniquecode", propMap.get("serialno"));
                // Several contract numbers are joined with commas, for example C1 and C2 give
                // "C1,C2"; a missing or empty list gives "".
                invoiceJson.put("contractnumber", contractList != null && !contractList.isEmpty() ? String.join(",", contractList) : "");
                // The flag is the string "true" only when both invoicecode and invoiceno are
                // non-empty, and "false" otherwise.
                invoiceJson.put("MatchingStateBetweenBusinessDocumentsAndVatEInvoice",
                        (!StringUtils.isEmpty(propMap.get("invoicecode")) && !StringUtils.isEmpty(propMap.get("invoiceno"))) ? "true" : "false");
                // fileurl and batchcode are filled with a single space rather than left empty.
                invoiceJson.put("fileurl", " ");
                // 发票ID
                invoiceJson.put("billid", vatinvoiceId);
                // For these three types seqno is invoice code followed by invoice number, for
                // example code "A1" and number "007" give "A1007"; rai_receiver and atr_receiver
                // use the serial number instead.
                if ("inv_ord_receiver".equals(type) || "inv_spcl_receiver".equals(type) || "inv_tlf_receiver".equals(type)) {
                    // 票面号码：开票单：发票代码+发票号码；
                    invoiceJson.put("seqno", propMap.get("invoicecode") + propMap.get("invoiceno"));
                } else {
                    // 三方原始码
                    invoiceJson.put("seqno", propMap.get("serialno"));
                }

                invoiceJson.put("batchcode", " ");
                // 获取应收单相关信息并设置
                invoiceJson.put("org", finArBill.getLong("org.id"));
                // The receivable's org ID is written to both org and costcompany.
                invoiceJson.put("costcompany", finArBill.getLong("org.id"));
                invoiceJson.put("currency", finArBill.getLong("currency.id"));
                invoiceJson.put("bookdate", finArBill.getDate("bookdate"));
                invoiceJsonList.add(invoiceJson);
            }
            // A bill whose invoices were all filtered out gets no key in the result.
            if (!invoiceJsonList.isEmpty()) {
                result.put(billId, invoiceJsonList);
            }
        }
        logger.info("ArGetBizBillInfoNewImpl ar_getBizBillTicketList-result:" + result);
        return result;
    }

    /**
     * 获取应收单关联的合同号列表
     *
     * @param ids 应收单ID集合
     * @return key：应收单id，value：合同号列表
     */
    private Map<Long, List<String>> getContractInfoMap(Set<Long> ids) {
        // 存放应收单关联的合同号
        // key：应收单id，value：合同号
        Map<Long, List<String>> contractInfoMap = new HashMap<>(8);
        // 查询应收单上关联的合同
        Map<Long, List<Long>> sourceBillMap = BOTPHelper.loadNearUpBillIds("ar_finarbill", "conm_salcontract", ids.toArray(new Long[0]));
        // With no contract links an empty map is logged and returned, and the caller then fills
        // every contractnumber with "".
        if (sourceBillMap == null || sourceBillMap.size() <= 0) {
            logger.info("ar_contractInfoMap:" + contractInfoMap);
            return contractInfoMap;
        }
        // 查询所有合同id
        List<Long> contractIdList = new ArrayList<>();
        // 拼出所有销售合同的id
        for (Map.Entry<Long, List<Long>> entry : sourceBillMap.entrySet()) {
            // All contract IDs are gathered so that one IN query resolves every bill number.
            contractIdList.addAll(entry.getValue());
        }

        // 销售合同id和单据编号的列表
        // key：销售合同id, value: 销售合同单据编号
        Map<Long, String> contractBillnoMap = new HashMap<>(contractIdList.size());
        try (DataSet contractDatsSet = QueryServiceHelper.queryDataSet("querycontract", "conm_salcontract", "id,billno",
                new QFilter[]{new QFilter("id", "in", contractIdList)}, "")) {
            for (Row row : contractDatsSet) {
                // This maps each contract ID to its billno, the value that ends up in
                // contractnumber.
                contractBillnoMap.put(row.getLong("id"), row.getString("billno"));
            }
        }
        // 构建返回结果
        for (Map.Entry<Long, List<Long>> entry : sourceBillMap.entrySet()) {
            Long billId = entry.getKey();
            List<Long> contractBillIds = entry.getValue();
            List<String> contractBillNos = new ArrayList<>(contractBillIds.size());
            for (Long contractBillId : contractBillIds) {
                // Numbers keep the order of the link list, and a contract ID with no returned row
                // adds null to the list.
                contractBillNos.add(contractBillnoMap.get(contractBillId));
            }
            // Every bill present in the link map gets an entry, even if its list holds only nulls.
            contractInfoMap.put(billId, contractBillNos);
        }
        logger.info("ar_contractInfoMap:" + contractInfoMap);
        return contractInfoMap;
    }

    /**
     * 初始化开票信息中票据类型的映射关系
     * @return Map<String,String>   key:开票单的发票类型对应的数字，value:接口要求的票据类型名称
     * */
    private Map<String,String> getInvoiceTypeMap(){
        // A new map is built on every call; keys are compared exactly as strings against the
        // invoicetype column, so "026" and "26" differ.
        Map<String, String> invoiceTypeMap = new HashMap<>(8);
        invoiceTypeMap.put("026", "inv_ord_receiver");
        invoiceTypeMap.put("028", "inv_spcl_receiver");
        invoiceTypeMap.put("TRAIN", "rai_receiver");
        invoiceTypeMap.put("PLANE", "atr_receiver");
        invoiceTypeMap.put("TOLL", "inv_tlf_receiver");
        return invoiceTypeMap;
    }

}
