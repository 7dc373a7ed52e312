/*
 * Checks cashier payment bills for payments that exceed the amounts of their upstream bills, and
 * returns at most one localized error message per payment bill id. validate sorts bills by source
 * type. Bills sourced from AP or AR financial bills go to directArApValidator, which calls
 * downTarExcessValidator once per side. Bills sourced from payment applications go to
 * directApApplyValidator. Each path adds this submission's amounts to amounts on saved payment
 * bills linked to the same upstream rows, skipping statuses G and H, and tests every total with
 * isExcessPay. Two protected flags, read throughout, switch the per-entry and per-bill checks on
 * or off.
 */
package kd.fi.arapcommon.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.excecontrol.IOthersExecCtrlService;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.model.BillModel;
import kd.fi.arapcommon.model.BillModelFactory;

/**
 * 出纳管家付款结算单 超金额付款管控
 * 
 */
public class CasPayBillExcessValidator implements IOthersExecCtrlService {
	
	private static final Log logger = LogFactory.getLog(CasPayBillExcessValidator.class);
	
	/**
	 *分录是否校验上游信息
	 */
	protected boolean isValidateEntry = false;

	/**
	 * 单据是否校验上游信息
	 */
	protected boolean isValidateBill = true;
	
	/**
	 * Names the fields that the checks read from each payment bill. The settlement org narrows the
	 * saved-bill query in the application path, and the source ids tie each row to its upstream
	 * bill and row.
	 */
	@Override
	public Set<String> preparePropertys() {
		Set<String> selectors = new HashSet<>(8);
		selectors.add("entry.seq");
		selectors.add("entry.settleorg");
		selectors.add("entry.e_payableamt");
		selectors.add("entry.e_refundamt");
		selectors.add("entry.e_sourcebillid");
		selectors.add("entry.e_sourcebillentryid");
		selectors.add("sourcebilltype");
		return selectors;
	}
	
	/**
	 * Returns an empty map when both flags are off; isValidateEntry defaults to false and
	 * isValidateBill to true. Each bill lands in at most one of the two lists, so the two putAll
	 * calls never overwrite each other's messages.
	 */
	@Override
	public Map<Long, String> validate(DynamicObject[] others) {
		logger.info("CasPayBillExcessValidator start");
		Map<Long, String> result = new HashMap<>(64);
		logger.info("CasPayBillExcessValidator validate isValidateEntry is【 " + isValidateEntry + " 】，isValidateBill【 " + isValidateBill + "】");
		if (!isValidateBill && !isValidateEntry) {
			return result;
		}
		List<DynamicObject> directArApBills = new ArrayList<>(others.length);
		List<DynamicObject> directApApplyBills = new ArrayList<>(others.length);
		for (DynamicObject casBill : others) {
			String sourceBillType = casBill.getString("sourcebilltype");
			// Bills with no source type, or sourced from another payment bill, are skipped. Source
			// types other than the three tested below are also left unchecked.
			if (ObjectUtils.isEmpty(sourceBillType) || "cas_paybill".equals(sourceBillType)) {
				continue;
			}
			if ("ap_finapbill".equals(sourceBillType) || "ar_finarbill".equals(sourceBillType)) {
				directArApBills.add(casBill);
			} else if ("ap_payapply".equals(sourceBillType)) {
				directApApplyBills.add(casBill);
			}
		}
		Map<Long, String> directArApMessage = directArApValidator(directArApBills);
		if (!directArApMessage.isEmpty()) {
			result.putAll(directArApMessage);
		}
		Map<Long, String> directApplyMessage = directApApplyValidator(directApApplyBills);
		if (!directApplyMessage.isEmpty()) {
			result.putAll(directApplyMessage);
		}
		logger.info("CasPayBillExcessValidator validate result ：" + result);
		return result;
	}
	
