/*
 * Static helpers for in-process control checks on payable and receivable bills. They read the
 * control rules for an entity and operation from the cached arap_execcontrol data, and turn each
 * rule's plugin class name into a validator bean. They also run a named customizable control
 * service with a fallback value, route a lock and settle field check by entity number, and build a
 * localized message listing matching bill numbers. A typical caller gets rules through
 * getExecControl or getNormalExecControl and then passes that array to getExecControlValidator.
 * The helpers keep no state of their own.
 */
package kd.fi.arapcommon.excecontrol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.check.helper.FinApBillCheckHelper;
import kd.fi.arapcommon.check.helper.FinArBillCheckHelper;
import kd.fi.arapcommon.check.helper.PayBillCheckHelper;
import kd.fi.arapcommon.check.helper.RecBillCheckHelper;
import kd.fi.arapcommon.dev.BeanFactory;
import kd.fi.arapcommon.util.EmptyUtils;
import kd.fi.arapcommon.util.StringUtils;

@SuppressWarnings("unchecked")
public class ExecCtrlHelper {

    /**
     * Builds one validator per rule, in rule order, by loading the class named in the rule's
     * plugin field and asking BeanFactory for an instance; a null or empty array yields an empty
     * list. An unknown class name or a KDException from the factory aborts the whole call with a
     * KDBizException naming the rule's business object, so a partial list is never returned.
     */
    public static List<AbstractExecControlValidator> getExecControlValidator(DynamicObject[] execControls) {
        List<AbstractExecControlValidator> execControlValidators = new ArrayList<>(2);
        if (EmptyUtils.isNotEmpty(execControls)) {
            for (DynamicObject execControl : execControls) {
                try {
                    AbstractExecControlValidator execControlValidator = (AbstractExecControlValidator) BeanFactory.getBean(Class.forName(execControl.getString("plugin")));
                    execControlValidators.add(execControlValidator);
                } catch (KDException | ClassNotFoundException e) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("事中监控配置错误,请确认实体对象为【%1$s】的事中监控基础资料是否配置正确。", "ExecCtrlHelper_0", "fi-arapcommon", new Object[0]), execControl.getString("bizobj.name")));
                }
            }
        }
        return execControlValidators;
    }

    /**
     * Returns defaultValue when number is empty or no service is registered under it; otherwise it
     * returns the service's own result, which may itself be null, and passes param through
     * unchanged.
     */
    public static <T> T execCustomizeCtrlService(String number, T defaultValue, final Object... param) {
        if (StringUtils.isEmpty(number)) {
            return defaultValue;
        }
        IExecCtrlService<T> ctrlService = ExecCtrlServiceFactory.getCtrlService(number);
        if (ctrlService == null) {
            return defaultValue;
        }
        return ctrlService.execute(param);
    }

    /**
     * 获取事中监控规则
     *
     * @param entityName 实体
     * @param opName 操作名称
     * @return 事中监控规则
     */
    public static DynamicObject[] getNormalExecControl(String entityName, String opName) {
        // Normal rules are those whose ctrltype is error.
        return getExecControl(entityName, opName, "error");
    }


    /**
     * Only rules that are enabled, in status C, in plugin mode and with a non-blank plugin name
     * match; an empty cache result becomes an empty array rather than null.
     */
    public static DynamicObject[] getExecControl(String entityName, String opName, String ctrlType) {
        QFilter filter = new QFilter("bizobj.number", "=", entityName);
        filter.and("enable", "=", Boolean.TRUE);
        filter.and("status", "=", 'C');
        filter.and("ctrlmode", "=", "plugin");
        // Wrapping opName in commas matches it only as a whole comma-delimited item, and only when
        // the stored value also has a comma on each side: for save, ,save,submit, matches while
        // ,saveall, does not.
        filter.and("ctrlpoint", "like", "%," + opName + ",%");
        filter.and("plugin", "not in", Arrays.asList("", " "));
        filter.and("ctrltype", "=", ctrlType);
        Map<Object, DynamicObject> arApExecControl = BusinessDataServiceHelper.loadFromCache("arap_execcontrol", new QFilter[]{filter});
        return EmptyUtils.isEmpty(arApExecControl) ? new DynamicObject[0] : arApExecControl.values().toArray(new DynamicObject[0]);
    }

    /**
     * Dispatches on the entity number to the matching check helper; an empty id set or any other
     * entity number does nothing.
     */
    public static void checkBillAmount(String entity, Set<Long> ids) {
        if (ObjectUtils.isEmpty(ids)) {
            return;
        }
        if ("ap_finapbill".equals(entity)) {
            FinApBillCheckHelper.checkLockAndSettleField(ids);
        } else if ("ar_finarbill".equals(entity)) {
            FinArBillCheckHelper.checkLockAndSettleField(ids);
        } else if ("cas_paybill".equals(entity)) {
            PayBillCheckHelper.checkLockAndSettleField(ids);
        } else if ("cas_recbill".equals(entity)) {
            RecBillCheckHelper.checkLockAndSettleField(ids);
        }
    }

    /**
     * Uses the payment application bill name when isApply is true and the financial payable bill
     * name otherwise; only this overload returns null for null or empty input before delegating.
     */
    public static String getSameBillMessage(List<String> billNos, boolean isApply) {
        if (billNos == null || billNos.isEmpty()) {
            return null;
        }
        String finApName = ResManager.loadKDString("财务应付单", "ExecCtrlHelper_1", "fi-arapcommon", new Object[0]);
        String applyName = ResManager.loadKDString("付款申请单", "ExecCtrlHelper_2", "fi-arapcommon", new Object[0]);
        String billName = isApply ? applyName : finApName;
        return getSameBillMessage(billNos, billName);
    }

    /**
     * billNos must be non-null. At most three numbers are listed: for five numbers A to E the text
     * counts 5 and ends with A,B,C ..., while for two numbers A and B it ends with A、B。 and the
     * last item is closed by a full stop.
     */
    public static String getSameBillMessage(List<String> billNos, String billName) {
        String message = String.format(ResManager.loadKDString("已为您筛选出相同单据信息的%2$s%1$s条，单据编号为", "ExecCtrlHelper_3", "fi-arapcommon", new Object[0]),
                billNos.size(), billName);
        if (billNos.size() > 3) {
            message = message.concat(String.format(ResManager.loadKDString("%1$s,%2$s,%3$s ...", "ExecCtrlHelper_4", "fi-arapcommon", new Object[0]), billNos.get(0), billNos.get(1), billNos.get(2)));
        } else {
            for (int i = 0; i < billNos.size(); i++) {
                if (i == billNos.size() - 1) {
                    message = message.concat(String.format(ResManager.loadKDString("%1$s。", "ExecCtrlHelper_5", "fi-arapcommon", new Object[0]), billNos.get(i)));
                } else {
                    message = message.concat(String.format(ResManager.loadKDString("%1$s、", "ExecCtrlHelper_6", "fi-arapcommon", new Object[0]), billNos.get(i)));
                }
            }
        }
        return message;
    }

}
