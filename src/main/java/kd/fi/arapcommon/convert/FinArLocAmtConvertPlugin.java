/*
 * Fills in the accounting data of receivable bills produced by a push conversion, once the
 * platform has mapped their fields. initVariable refuses one conversion rule when push auto-save
 * is on. afterConvert first calls prepareData, which loads org init records and the first source
 * entry of each premium bill's source bills into two fields. It then makes two passes over the
 * bills. The first fills header defaults, line-level local amounts and unit quantities, and
 * premium project and contract data. The second sums line amounts into the header and splits the
 * header total across plan entries, so each bill's lines must be finished before its totals are
 * read.
 */
package kd.fi.arapcommon.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.plugin.ArApConvert.InitServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.business.price.FXPriceLocalCalculator;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.BookDateHelper;
import kd.fi.arapcommon.helper.UnitConvertHelper;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.QueryUtil;
import kd.fi.arapcommon.util.StringUtils;

/**
 * 财务应收单下推转换插件
 * <P>
 * 转换后计算相关的本位币金额
 */
public class FinArLocAmtConvertPlugin extends AbstractConvertPlugIn {
	/**
	 * Shared by prepareData and setHeadValue: maps an org id to that org's init record, and is
	 * rebuilt on each prepareData call.
	 */
	private static final Log logger = LogFactory.getLog(FinArLocAmtConvertPlugin.class);
	private Map<Long, DynamicObject> orgInitMap;
	private final QueryUtil queryUtil = new QueryUtil();

	/**
	 * Maps a source bill id to one entry row of that source bill, filled in prepareData and read
	 * per premium line in setProjectAndContactForPremium.
	 */
	private final Map<Long, DynamicObject> srcFinArContainsPremiumMap = new HashMap<>(1);

	@Override
	public void initVariable(InitVariableEventArgs e) {
		// 该转换规则不允许开启下推自动保存
		boolean autoSave = this.getRule().isAutoSave();
		// The check applies only to this one rule id and only when the rule has push auto-save
		// enabled; all other rules pass unchanged.
		String ruleId = this.getRule().getId();
		if (autoSave && "516550166468103168".equals(ruleId)) {
			throw new KDBizException(
					ResManager.loadKDString("财务应收单冲销的转换规则不允许打开“下推自动保存”按钮。如果源单物料行分录的大小超过平台限制的20000行分录,请参考社区文档采用后台冲销的方式处理:"
							+ "https://community.example/knowledge/specialDetail/223800781941044992?category=433217318319929600&id=464213782940848384&productLineId=2",
							"FinArSaveOp_5", "fi-ar-opplugin"));
		}
	}

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		logger.info("FinArLocAmtConvertPlugin.afterConvert start");
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		// Only target entities of the target main type are collected, so the two passes below and
		// the book date step share this same list.
		ExtendedDataEntity[] extendEntites = entitySet.FindByEntityKey(this.getTgtMainType().getExtendName());
		List<DynamicObject> entities = new ArrayList<>(extendEntites.length);
		for (ExtendedDataEntity extendEntity : extendEntites) {
			entities.add(extendEntity.getDataEntity());
		}

		prepareData(entities);
		for (DynamicObject finArBill : entities) {
			DynamicObject org = finArBill.getDynamicObject("org");
			if (ObjectUtils.isEmpty(org)) {
				// A bill with an empty org is skipped; the others are still converted.
				continue;
			}

			// 校验组织是否已初始化
			InitServiceHelper.checkOrgInit(org, orgInitMap, true);
			// setHeadValue reads orgInitMap by org id, so it depends on checkOrgInit and
			// prepareData having run for this org.
			setHeadValue(finArBill);
			setDetailEntryValue(finArBill);
			// 溢缴款行从源单补充项目及合同信息
			setProjectAndContactForPremium(finArBill);
		}

		// 表头、款项类型分录明细行的数据初始化完毕,开始处理表头和款项类型分录的金额
		for (DynamicObject finArBill : entities) {
			// Runs in a separate pass because setHeadAmtValue sums the e_reclocalamt values
			// written by setDetailEntryValue, and setPlanEntryValue then reads the header
			// reclocalamt that this call sets.
			setHeadAmtValue(finArBill);
			setPlanEntryValue(finArBill);
		}

