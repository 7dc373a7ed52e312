/*
 * Connects payable invoices and related bills to an invoice cloud service. Update and release load
 * invoices through the inherited queryInvoices, skip records without a serial number, and pass one
 * action object per invoice to callBackInvCloud. Querying sends one dispatched queryVerify call
 * per entry from queryInvoiceDetailMap, turns each JSON answer into InvoiceVO objects, and aborts
 * on any error code other than "0000". The voucher-pool method pushes each linked voucher and then
 * marks only fully pushed invoices as synchronised. The view and assistant methods only build
 * parameter maps for front-end forms; the assistant opens a modal form whose close callback
 * carries a freshly generated id.
 */
package kd.fi.arapcommon.invcloud.call;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.business.piaozone.exception.PZAuthException;
import kd.fi.arapcommon.business.piaozone.info.CompanyInfo;
import kd.fi.arapcommon.business.piaozone.info.InvoiceCloudCfg;
import kd.fi.arapcommon.business.piaozone.info.InvoiceDetailRetrunVO;
import kd.fi.arapcommon.business.piaozone.info.InvoiceVO;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailInfo;
import kd.fi.arapcommon.business.piaozone.info.QueryInvoiceDetailParam;
import kd.fi.arapcommon.business.piaozone.info.SaveVoucherRequestParam;
import kd.fi.arapcommon.business.piaozone.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.arapcommon.business.piaozone.kingdee.action.ActionResponse;
import kd.fi.arapcommon.business.piaozone.kingdee.action.DeleteActionXh;
import kd.fi.arapcommon.business.piaozone.kingdee.action.GenVoucherActionXh;
import kd.fi.arapcommon.business.piaozone.kingdee.action.UpdateActionXh;
import kd.fi.arapcommon.util.EmptyUtils;

/**
 * XH 发票云的 call service
 */
public class CallXHCloudServiceImpl extends AbstractCallCloudService {

    protected final static Log logger = LogFactory.getLog(CallXHCloudServiceImpl.class);

    /**
     * 更新发票云中的发票信息。
     *
     * @param invoiceIds
     * @return
     */
    @Override
    public Object updateInvoiceCloud(List<Long> invoiceIds) {
        // Every path returns null; the work happens through the update actions sent to the cloud.
        logger.info("CallXHCloudServiceImpl updateInvoiceCloud begin.");
        // 查询发票
        DynamicObject[] invoices = queryInvoices(invoiceIds);
        // With no invoices found, no config is read and no action is sent.
        if (ObjectUtils.isEmpty(invoices)) {
            return null;
        }
        logger.info("CallXHCloudServiceImpl updateInvoiceCloud invoices length is : " + invoices.length);
        // Caches the cloud config for each org during this call. For example, three invoices of
        // org 10 cause a single KingdeeInvoiceCloudConfig.getConfig(10) lookup.
        Map<Long, InvoiceCloudCfg> cloudCfgMap = new HashMap<Long, InvoiceCloudCfg>(8);
        for (DynamicObject invoice : invoices) {
            String serialNo = invoice.getString("serialno");
            // No update action is built for an invoice without a serial number.
            if (EmptyUtils.isEmpty(serialNo)) {
                continue;
            }
            long orgId = invoice.getLong("org.id");
            InvoiceCloudCfg config = cloudCfgMap.computeIfAbsent(orgId, v -> KingdeeInvoiceCloudConfig.getConfig(orgId));
            // Each invoice gets its own action, keyed by its primary key and bill number, and each
            // is sent separately through the inherited callBackInvCloud.
            UpdateActionXh updateActionXh = new UpdateActionXh(config, invoice.getPkValue(), invoice.getString("billno"), invoice);
            callBackInvCloud(updateActionXh);
        }
        return null;
    }


    /**
     * 解除锁定
     *
     * @param invoiceIds
     * @return
     */
    @Override
    public Object releaseInvoice(List<Long> invoiceIds) {
        // Releasing uses the same serial-number filter as the update, but each DeleteActionXh
        // takes the invoice's org object instead of a cached config.
        logger.info("CallXHCloudServiceImpl releaseInvoice begin.");
        DynamicObject[] invoices = queryInvoices(invoiceIds);
        if (ObjectUtils.isEmpty(invoices)) {
            return null;
        }

        for (DynamicObject inv : invoices) {
            if (EmptyUtils.isEmpty(inv.getString("serialno"))) {
                continue;
            }
            DeleteActionXh deleteActionXh = new DeleteActionXh(inv.getDynamicObject("org"), inv.getPkValue(), inv);
            callBackInvCloud(deleteActionXh);
        }
        return null;
    }