	/**
	 * 付款处理单是直接应收/应付单时超金额校验
	 * 
	 * @param directArApBills 付款处理单直接应收/应付单
	 * 
	 * @return 错误信息
	 */
	private Map<Long, String> directArApValidator(List<DynamicObject> directArApBills) {
		if (ObjectUtils.isEmpty(directArApBills)) { // 没有直接应收应付单，则不校验直接应收应付单
			return new HashMap<>(8);
		}
		logger.info("CasPayBillExcessValidator directArApValidator begin");
		Set<Long> finApBillIds = new HashSet<>(64);
		Set<Long> finArBillIds = new HashSet<>(64);
		
		Map<Long, List<DynamicObject>> casDetailMap = new HashMap<>(64); // 付款处理单分录信息，key:源头单据分录id，value：该付款处理行付款分录
		Map<Long, BigDecimal> casSrcFinAmountMap = new HashMap<>(64); // 付款处理单信息，key:源头单据id，value：付款处理金额
		for (DynamicObject casBill : directArApBills) {
			String sourceBillType = casBill.getString("sourcebilltype");
			DynamicObjectCollection entry = casBill.getDynamicObjectCollection("entry");
			for (DynamicObject casDetailRow : entry) {
				// The bill's head source type decides whether the row's source bill id is treated
				// as an AP or an AR id.
				long sourceBillId = casDetailRow.getLong("e_sourcebillid");
				long sourceEntryId = casDetailRow.getLong("e_sourcebillentryid");
				BigDecimal ePayableAmt = casDetailRow.getBigDecimal("e_payableamt");
				if ("ap_finapbill".equals(sourceBillType)) {
					finApBillIds.add(sourceBillId);
				} else {
					finArBillIds.add(sourceBillId);
				}
				// Groups this submission's rows under their upstream entry id.
				// downTarExcessValidator checks these rows one by one and adds the unlinked ones
				// to the linked totals.
				List<DynamicObject> detailRows = casDetailMap.getOrDefault(sourceEntryId, new ArrayList<>(16));
				detailRows.add(casDetailRow);
				casDetailMap.put(sourceEntryId, detailRows);
				
				// Bill totals here use e_payableamt alone, while saved amounts in the other
				// queries subtract e_refundamt. Example: rows of 30 and 50 against upstream bill 7
				// give 7 -> 80.
				BigDecimal casAmount = casSrcFinAmountMap.getOrDefault(sourceBillId, BigDecimal.ZERO);
				casAmount = casAmount.add(ePayableAmt); // 汇总付款处理单上的应付金额
				casSrcFinAmountMap.put(sourceBillId, casAmount);
			}
		}
		
		Map<Long,String> excessFinMap = new HashMap<>(64); // key:超付款的财务单ID或分录ID，value: 财务单号
		if (!finApBillIds.isEmpty()) {
			// Both calls receive the same maps, which hold rows of both sides. Each call skips ids
			// it did not load from its own entity, because their lookups return null.
			Map<Long, String> excessFinApMap = downTarExcessValidator(finApBillIds, casDetailMap, casSrcFinAmountMap, false); // 读取应付单超付款的上游单据信息
			logger.info("CasPayBillExcessValidator directArApValidator excessFinApIds :" + excessFinApMap);
			excessFinMap.putAll(excessFinApMap);
		}
		
		if (!finArBillIds.isEmpty()) {
			Map<Long, String> excessFinArMap = downTarExcessValidator(finArBillIds, casDetailMap, casSrcFinAmountMap, true); // 读取应收单超付款的上游单据信息
			logger.info("CasPayBillExcessValidator directArApValidator excessFinArIds :" + excessFinArMap);
			excessFinMap.putAll(excessFinArMap);
		}
		
		Map<Long, String> result = new HashMap<>(8); // key:付款处理单ID，value：错误信息
		if (!excessFinMap.isEmpty()) { // 对比找到超金额付款的付款处理单
			for (DynamicObject casBill : directArApBills) { // 遍历付款处理单，校验是否超金额付款
				DynamicObjectCollection entry = casBill.getDynamicObjectCollection("entry");
				// Picks the AR or AP wording of the message for every row of this bill.
				boolean isAr = "ar_finarbill".equals(casBill.getString("sourcebilltype"));
				boolean isGoOn = true;
				for (DynamicObject detail : entry) { // 优先根据分录校验是否超金额
					long sourceBillEntryId = detail.getLong("e_sourcebillentryid");
					// excessFinMap uses upstream entry ids and bill ids as keys. This pass matches
					// each row's source entry id, and the next pass its source bill id; the first
					// hit in row order sets the message. Example: if only row 2's source entry
					// exceeded, row 2 is named even when row 1's source bill also exceeded.
					String srcBillNo = excessFinMap.get(sourceBillEntryId);
					if (!ObjectUtils.isEmpty(srcBillNo)) {
						String errorMessage = returnErrorMessage(isAr, detail.getInt("seq"), srcBillNo);
						result.put(casBill.getLong("id"), errorMessage);
						isGoOn = false;
						break;
					}
				}
				if (isGoOn) { // 若上游分录未超额，再校验上游的单据信息
					for (DynamicObject detail : entry) {
						long sourceBillId = detail.getLong("e_sourcebillid");
						String srcBillNo = excessFinMap.get(sourceBillId);
						if (!ObjectUtils.isEmpty(srcBillNo)) {
							String errorMessage = returnErrorMessage(isAr, detail.getInt("seq"), srcBillNo);
							result.put(casBill.getLong("id"), errorMessage);
							break;
						}
					}
				}
			}
		}
		
		logger.info("CasPayBillExcessValidator directArApValidator result :" + result);
		return result;
	}
	