		BookDateHelper.setBookDate(entities.toArray(new DynamicObject[0]), true);
		logger.info("FinArLocAmtConvertPlugin.afterConvert end");
	}

	private void prepareData(List<DynamicObject> entities) {
		logger.info("FinArLocAmtConvertPlugin.prepareData start");
		Set<Long> orgIds = new HashSet<>(1);
		Set<Long> srcFinArContainPremiumBillIds = new HashSet<>(1);
		for (DynamicObject entity : entities) {
			// An id of 0 means no org is set, and such ids are kept out of the init lookup.
			long orgId = entity.getLong("org.id");
			if (orgId != 0L) {
				orgIds.add(orgId);
			}

			// For premium bills every line's e_srcid is collected, including 0 for lines with no
			// source, so all source bills can be fetched in a single load instead of one query per
			// line.
			if (entity.getBoolean("ispremium")) {
				DynamicObjectCollection entries = entity.getDynamicObjectCollection("entry");
				for (DynamicObject entry : entries) {
					srcFinArContainPremiumBillIds.add(entry.getLong("e_srcid"));
				}
			}
		}

		orgInitMap = InitServiceHelper.loadInitInfos(orgIds, true);

		// 预加载出溢缴款可能用到的应收源单分录行, 加快转换效率
		if (srcFinArContainPremiumBillIds.size() > 0) {
			// Only entries whose seq is 0 or 1 are loaded. Of those, the first entry returned per
			// bill becomes that bill's source row.
			DynamicObject[] srcFinArBills = BusinessDataServiceHelper.load("ar_finarbill",
					"id,"
							+ "entry.e_conbillentity,entry.e_conbillnumber,entry.e_conbillrownum,entry.e_conbillid,entry.e_conbillentryid," +
							"entry.e_contract,entry.project",
					new QFilter[]{new QFilter("id", "in", srcFinArContainPremiumBillIds),
							new QFilter("entry.seq", "in", Arrays.asList(0, 1))});

			for (DynamicObject finArBill : srcFinArBills) {
				// putIfAbsent keeps the first row stored for a bill id if the same id is loaded
				// again within this plugin instance.
				srcFinArContainsPremiumMap.putIfAbsent(finArBill.getLong("id"),
						finArBill.getDynamicObjectCollection("entry").get(0));
			}
		}

		logger.info("FinArLocAmtConvertPlugin.prepareData end");
	}

	/**
	 * 根据启用参数设置相应的值
	 *
	 * @param finArBill 应收单
	 */
	private void setHeadValue(DynamicObject finArBill) {

		logger.info("FinArLocAmtConvertPlugin.setHeadValue start");

		DynamicObject org = finArBill.getDynamicObject("org");

		//是否存在设置汇率
		boolean isSettingForExchange = BOTPHelper.ruleIsSetting(this.getRule(), true, "exchangerate");
		// 财务组织参数注入
		InitServiceHelper.setInitValue(finArBill, orgInitMap.get(org.getLong("id")), isSettingForExchange);

		String imageno = finArBill.getString("imageno");
		// Cuts imageno down to its first 50 characters. For example, a 60-character value keeps
		// characters 0 to 49.
		if (StringUtils.isNotEmpty(imageno) && imageno.length() > 50) {
			finArBill.set("imageno", imageno.substring(0, 50));
		}


		logger.info("FinArLocAmtConvertPlugin.setHeadValue end");
	}

	/**
	 * 设置款项类型明细的本位币金额
	 */
	private void setDetailEntryValue(DynamicObject finArBill) {
		logger.info("FinArLocAmtConvertPlugin.setDetailEntryValue start");

		int basePrecision = finArBill.getInt("basecurrency.amtprecision");
		boolean includeTax = finArBill.getBoolean("isincludetax");
		String quotation = finArBill.getString("quotation");
		BigDecimal exchangeRate = finArBill.getBigDecimal("exchangerate");
		// 汇率 = 0 时，报价方式改为直接汇率
		if (exchangeRate.compareTo(BigDecimal.ZERO) == 0) {
			if ("1".equals(quotation)) {
				quotation = "0";
			}
		}
		DynamicObjectCollection detailEntries = finArBill.getDynamicObjectCollection("entry");
		for (DynamicObject detailEntry : detailEntries) {

			// 取税额、金额、优惠金额、调整金额
			BigDecimal e_tax = detailEntry.getBigDecimal("e_tax");
			BigDecimal e_amount = detailEntry.getBigDecimal("e_amount");

			BigDecimal discountamount = detailEntry.getBigDecimal("e_discountamount");
			BigDecimal eAdjustamount = detailEntry.getBigDecimal("e_adjustamount");
			// 金额计算器
			FXPriceLocalCalculator calculator = new FXPriceLocalCalculator(includeTax, e_tax, e_amount, discountamount,
					exchangeRate, basePrecision, eAdjustamount, quotation);
			// Each line is calculated on its own from its tax, amount, discount and adjustment,
			// using the bill's inclusion flag, rate, precision and quotation.
			calculator.calculate();
			// 本币金额、本币税额、本位币价税合计、优惠金额本币、调整金额本币
			BigDecimal e_amountbase = calculator.getAmountLocal();
			BigDecimal e_taxlocamt = calculator.getTaxLocal();
			BigDecimal e_pricetaxtotalbase = calculator.getPriceTaxTotalLocal();
			BigDecimal discountamountLocal = calculator.getDiscountamountLocal();
			BigDecimal e_adjustlocalamt = calculator.getAdjustamtlocal();

			detailEntry.set("e_discountlocalamt", discountamountLocal);
			detailEntry.set("e_localamt", e_amountbase);
			detailEntry.set("e_taxlocalamt", e_taxlocamt);
			detailEntry.set("e_reclocalamt", e_pricetaxtotalbase);// 应收本币金额
			// Right after conversion nothing has been settled or invoiced, so the unsettled and
			// uninvoiced local amounts both start equal to the receivable local amount.
			detailEntry.set("e_unsettlelocalamt", e_pricetaxtotalbase);
			detailEntry.set("e_adjustlocalamt", e_adjustlocalamt);// 调整金额的本币
			detailEntry.set("e_uninvoicedlocalamt", e_pricetaxtotalbase);// 未开票本币金额

			BigDecimal quantity = detailEntry.getBigDecimal("e_quantity");
			// A missing quantity is treated as zero, so the base quantity is computed from 0
			// rather than from null.
			if (quantity == null) {
				quantity = BigDecimal.ZERO;
			}
			BigDecimal covertRate = detailEntry.getBigDecimal("e_unitcoefficient");
			DynamicObject material = detailEntry.getDynamicObject("e_material");
			DynamicObject measureUnit = detailEntry.getDynamicObject("e_measureunit");// 计量单位
			DynamicObject baseUnit = detailEntry.getDynamicObject("e_baseunit"); //基本计算单位

			// 单位换算数据注入
			if (!ObjectUtils.isEmpty(material)) {
				// baseUnit可能未注入
				if (ObjectUtils.isEmpty(baseUnit)) {
					// When the line has no base unit it takes the material's base unit and writes
					// it back to the line, so later steps read the same unit.
					baseUnit = material.getDynamicObject("baseunit");
					detailEntry.set("e_baseunit", baseUnit);
				}
				if (measureUnit == null) {
					// A missing measure unit falls back to the base unit, so the conversion rate
					// is then looked up from a unit to itself.
					measureUnit = baseUnit;
				}
				if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
					covertRate = queryUtil.getConvertRate(material.getLong("id"), measureUnit.getLong("id"),
							baseUnit.getLong("id"));
				}
			} else {
				if (covertRate == null || covertRate.compareTo(BigDecimal.ZERO) == 0) {
					// With no material there is nothing to look up, so an absent or zero
					// coefficient becomes 1 and the base quantity matches the quantity.
					covertRate = BigDecimal.ONE;
				}
			}

			// The three unit fields are written only when EmptyUtils reports them empty, so values
			// already mapped by the rule stay as they are.
			if (EmptyUtils.isEmpty(detailEntry.getBigDecimal("e_unitcoefficient"))) {
				detailEntry.set("e_unitcoefficient", covertRate);
			}
			if (EmptyUtils.isEmpty(detailEntry.getBigDecimal("e_baseunitqty"))) {
				// For example, a quantity of 10 with coefficient 12 is passed to getBaseunitqty
				// with the base unit, which applies that unit's own precision.
				detailEntry.set("e_baseunitqty", UnitConvertHelper.getBaseunitqty(quantity, covertRate, baseUnit));
			}
			if (EmptyUtils.isEmpty(detailEntry.getBigDecimal("e_unverifybaseqty"))) {
				detailEntry.set("e_unverifybaseqty",
						UnitConvertHelper.getBaseunitqty(detailEntry.getBigDecimal("e_unverifyqty"), covertRate, baseUnit));
			}
		}
		logger.info("FinArLocAmtConvertPlugin.setDetailEntryValue end");
	}

	private void setHeadAmtValue(DynamicObject finArBill) {
		logger.info("FinArLocAmtConvertPlugin.setHeadAmtValue start");

		BigDecimal priceTaxTotalBase = BigDecimal.ZERO;
		BigDecimal amountBase = BigDecimal.ZERO;
		BigDecimal taxLocAmt = BigDecimal.ZERO;
		BigDecimal adjustamtlocal = BigDecimal.ZERO;
		List<DynamicObject> detailEntries = finArBill.getDynamicObjectCollection("entry");
		for (DynamicObject detailEntry : detailEntries) {
			// Header totals are plain sums of line values with no further rounding. For example,
			// lines of 100.00 and 50.50 give reclocalamt 150.50.
			priceTaxTotalBase = priceTaxTotalBase.add(detailEntry.getBigDecimal("e_reclocalamt"));
			amountBase = amountBase.add(detailEntry.getBigDecimal("e_localamt"));
			taxLocAmt = taxLocAmt.add(detailEntry.getBigDecimal("e_taxlocalamt"));
			adjustamtlocal = adjustamtlocal.add(detailEntry.getBigDecimal("e_adjustlocalamt"));
		}
		finArBill.set("reclocalamt", priceTaxTotalBase);
		finArBill.set("localamt", amountBase);
		finArBill.set("taxlocamt", taxLocAmt);
		finArBill.set("unsettlelocalamt", priceTaxTotalBase);// 表头未结算本位币
		finArBill.set("adjustlocalamt", adjustamtlocal);
		finArBill.set("uninvoicedlocalamt", priceTaxTotalBase);// 未开票本币
		logger.info("FinArLocAmtConvertPlugin.setHeadAmtValue end");
	}




	/*
	 *款项类型明细字段值处理
	 */
	private void setPlanEntryValue(DynamicObject finArBill) {
		logger.info("FinArLocAmtConvertPlugin.setPlanEntryValue start");
		DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
		// A bill with no plan entries returns here, so its header due date is left untouched as
		// well.
		if (planEntries.size() < 1) {
			return;
		}
		BigDecimal exchangeRate = finArBill.getBigDecimal("exchangerate");
		String quotation = finArBill.getString("quotation");
		// 汇率 = 0 时，报价方式改为直接汇率
		if (exchangeRate.compareTo(BigDecimal.ZERO) == 0 && "1".equals(quotation)) {
			quotation = "0";
		}
		DynamicObject bascur = finArBill.getDynamicObject("basecurrency");
		int baseprecision = bascur.getInt("amtprecision");
		BigDecimal reclocalamt = finArBill.getBigDecimal("reclocalamt");

		int count = 0;
		BigDecimal planSumAmtLoc = BigDecimal.ZERO;
		for (DynamicObject plan : planEntries) {
			count++;
			BigDecimal planAmt = plan.getBigDecimal("planpricetax");
			BigDecimal planAmtLoc;
			// Quotation "0" multiplies and "1" divides. For example, 100 at rate 6.5 and precision
			// 2 gives 650.00 with "0" and 15.38 with "1".
			if (quotation.equals("0")) {
				planAmtLoc = planAmt.multiply(exchangeRate).setScale(baseprecision, RoundingMode.HALF_UP);
			} else {
				planAmtLoc = planAmt.divide(exchangeRate, baseprecision, RoundingMode.HALF_UP);
			}
			// 如果是最后一行，则用款项分录合计本币 减去前面各行的本币，保证相等
			if (count == planEntries.size()) {
				// The last row takes the remainder, so the rows always add up to the header
				// reclocalamt. For example, a total of 100.00 with earlier rows of 33.33 and 33.33
				// leaves 33.34 for the last row.
				planAmtLoc = reclocalamt.subtract(planSumAmtLoc);
			} else {
				planSumAmtLoc = planSumAmtLoc.add(planAmtLoc);
			}
			plan.set("planpricetax", planAmt);
			plan.set("planpricetaxloc", planAmtLoc);
			plan.set("unplansettleamt", planAmt);
			plan.set("unplansettlelocamt", planAmtLoc);
			// The unsettled and unlocked amounts start equal to the full plan amount, and the
			// unsettled local amount equals the computed local amount.
			plan.set("unplanlockamt", planAmt);// 未锁定款项金额
		}
		//设置单据表头的到期日
		setHeadDueDate(finArBill);
		logger.info("FinArLocAmtConvertPlugin.setPlanEntryValue end");
	}

	/*
	 *设置单据到期日为款项分录的最大值
	 */
	private void setHeadDueDate(DynamicObject finArBill) {
		// The header due date counts as a candidate, so the result is the latest of it and all
		// non-null plan due dates.
		Date planMaxDuedate = finArBill.getDate("duedate");
		DynamicObjectCollection planEntries = finArBill.getDynamicObjectCollection("planentity");
		for (DynamicObject planEntry : planEntries) {
			Date planEntryDueDate = planEntry.getDate("planduedate");
			if (planMaxDuedate == null) {
				// While no date is known yet, the plan row's date is taken as it is, even when
				// that date is null. A later non-null row then replaces it.
				planMaxDuedate = planEntryDueDate;
			} else {
				if (planEntryDueDate != null) {
					planMaxDuedate = planEntryDueDate.after(planMaxDuedate) ? planEntryDueDate : planMaxDuedate;
				}
			}
		}
		finArBill.set("duedate", planMaxDuedate);
	}

	/**
	 * 溢缴款行需要从源单补充项目及合同信息
	 *
	 * @param finArBill 应收单
	 */
	private void setProjectAndContactForPremium(DynamicObject finArBill) {
		if (!finArBill.getBoolean("ispremium")) {
			return;
		}

		DynamicObjectCollection entries = finArBill.getDynamicObjectCollection("entry");
		for (DynamicObject entry : entries) {
			long sourcebillid = entry.getLong("e_srcid");
			// A line whose e_srcid is 0 has no source bill to copy from, and a source bill missing
			// from the preloaded map is skipped too.
			if (sourcebillid == 0) {
				continue;
			}

			DynamicObject srcFinArRow = srcFinArContainsPremiumMap.get(sourcebillid);
			if (srcFinArRow == null) {
				continue;
			}
			//只有值为空的字段才从源单取值
			if (ObjectUtils.isEmpty(entry.get("project"))) {
				entry.set("project", srcFinArRow.get("project"));
			}
			if (ObjectUtils.isEmpty(entry.get("e_contract"))) {
				entry.set("e_contract", srcFinArRow.get("e_contract"));
			}
			if (ObjectUtils.isEmpty(entry.get("e_conbillentity"))) {
				entry.set("e_conbillentity", srcFinArRow.get("e_conbillentity"));
			}
			if (ObjectUtils.isEmpty(entry.get("e_conbillnumber"))) {
				entry.set("e_conbillnumber", srcFinArRow.get("e_conbillnumber"));
			}
			if (EmptyUtils.isEmpty(entry.get("e_conbillid"))) {
				entry.set("e_conbillid", srcFinArRow.get("e_conbillid"));
			}

		}
	}
}