    /**
     * 查询云发票,返回发票实体InvoiceVO列表
     *
     * @param orgForSerialMap 单据对应的组织id及流水号Map
     * @return
     */
    @Override
    public List<InvoiceVO> queryCloudInvoice(Map<Long, String> orgForSerialMap) {
        logger.info("CallXHCloudServiceImpl queryCloudInvoice begin.");
        // A null or empty map returns null rather than an empty list, so callers must handle null.
        if (ObjectUtils.isEmpty(orgForSerialMap)) {
            return null;
        }
        logger.info("CallXHCloudServiceImpl queryCloudInvoice orgForSerinalMap is : " + orgForSerialMap);
        // Each entry of the resulting map is sent as its own cloud request, and the results of all
        // entries are merged into queryResult.
        Map<Long, QueryInvoiceDetailInfo> queryInvoiceDetailInfoMap = queryInvoiceDetailMap(orgForSerialMap);
        List<InvoiceVO> queryResult = new ArrayList<>(64);

        for (Map.Entry<Long, QueryInvoiceDetailInfo> entrySet : queryInvoiceDetailInfoMap.entrySet()) {
            QueryInvoiceDetailInfo queryBO = entrySet.getValue();
            QueryInvoiceDetailParam param = new QueryInvoiceDetailParam();
            param.setOrgId(queryBO.getOrgId().toString());
            String taxRegnum = queryBO.getTaxNo();
            String companyName = queryBO.getCompanyName();
            // Tax numbers and company names each hold several values joined by "=". They are
            // paired by position, and the shorter list limits the count: "A=B=C" with "X=Y" gives
            // the pairs (A,X) and (B,Y).
            List<String> taxNoList = Arrays.stream(taxRegnum.split("="))
                    .collect(Collectors.toList());
            List<String> companyNameList = Arrays.stream(companyName.split("="))
                    .collect(Collectors.toList());
            int companyInfoCount = Math.min(taxNoList.size(), companyNameList.size());
            List<CompanyInfo> companyInfos = new ArrayList<>(companyInfoCount);
            for (int i = 0; i < companyInfoCount; i++) {
                companyInfos.add(new CompanyInfo(taxNoList.get(i), companyNameList.get(i)));
            }
            param.setCompanyInfo(companyInfos);
            // Serial numbers for one request are stored comma-separated and are sent as a list.
            param.setSerialNos(Arrays.asList(queryBO.getSerialNo().split(",")));
            logger.info("queryInvoiceDetailByXh查询发票，请求参数：{}", JSON.toJSONString(param));
            // The service returns a plain map. It is written back to JSON so that fastjson can
            // bind it to InvoiceDetailRetrunVO.
            Map<String, Object> result = invokeBizService(param);
            String respJson = JSON.toJSONString(result);
            logger.info("queryInvoiceDetailByXh查询发票，请求参数：{}，返回的详细信息：{}", JSON.toJSONString(param), respJson);

            InvoiceDetailRetrunVO invoiceDetailReturnVO = JSON.parseObject(respJson, InvoiceDetailRetrunVO.class);
            String errcode = invoiceDetailReturnVO.getErrcode();

            // "0000" is the only success code. Any other code throws PZAuthException with the
            // service's description, and results already gathered for earlier entries are dropped.
            if (StringUtils.equals("0000", errcode)) {
                logger.info("调用发票云查询详细信息成功");
                List<InvoiceVO> returnVOData = invoiceDetailReturnVO.getData();
                logger.info("queryInvoiceDetailByXh查询发票的返回结果" + JSON.toJSONString(returnVOData));
                queryResult.addAll(returnVOData);
            } else {
                logger.error("查询发票详情返回数据异常:" +
                        errcode);
                ErrorCode ec = new ErrorCode("query_other_exception", invoiceDetailReturnVO.getDescription());
                throw new PZAuthException(ec);
            }
        }
        return queryResult;
    }