	/**
	 * 付款处理单是直接付款申请单时超金额校验
	 * 
	 * @param directApApplyBills 付款处理单业务类型是直接付款申请单时单据
	 * 
	 * @return 错误信息
	 */
	private Map<Long, String> directApApplyValidator(List<DynamicObject> directApApplyBills) {
		if (ObjectUtils.isEmpty(directApApplyBills)) { // 没有直接付款申请单，则不校验直接付款申请单
			return new HashMap<>(8);
		}
		logger.info("CasPayBillExcessValidator directApApplyValidator begin");
		List<Long> applyBillIds = new ArrayList<>(64);
		Set<Long> orgIds = new HashSet<>(8);
		for (DynamicObject casBill : directApApplyBills) {
			DynamicObjectCollection entry = casBill.getDynamicObjectCollection("entry");
			for (DynamicObject casDetailRow : entry) {
				applyBillIds.add(casDetailRow.getLong("e_sourcebillid"));
				orgIds.add(casDetailRow.getLong("settleorg.id"));
			}
		}
		// 查询此次提交关联的付款申请单
		String selectors = "id,entry.id,entry.e_approvedamt,billno";
		Map<Long, BigDecimal> applyAmountMap = new HashMap<>(64); // key:付款申请单ID，金额 此次付款申请单
		Map<Long, BigDecimal> applyRowAmountMap = new HashMap<>(64); // key:付款申请单分录ID，金额
		Map<Long, String> billNoMap = new HashMap<>(64);
		// Each result row is one application entry. Approved amounts are summed per application
		// and kept per entry, and the bill number is kept for messages. An application that is not
		// found adds nothing, so later lookups default to zero, and isExcessPay flags any nonzero
		// payment against it.
		try (DataSet applyDataSet = QueryServiceHelper.queryDataSet("query_apply_bills", "ap_payapply", selectors,
				new QFilter[]{new QFilter("id", "in", applyBillIds)}, "")) {
			for (Row applyBill : applyDataSet) {
				long applyId = applyBill.getLong("id");
				long entryId = applyBill.getLong("entry.id");
				BigDecimal e_approvedamt = applyBill.getBigDecimal("entry.e_approvedamt");
				BigDecimal applyAmount = applyAmountMap.getOrDefault(applyId, BigDecimal.ZERO);
				applyAmount = applyAmount.add(e_approvedamt);
				applyAmountMap.put(applyId, applyAmount);
				applyRowAmountMap.put(entryId, e_approvedamt);
				billNoMap.put(applyId, applyBill.getString("billno"));
			}
		}
		
		Map<Long, String> errorMessage = new HashMap<>(64);
		Set<Long> excessApplyIds = new HashSet<>(64);
		// 遍历付款处理单，校验是否超金额
		for (DynamicObject casBill : directApApplyBills) { 
			// Created fresh for each payment bill, so this test compares only one bill's own rows,
			// net of refunds, with the application total. Example: rows of 70 and 50 with no
			// refunds against an application approved at 100 sum to 120 and flag it.
			Map<Long, BigDecimal> sumApplyAmountMap = new HashMap<>(64); // key:付款申请单ID，付款处理单金额（汇总）
			DynamicObjectCollection entry = casBill.getDynamicObjectCollection("entry");
			for (DynamicObject casRow : entry) { // 遍历付款处理单分录
				long srcBillId = casRow.getLong("e_sourcebillid");
				long srcEntryId = casRow.getLong("e_sourcebillentryid");
				BigDecimal casEntryAmount = casRow.getBigDecimal("e_payableamt").subtract(casRow.getBigDecimal("e_refundamt"));
				
				BigDecimal sumApplyAmount = sumApplyAmountMap.getOrDefault(srcBillId, BigDecimal.ZERO);
				sumApplyAmount = sumApplyAmount.add(casEntryAmount);
				sumApplyAmountMap.put(srcBillId, sumApplyAmount);
				// 需要校验分录数据，校验付款处理分录金额是否超过上游单据此次付款分录金额
				if (isValidateEntry) {
					BigDecimal applyRowAmount = applyRowAmountMap.getOrDefault(srcEntryId, BigDecimal.ZERO);
					boolean isExcess = isExcessPay(casEntryAmount, applyRowAmount, false);
					if (isExcess) {
						// An entry-level excess on this submission records the application id
						// rather than the entry id, so the message is found in the bill-id pass
						// below.
						excessApplyIds.add(srcBillId);
					}
				}
			}
			// 需要校验单据，校验付款处理分录金额是否超过上游单据此次付款金额
			if (isValidateBill) {
				for (Map.Entry<Long, BigDecimal> entrySet : sumApplyAmountMap.entrySet()) {
					Long srcBillId = entrySet.getKey();
					BigDecimal sumApplyAmount = entrySet.getValue();
					BigDecimal applyAmount = applyAmountMap.getOrDefault(srcBillId, BigDecimal.ZERO);
					boolean isExcess = isExcessPay(sumApplyAmount, applyAmount, false);
					if (isExcess) {
						excessApplyIds.add(srcBillId);
					}
				}
			}
		} // 超金额筛选结束
		// *********************已有付款处理单据生成的付款金额
		String casSelectors = "entry.e_payableamt,entry.e_refundamt,entry.e_sourcebillid,entry.e_sourcebillentryid";
		// Sums saved payment-bill rows that point at the same applications, per application entry
		// and per application. Statuses G and H are skipped, and only the settlement orgs seen in
		// this submission are included.
		QFilter filter = new QFilter("entry.e_sourcebillid", "in", applyBillIds);
		filter.and("billstatus", "not in", Arrays.asList("G", "H"));
		filter.and("entry.settleorg", "in", orgIds);
		Map<Long, BigDecimal> casSrcRowAmountMap = new HashMap<>(64);
		Map<Long, BigDecimal> casSrcBillAmountMap = new HashMap<>(64);
		try (DataSet casPayBillData = QueryServiceHelper.queryDataSet("query_cas_bills", "cas_paybill",
				casSelectors, new QFilter[] { filter }, "")) {
			for (Row casPayBill : casPayBillData) {
				Long srcBillId = casPayBill.getLong("entry.e_sourcebillid");
				Long srcEntryId = casPayBill.getLong("entry.e_sourcebillentryid");
				BigDecimal casEntryAmount = casPayBill.getBigDecimal("entry.e_payableamt").subtract(casPayBill.getBigDecimal("entry.e_refundamt"));
				BigDecimal srcRowAmount = casSrcRowAmountMap.getOrDefault(srcEntryId, BigDecimal.ZERO);
				srcRowAmount = srcRowAmount.add(casEntryAmount);
				casSrcRowAmountMap.put(srcEntryId, srcRowAmount);
				BigDecimal srcBillAmount = casSrcBillAmountMap.getOrDefault(srcBillId, BigDecimal.ZERO);
				srcBillAmount = srcBillAmount.add(casEntryAmount);
				casSrcBillAmountMap.put(srcBillId, srcBillAmount);
			}
		}
		// ********************汇总其它处理单数据后遍历校验
		if (isValidateBill) {
			// Here the saved total alone is compared with the application total, separately from
			// the per-bill sums above.
			for (Map.Entry<Long, BigDecimal> entrySet : applyAmountMap.entrySet()) { // 遍历申请单合计数据
				Long applyId = entrySet.getKey();
				BigDecimal applySumAmount = entrySet.getValue(); // 申请单合计的付款金额
				BigDecimal casSrcBillAmount = casSrcBillAmountMap.getOrDefault(applyId, BigDecimal.ZERO); // 申请单合计的处理单流向的付款金额
				boolean isExcess = isExcessPay(casSrcBillAmount, applySumAmount, false);
				if (isExcess) {
					excessApplyIds.add(applyId);
				}
			}
		}
		if (isValidateEntry) { // 分录校验
			for (Map.Entry<Long, BigDecimal> entrySet : applyRowAmountMap.entrySet()) {
				Long applyRowId = entrySet.getKey();
				BigDecimal approvedAmt = entrySet.getValue();
				BigDecimal casSrcRowAmount = casSrcRowAmountMap.getOrDefault(applyRowId, BigDecimal.ZERO);
				boolean isExcess = isExcessPay(casSrcRowAmount, approvedAmt, false);
				if (isExcess) {
					// Saved-bill entry hits add the application entry id, so excessApplyIds holds
					// both application ids and entry ids. The loop below therefore tests a row's
					// source entry id first and its source bill id second.
					excessApplyIds.add(applyRowId);
				}
			}
		}
		if (excessApplyIds.isEmpty()) {
			return errorMessage;
		}
		// The placeholders take the payment row's seq and the application number from billNoMap.
		String message = ResManager.loadKDString("存在超额付款风险，分录第%1$s行上游付款申请单%2$s所关联的付款处理应付金额总和大于付款申请单的核准金额，请检查。", "CasPayBillExcessValidator_2", "fi-arapcommon");
		// 为超额的付款处理单生成错误信息
		for (DynamicObject casBill : directApApplyBills) { // 遍历付款处理单
			DynamicObjectCollection entry = casBill.getDynamicObjectCollection("entry");
			boolean isGoOn = true;
			for (DynamicObject casDetailRow : entry) {
				long sourceBillId = casDetailRow.getLong("e_sourcebillid");
				long sourceEntryId = casDetailRow.getLong("e_sourcebillentryid");
				if (excessApplyIds.contains(sourceEntryId)) {
					errorMessage.put(casBill.getLong("id"), String.format(message, casDetailRow.getInt("seq"), billNoMap.get(sourceBillId)));
					isGoOn = false;
					break;
				}
			}
			if (isGoOn) {
				for (DynamicObject casDetailRow : entry) {
					long sourceBillId = casDetailRow.getLong("e_sourcebillid");
					if (excessApplyIds.contains(sourceBillId)) {
						errorMessage.put(casBill.getLong("id"), String.format(message, casDetailRow.getInt("seq"), billNoMap.get(sourceBillId)));
						break;
					}
				}
			}
		}
		
		return errorMessage;
	}
	