    /**
     * Calls the FpzsService queryVerify operation in the imc/rim app, passing the parameter as a
     * fastjson JSON structure. The result is cast unchecked to a map.
     */
    private Map<String, Object> invokeBizService(QueryInvoiceDetailParam param) {
        return (Map<String, Object>) DispatchServiceHelper.invokeBizService("imc",
                "rim", "FpzsService", "queryVerify", new Object[]{JSON.toJSON(param)});
    }


    /**
     * 更新发票云中的发票信息，抵扣状态信息。
     *
     * @param invoiceIds
     * @return
     */
    @Override
    public Object updateTaxDeduction(List<Long> invoiceIds) {
        // Deduction status is pushed through the same per-invoice update path as a normal invoice
        // update.
        return updateInvoiceCloud(invoiceIds);
    }

    /**
     * 构建查看发票的入参
     *
     * @param billIds
     * @param entityName
     * @param serialNos
     * @return
     */
    @Override
    public Map<String, Object> buildViewInvoiceParam(List<Long> billIds, String entityName, List<String> serialNos) {
        logger.info("CallXHCloudServiceImpl buildViewInvoiceParam begin.");
        // Bills may come back empty. In that case an empty parameter map is returned and serialNos
        // is left untouched.
        DynamicObject[] bills = getViewInvoiceBill(billIds, entityName);
        // 可能为空
        if (ObjectUtils.isEmpty(bills)) {
            logger.info("CallXHCloudServiceImpl buildViewInvoiceParam bill is null .");
            return new HashMap<String, Object>(8);
        }
        // When no serial numbers are given, they are gathered from the bills into the caller's
        // list in place, so that list must be modifiable.
        if (ObjectUtils.isEmpty(serialNos)) {
            for (DynamicObject bill : bills) {
                if ("ap_invoice".equals(entityName)) {
                    // 收集发票流水号
                    String serialNo = bill.getString("serialno");
                    // A single serial-number field may hold several comma-separated numbers. Each
                    // one is added separately.
                    String[] split = StringUtils.split(serialNo, ",");
                    serialNos.addAll(Arrays.asList(split));
                } else {
                    // 其他单据从发票分录中收集流水号
                    DynamicObjectCollection invEntries = bill.getDynamicObjectCollection("inventry");
                    for (DynamicObject invEntry : invEntries) {
                        // Entries without a serial number add nothing to the list.
                        String iSerialNo = invEntry.getString("i_serialno");
                        if (ObjectUtils.isEmpty(iSerialNo)) {
                            continue;
                        }
                        String[] split = StringUtils.split(iSerialNo, ",");
                        serialNos.addAll(Arrays.asList(split));
                    }
                }


            }
        }

        // Only the first bill decides the org id and the bill id. Payment applications read the
        // settlement org; all other entities read org.
        DynamicObject billOne = bills[0];
        String orgId = billOne.getString("ap_payapply".equals(entityName) ? "settleorg.id" : "org.id");


        // The cached key is split on "_" and its last segment becomes billId, so "ap_invoice_123"
        // gives "123".
        String invId = getBillNoCachedInCloud(entityName, billOne);
        String[] invIdExistLine = invId.split("_");

        logger.info("调用前端查看发票列表界面>>> serialNosKey:" + invId +
                ", serialNos:" + serialNos);
        // 创建参数Map，将前端需要的参数放进去，传给前端
        Map<String, Object> customParams = new HashMap<String, Object>(16);
        customParams.put("billId", invIdExistLine[invIdExistLine.length - 1]);
        customParams.put("entityId", entityName);
        customParams.put("serialNos", serialNos);
        customParams.put("billType", entityName);
        customParams.put("orgId", orgId);

        // For these two entity types, the invid of every invoice entry that has a serial number is
        // passed as relevanceExpenseId. The key is omitted when no entry qualifies.
        if ("ap_finapbill".equals(entityName) || "ap_payapply".equals(entityName)) {
            List<String> relevanceExpenseIdList = new ArrayList<>(16);
            for (DynamicObject bill : bills) {
                DynamicObjectCollection invEntries = bill.getDynamicObjectCollection("inventry");
                for (DynamicObject invEntry : invEntries) {
                    if (ObjectUtils.isEmpty(invEntry.getString("i_serialno"))) {
                        continue;
                    }
                    relevanceExpenseIdList.add(invEntry.getString("invid"));
                }
            }
            if (!relevanceExpenseIdList.isEmpty()) {
                logger.info("查询发票关联的单据ID" + relevanceExpenseIdList);
                customParams.put("relevanceExpenseId", relevanceExpenseIdList);
            }
        }

        return customParams;
    }