	/**
	 * 下游关联数据超金额校验
	 * 
	 * @param billIds 上游单据
	 * @param casDetailMap 付款处理单分录信息，key:源头单据分录id，value：该付款处理行付款分录
	 * @param casSrcFinAmountMap 付款处理单信息，key:源头单据id，value：付款处理金额
	 * @param isAr true:应收，false:应付
	 * 
	 * @return 超金额的上游单据ID或分录ID，以及对应的上游单号
	 */
	private Map<Long, String> downTarExcessValidator(Set<Long> billIds, Map<Long, List<DynamicObject>> casDetailMap, Map<Long, BigDecimal> casSrcFinAmountMap, boolean isAr) {
		logger.info("CasPayBillExcessValidator downTarExcessValidator begin .");
		Map<Long, String> result = new HashMap<>(64); // 超金额单据
		// 获取源单信息
		String entityKey = isAr ? "ar_finarbill" : "ap_finapbill";
		BillModel billModel = BillModelFactory.getModel(entityKey);
		// The entry and plan amount columns are aliased to their own names so the flattened rows
		// can be read by those keys. A bill's id, head total and number can repeat across rows,
		// and the puts below rewrite the same values.
		List<String> selectors = Arrays.asList("id",
				billModel.HEAD_ORG,
				billModel.ENTRY + "." + billModel.E_PRICETAXTOTAL + " " + billModel.E_PRICETAXTOTAL,
				billModel.ENTRY_PK,
				billModel.P_ENTRY_PK,
				billModel.P_ENTRY + "." + billModel.P_PLANPRICETAX + " " + billModel.P_PLANPRICETAX,
				billModel.HEAD_PRICETAXTOTAL,
				billModel.HEAD_BILLNO);
		DynamicObjectCollection bills = QueryServiceHelper.query(entityKey, String.join(",", selectors), new QFilter[]{new QFilter("id", "in", billIds)});
		if (billIds.isEmpty()) { // 没有上游单据ID，无需校验
			return result;
		}
		List<Long> orgIds = bills.stream().map(bill -> bill.getLong(billModel.HEAD_ORG)).distinct().collect(Collectors.toList());
		String settleModelKey = isAr ? "ar_003" : "ap_003";
		// Maps each org of the loaded bills to its ar_003 or ap_003 parameter value. That value
		// decides which rows have their links traced.
		Map<Long, Object> settleModelMap = SystemParameterHelper.batchGetAppParameter(isAr, orgIds, settleModelKey);
		
		Map<Long, BigDecimal> finBillAmountMap = new HashMap<>(64); // 财务单价税合计
		Map<Long, BigDecimal> finEntryAmountMap = new HashMap<>(64); // 财务单分录价税合计
		Map<Long, Set<Long>> finEntryIdMap = new HashMap<>(64); // 需要校验的财务单ID，以及对应的分录ID
		Set<Long> detailRowIds = new HashSet<>(64); // 按明细结算时需要校验的上游分录
		Set<Long> planRowIds = new HashSet<>(64);
		Map<Long, String> billNoMap = new HashMap<>(64); // 上游单据单号
		for (DynamicObject bill : bills) {
			finBillAmountMap.put(bill.getLong("id"), bill.getBigDecimal(billModel.HEAD_PRICETAXTOTAL));
			// Entry ids and plan ids share finEntryAmountMap and finEntryIdMap, so a payment row
			// linked to either kind of row finds its amount with one lookup.
			finEntryAmountMap.put(bill.getLong(billModel.ENTRY_PK), bill.getBigDecimal(billModel.E_PRICETAXTOTAL));
			finEntryAmountMap.put(bill.getLong(billModel.P_ENTRY_PK), bill.getBigDecimal(billModel.P_PLANPRICETAX));
			
			long billId = bill.getLong("id");
			Set<Long> entryIds  = finEntryIdMap.getOrDefault(billId, new HashSet<>(64));
			entryIds.add(bill.getLong(billModel.ENTRY_PK));
			entryIds.add(bill.getLong(billModel.P_ENTRY_PK));
			finEntryIdMap.put(billId, entryIds);
			
			Object settleMode = settleModelMap.get(bill.getLong(billModel.HEAD_ORG));
			// When the org's parameter equals "1", links are traced from entry rows; otherwise
			// they are traced from plan rows. A missing parameter also falls to plan rows.
			if ("1".equals(settleMode)) {
				detailRowIds.add(bill.getLong(billModel.ENTRY_PK));
			} else {
				planRowIds.add(bill.getLong(billModel.P_ENTRY_PK));
			}
			
			billNoMap.put(billId, bill.getString(billModel.HEAD_BILLNO));
		}
		if (isValidateEntry) { // 校验付款处理单分录金额是否超额，超的话上汇报对应的上游单据，以及上游单据分录
			for (Entry<Long, List<DynamicObject>> entrySet : casDetailMap.entrySet()) { 
				List<DynamicObject> casDetails = entrySet.getValue();
				for (DynamicObject casDetailRow : casDetails) { // 付款处理分录信息
					BigDecimal ePayableAmt = casDetailRow.getBigDecimal("e_payableamt"); // 应付金额
					long sourceEntryId = casDetailRow.getLong("e_sourcebillentryid"); // 源头分录ID
					long sourceBillId = casDetailRow.getLong("e_sourcebillid"); // 源头单据ID
					// A null here means the source entry belongs to the other side or was not
					// loaded, so the row is not judged by this call.
					BigDecimal srcEntryAmt = finEntryAmountMap.get(sourceEntryId); // 源头单据金额
					if (srcEntryAmt == null) { // 没有此财务单/非当前业务类型
						continue;
					}
					boolean isExcess = isExcessPay(ePayableAmt, srcEntryAmt, isAr);
					if (isExcess) {
						result.put(sourceEntryId, billNoMap.get(sourceBillId)); // 按源头分录记录超额
					}
				}
			}
		}
		if (isValidateBill) { // 校验付款处理单总金额是否超额，超的话上汇报对应的上游单据
			for (Map.Entry<Long, BigDecimal> entrySet : casSrcFinAmountMap.entrySet()) {
				Long srcBillId = entrySet.getKey(); // 源头ID
				// Bill totals from this submission that belong to the other side find no amount
				// here and are skipped.
				BigDecimal srcBillAmt = finBillAmountMap.get(srcBillId); // 源头单据金额
				if (srcBillAmt == null) {
					continue;
				}
				boolean isExcess = isExcessPay(entrySet.getValue(), srcBillAmt, isAr);
				if (isExcess) {
					result.put(srcBillId, billNoMap.get(srcBillId));
				}
			}
		}
		// ************************************* 分录级信息 & 单据级信息 ****************************
		Map<Long, Set<Long>> targetRowIdsMap = new HashMap<>(64); // key:上游单分录ID，value:关联的付款处理分录ID
		if (!detailRowIds.isEmpty()) {
			// Returns, for each chosen upstream row id, the ids of payment-bill entries already
			// linked to it through BOTP. Entry rows and plan rows are loaded under their own
			// collection keys.
			Map<Long, Set<Long>> tempTargetRowIdsMap = BOTPHelper.loadTargetRowIdsMap(entityKey, billModel.ENTRY, detailRowIds.toArray(new Long[0]), "cas_paybill");
			targetRowIdsMap.putAll(tempTargetRowIdsMap);
		}
		if (!planRowIds.isEmpty()) {
			Map<Long, Set<Long>> tempTargetRowIdsMap = BOTPHelper.loadTargetRowIdsMap(entityKey, billModel.P_ENTRY, planRowIds.toArray(new Long[0]), "cas_paybill");
			targetRowIdsMap.putAll(tempTargetRowIdsMap);
		}
		logger.info("CasPayBillExcessValidator downTarExcessValidator targetRowIdsMap:" + targetRowIdsMap);
		if (targetRowIdsMap.isEmpty()) { // 只上汇报超额信息，所以没有就可以结束了
			return result;
		}
		Set<Long> casEntryIds = new HashSet<>(64);
		for (Map.Entry<Long, Set<Long>> entrySet : targetRowIdsMap.entrySet()) {
			casEntryIds.addAll(entrySet.getValue());
		}
		// 已关联的付款处理单生成的付款金额
		QFilter filter = new QFilter("entry.id", "in", casEntryIds);
		filter.and("billstatus", "not in", Arrays.asList("G", "H"));
		// 处理单分录下对应的应付金额
		Map<Long, BigDecimal> casAmountMap = new HashMap<>(64);
		// Each linked saved entry contributes payable minus refund. Entries filtered out by status
		// are absent, so later lookups count them as zero.
		try (DataSet casDataSet = QueryServiceHelper.queryDataSet("query_cas_paybill", "cas_paybill", "entry.id entryid,entry.e_payableamt e_payableamt,entry.e_refundamt e_refundamt", new QFilter[]{filter}, "")) {
			for (Row row : casDataSet) {
				casAmountMap.put(row.getLong("entryid"), row.getBigDecimal("e_payableamt").subtract(row.getBigDecimal("e_refundamt")));
			}
		}
		
		if (isValidateEntry) { // 分录级信息
			Set<Long> excessEntryIds = new HashSet<>(64); // 超金额的上游关联分录
			for (Map.Entry<Long, Set<Long>> entrySet : targetRowIdsMap.entrySet()) {
				Long srcEntryId = entrySet.getKey();
				Set<Long> tarCasEntryIds = entrySet.getValue();
				BigDecimal srcEntryAmt = finEntryAmountMap.get(srcEntryId);
				if (srcEntryAmt == null) {
					continue;
				}
				// Example: upstream entry 1001 is 100 on the AP side. A linked saved entry of 60
				// plus this submission's unlinked row of 50 gives 110, which exceeds 100. A row of
				// this submission that is already linked is counted once, through casAmountMap.
				BigDecimal casAmountSum = BigDecimal.ZERO;
				for (Entry<Long, List<DynamicObject>> objectEntry : casDetailMap.entrySet()) { // 本次提交付款处理金额汇总
					Long sourceEntryId = objectEntry.getKey();
					List<DynamicObject> casDetailRows = objectEntry.getValue();
					for (DynamicObject casDetailRow : casDetailRows) {
						// 本次提交中流向上游该行、且不在已关联处理单分录中的金额
						if (sourceEntryId.equals(srcEntryId) && !tarCasEntryIds.contains(casDetailRow.getLong("id"))) {
							BigDecimal casAmount = casDetailRow.getBigDecimal("e_payableamt");
							casAmountSum = casAmountSum.add(casAmount);
						}
					}
				}
				for (Long casEntryId : tarCasEntryIds) { // 其它处理单中流向的金额
					casAmountSum = casAmountSum.add(casAmountMap.getOrDefault(casEntryId, BigDecimal.ZERO));
				}
				boolean isExcess = isExcessPay(casAmountSum, srcEntryAmt, isAr);
				if (isExcess) {
					excessEntryIds.add(srcEntryId);
				}
			} // 超金额分录金额筛选完毕
			logger.info("CasPayBillExcessValidator downTarExcessValidator excessEntryIds is：" + excessEntryIds);
			if (!excessEntryIds.isEmpty()) { // 找出包含超额分录的单据
				// Maps each excess entry id back to its bill number. The key stays the entry id,
				// so directArApValidator matches it against rows' source entry ids.
				for (Entry<Long, Set<Long>> entrySet : finEntryIdMap.entrySet()) {
					Long finBillId = entrySet.getKey();
					for (Long finEntryId : entrySet.getValue()) {
						if (excessEntryIds.contains(finEntryId)) {
							result.put(finEntryId, billNoMap.get(finBillId));
						}
					}
				}
			}
		}
		
		if (isValidateBill) { // 单据级金额信息，就是有可能分录不超，但总金额要提示的
			// Example: bill 7 totals 200 with entries 1001 and 1002. Linked saved amounts of 90
			// and 80, plus an unlinked row of 40 under 1002, give 210. Because 210 exceeds 200,
			// bill 7 is flagged even if no entry exceeded on its own.
			Map<Long, BigDecimal> notBOTPCasMap = getNotBOTPCasMap(targetRowIdsMap, casDetailMap);
			for (Entry<Long, Set<Long>> entrySet : finEntryIdMap.entrySet()) {
				Long finBillId = entrySet.getKey();
				BigDecimal finAmount = finBillAmountMap.getOrDefault(finBillId, BigDecimal.ZERO);
				Set<Long> entryIds = entrySet.getValue();
				BigDecimal tarCasBillAmountSum = BigDecimal.ZERO;
				for (Long entryId : entryIds) {
					// The unlinked submission amount counts for every entry, linked or not.
					BigDecimal notBOTPCasAmount = notBOTPCasMap.getOrDefault(entryId, BigDecimal.ZERO);
					tarCasBillAmountSum = tarCasBillAmountSum.add(notBOTPCasAmount);
					Set<Long> tempCasEntryIds = targetRowIdsMap.get(entryId);
					if (ObjectUtils.isEmpty(tempCasEntryIds)) {
						continue;
					}
					for (Long casEntryId : tempCasEntryIds) {
						tarCasBillAmountSum = tarCasBillAmountSum.add(casAmountMap.getOrDefault(casEntryId, BigDecimal.ZERO));
					}
				}
				boolean isExcess = isExcessPay(tarCasBillAmountSum, finAmount, isAr);
				if (isExcess) {
					result.put(finBillId, billNoMap.get(finBillId));
				}
			}
		}
		return result;
	}
	