    /**
     * 弹出发票助手页面。（选择一张发票与单据关联）
     *
     * @param plugin
     */
    @Override
    public void showInvoiceAssistant(AbstractFormPlugin plugin) {
        logger.info("CallXHCloudServiceImpl showInvoiceAssistant begin.");
        IFormView view = plugin.getView();
        // The org field depends on the bill type: settleorg for payment applications, org for
        // everything else.
        String entityName = view.getModel().getDataEntityType().getName();
        DynamicObject org;
        if ("ap_payapply".equals(entityName)) {
            org = (DynamicObject) view.getModel().getValue("settleorg");
        } else {
            org = (DynamicObject) view.getModel().getValue("org");
        }

        // A new id from the t_ap_invoice sequence stands in for the bill. It is used in billNo
        // ("ap_invoice_<id>"), in billId, and in the close callback key "selectInvoice_<id>", so
        // the plugin can match the selection that comes back.
        long billId = DB.genLongId("t_ap_invoice");
        Map<String, Object> customParams = new HashMap<String, Object>(8);
        customParams.put("billType", "ap_invoice");
        customParams.put("billNo", "ap_invoice" + "_" + billId);
        customParams.put("billId", billId + "");
        customParams.put("entityId", "ap_invoice");
        customParams.put("viewPage", "ap_invoice");
        customParams.put("orgId", org.getPkValue());
        customParams.put("resource", "4");
        // Supplies the list of tax numbers and company names allowed for this org, as built by
        // getTaxNo.
        List<Map<String, Object>> companyInfo = getTaxNo(org);
        customParams.put("companyInfo", companyInfo);

        CloseCallBack closeCallBack = new CloseCallBack(plugin, "selectInvoice" + "_" + billId);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setCustomParams(customParams);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("rim_fpzs_main");
        formShowParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * 将发票关联的凭证信息推送到发票云凭证池，全部推送成功的发票更新同步状态
     *
     * @param invoiceIds
     * @return {@link Object}
     */
    @Override
    public Object updateCloudInvoicePool(List<Long> invoiceIds) {
        logger.info("CallXHCloudServiceImpl updateCloudInvoicePool begin.");
        if (ObjectUtils.isEmpty(invoiceIds)) {
            return null;
        }
        // key是发票id Value是关联的凭证id
        Map<Long, List<Long>> invoiceForVoucherMap = getInvoiceForVoucherMap(invoiceIds);
        logger.info("CallXHCloudServiceImpl updateCloudInvoicePool invoiceForVoucherMap is ：" + invoiceForVoucherMap);
        if (invoiceForVoucherMap.isEmpty()) {
            return null;
        }

        // Only invoices with linked vouchers are loaded, and their vouchers are fetched in one
        // batch.
        DynamicObject[] invoices = queryInvoices(new ArrayList<>(invoiceForVoucherMap.keySet()));
        Map<Long, DynamicObject> voucherMap = getVoucherMap(invoiceForVoucherMap);
        List<DynamicObject> needUpdateSynStatusInvs = new ArrayList<>(8);
        for (DynamicObject invoice : invoices) {
            // 购买方税号
            String buyertIn = invoice.getString("buyertin");
            List<Long> voucherIds = invoiceForVoucherMap.get(invoice.getLong("id"));

            // Builds one request per invoice, carrying its id and serial number. The single
            // VoucherInfo object is overwritten for each voucher, and each voucher is sent in its
            // own updateVoucher call.
            SaveVoucherRequestParam updateVoucherXHParam = new SaveVoucherRequestParam();
            updateVoucherXHParam.setExpenseIdArray(Collections.singletonList(String.valueOf(invoice.getLong("id"))));
            updateVoucherXHParam.setSerialNoArray(Collections.singletonList(invoice.getString("serialno")));
            SaveVoucherRequestParam.VoucherInfo voucherInfos = new SaveVoucherRequestParam.VoucherInfo();
            // 多凭证全部推送成功 才算成功
            boolean isAllSuccess = true;
            if (!ObjectUtils.isEmpty(voucherIds)) {
                for (Long voucherId : voucherIds) {
                    DynamicObject voucher = voucherMap.get(voucherId);
                    // A voucher id missing from voucherMap is skipped and does not count as a
                    // failure. An invoice whose voucher list is empty therefore still counts as
                    // fully successful.
                    if (voucher == null) {
                        continue;
                    }
                    voucherInfos.setVouchId(voucher.getString("id"));
                    voucherInfos.setVouchNo(voucher.getString("billno"));
                    DynamicObject period = voucher.getDynamicObject("period");
                    if (period != null) {
                        voucherInfos.setPeriod(period.getString("id"));
                    }
                    voucherInfos.setBusinessDate(voucher.getDate("bizdate"));
                    voucherInfos.setAccountDate(voucher.getDate("bookeddate"));

                    updateVoucherXHParam.setVoucherInfo(voucherInfos);
                    boolean isSuccess = updateVoucher(updateVoucherXHParam, buyertIn);
                    if (!isSuccess) {
                        isAllSuccess = false;
                    }
                }
            }
            if (isAllSuccess) {
                needUpdateSynStatusInvs.add(invoice);
            }
        }
        // Only invoices whose every push succeeded get their sync status updated. Failed ones are
        // left as they were.
        updateInvoiceSynStatus(needUpdateSynStatusInvs);
        logger.info("CallXHCloudServiceImpl updateCloudInvoicePool end.");
        return null;
    }

    /**
     * Runs the generate-voucher action for the buyer's tax number and parses the JSON reply into
     * ActionResponse. It returns true only for errcode "0000"; any other code is logged and
     * returned as false rather than thrown.
     */
    private boolean updateVoucher(SaveVoucherRequestParam saveParam, String buyertIn) {
        logger.info("CallXHCloudServiceImpl genVoucher param is " + JSON.toJSONString(saveParam));
        // 调用接口和发票云进行交互
        GenVoucherActionXh genVoucherActionXh = new GenVoucherActionXh(buyertIn, saveParam);
        String execute = genVoucherActionXh.execute();
        ActionResponse actionResponse = JSON.parseObject(execute, ActionResponse.class);
        Object errCode = actionResponse.getErrcode();
        if ("0000".equals(errCode)) {
            logger.info("CallXHCloudServiceImpl : updateVoucher is success ! ");
            return true;
        } else {
            Object desc = actionResponse.getDescription();
            logger.info("CallXHCloudServiceImpl : updateVoucher exist error ! error message is : " + desc + "(" + errCode + ")");
            return false;
        }
    }

    /**
     * 获取组织对应的企业税号和企业名称列表
     *
     * @param org
     * @return
     */
    private List<Map<String, Object>> getTaxNo(DynamicObject org) {
        Map<String, String> paramMap = new HashMap<String, String>(8);
        // In group pattern, the org's config holds several tax numbers and names joined by "=",
        // paired by position. A duplicate tax number keeps the last name paired with it.
        if (KingdeeInvoiceCloudConfig.isGroupPattern()) {
            InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig((Long) org.getPkValue());
            String[] taxRegnum = config.getTaxRegnum().split("=");
            String[] firmname = config.getFirmname().split("=");
            int size = Math.min(taxRegnum.length, firmname.length);
            for (int i = 0; i < size; i++) {
                paramMap.put(taxRegnum[i], firmname[i]);
            }
        }

        // Falls back to the single tax number and name from the org's own config when group
        // pattern is off or gave no pairs.
        if (paramMap.isEmpty()) {
            InvoiceCloudCfg config = KingdeeInvoiceCloudConfig.getConfig(org);
            paramMap.put(config.getTaxRegnum(), config.getFirmname());
        }

        // Each pair becomes a map with the keys taxNo and name, the shape placed into the
        // assistant's companyInfo parameter.
        List<Map<String, Object>> companyInfo = new ArrayList<Map<String, Object>>(16);
        for (Map.Entry<String, String> entry : paramMap.entrySet()) {
            Map<String, Object> companyMap = new HashMap<String, Object>(8);
            companyMap.put("taxNo", entry.getKey());
            companyMap.put("name", entry.getValue());
            companyInfo.add(companyMap);
        }

        return companyInfo;
    }
}