	/**
	 * Sums this submission's payable amounts per upstream entry id. Rows whose own id is already
	 * among the linked entries are skipped, because their saved amounts are counted through
	 * casAmountMap. Example: linked row 5002 (50) and unlinked row 5003 (20) under entry 1001 give
	 * 1001 -> 20.
	 */
	private Map<Long, BigDecimal> getNotBOTPCasMap(Map<Long, Set<Long>> targetRowIdsMap, Map<Long, List<DynamicObject>> casDetailMap) {
		Map<Long, BigDecimal> notBOTPCasMap = new HashMap<>(8); // key：上游分录ID，value：未下推的本次提交付款处理单分录流向数据汇总
		Set<Long> hasBOTPRowIds = new HashSet<>(64); // 已通过BOTP关联的处理单分录ID
		for (Entry<Long, Set<Long>> setEntry : targetRowIdsMap.entrySet()) {
			hasBOTPRowIds.addAll(setEntry.getValue());
		}
		for (Entry<Long, List<DynamicObject>> entrySet : casDetailMap.entrySet()) {
			Long srcRowId = entrySet.getKey();
			List<DynamicObject> casDetailRows = entrySet.getValue();
			for (DynamicObject casDetailRow : casDetailRows) {
				if (hasBOTPRowIds.contains(casDetailRow.getLong("id"))) {
					continue;
				}
				BigDecimal ePayableAmt = casDetailRow.getBigDecimal("e_payableamt");
				BigDecimal amount = notBOTPCasMap.getOrDefault(srcRowId, BigDecimal.ZERO);
				amount = amount.add(ePayableAmt);
				notBOTPCasMap.put(srcRowId, amount);
			}
		}
		return notBOTPCasMap;
	}
	
	/**
	 * 校验付款处理分录是否超过上游单据金额
	 * 
	 * @param casRowPayAmt 付款处理单付款金额
	 * @param priceTaxTotal 上游单据价税合计
	 * @param isAr 是否应收单据
	 * 
	 * @return true：超过了，false：未超过
	 */
	private boolean isExcessPay(BigDecimal casRowPayAmt, BigDecimal priceTaxTotal, boolean isAr) {
		// Example on the AP side with an upstream total of 100: a payment of 120 exceeds the
		// absolute amount, a payment of -10 has the opposite sign, and a payment of 80 passes. On
		// the AR side with a total of 100, any nonzero payment of the same sign is flagged,
		// because the product of the two signs is positive. Against a zero total, any nonzero
		// payment is flagged.
		if (priceTaxTotal.signum() == 0 && casRowPayAmt.signum() != 0) { // 金额为0，不能有流水
			return true;
		} else if (priceTaxTotal.signum() != 0 && casRowPayAmt.abs().compareTo(priceTaxTotal.abs()) > 0) { // 流水金额的绝对值不能大于上游的绝对值
			return true;
		} else if (!isAr && casRowPayAmt.signum() != 0 && casRowPayAmt.signum() != priceTaxTotal.signum()) { // 应付流水不能跟原价税的方向不一致
			return true;
		} else if (isAr && casRowPayAmt.signum() != 0 && casRowPayAmt.multiply(priceTaxTotal).signum() > 0) { // 应收流水不能跟原价税的方向一致
			return true;
		}
		return false;
	}
	
	/**
	 * Fills the localized AR or AP text with the payment row's seq and the upstream bill number.
	 */
	private String returnErrorMessage(boolean isAr, int seq, String srcBillNo) {
		return isAr ? String.format(ResManager.loadKDString("存在超额付款风险，分录第%1$s行上游财务应收单%2$s所关联的付款处理应付金额总和大于财务应收单的应收金额，请检查。",
				"CasPayBillExcessValidator_1", "fi-arapcommon"), seq, srcBillNo)
				: String.format(ResManager.loadKDString("存在超额付款风险，分录第%1$s行上游财务应付单%2$s所关联的付款处理应付金额总和大于财务应付单的应付金额，请检查。",
						"CasPayBillExcessValidator_0", "fi-arapcommon"), seq, srcBillNo);
	}
}
