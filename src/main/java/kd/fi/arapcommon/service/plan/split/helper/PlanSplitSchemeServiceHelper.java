/*
 * Finds plan-split schemes for a bill and reads their dimension mapping. getMatchSchemes loads the
 * enabled schemes of the bill's entity type, and matchSingleScheme picks the first whose condition
 * the bill meets. The dimension methods turn a scheme's dimension entry into an ordered map from
 * detail field to plan field, loading the scheme by ID when only that is known.
 */
package kd.fi.arapcommon.service.plan.split.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.arapcommon.service.BOTPConditionService;

/**
 * 计划行拆分方案
 */
public class PlanSplitSchemeServiceHelper {

    private static final String SCHEME_ENTITY = "arap_plansplitscheme";

    /**
     * 单据实体已启用的拆分方案
     */
    public static DynamicObject[] getMatchSchemes(DynamicObject bill) {
        // Schemes are selected by the bill's entity name and only when enabled; only number,
        // condition and the dimension entry fields are loaded, which covers what matchSingleScheme
        // and getDimensionMapByScheme read.
        QFilter filter = new QFilter("billentity", "=", bill.getDataEntityType().getName()).and("enable", "=", Boolean.TRUE);
        return BusinessDataServiceHelper.load(SCHEME_ENTITY, "number,condition,dimensionentry.dimension,dimensionentry.planfield", new QFilter[] {filter});
    }

    /**
     * 第一个单据满足其条件的拆分方案；都不满足时为 null
     */
    public static DynamicObject matchSingleScheme(DynamicObject bill, DynamicObject[] schemes) {
        BOTPConditionService conditionService = new BOTPConditionService(bill.getDataEntityType().getName(), true);
        // Array order decides precedence: a bill that meets several conditions gets the earliest
        // scheme.
        for (DynamicObject scheme : schemes) {
            if (conditionService.isMatch(bill, scheme.getString("condition"))) {
                return scheme;
            }
        }
        return null;
    }

    /**
     * 拆分方案的明细维度字段
     */
    public static List<String> getDimensionsBySchemeId(long schemeId, DynamicObjectType schemeType) {
        return new ArrayList<>(getDimensionMapBySchemeId(schemeId, schemeType).keySet());
    }

    /**
     * @return key：明细维度字段，value：写入的计划行字段
     */
    public static Map<String, String> getDimensionMapBySchemeId(long schemeId, DynamicObjectType schemeType) {
        return getDimensionMapByScheme(BusinessDataServiceHelper.loadSingle(schemeId, schemeType.getName()));
    }

    /**
     * @return key：明细维度字段，value：写入的计划行字段
     */
    public static Map<String, String> getDimensionMapByScheme(DynamicObject scheme) {
        // LinkedHashMap keeps entry order, so dimensions come back as the scheme lists them; a
        // dimension listed twice keeps its first place but takes the later plan field.
        Map<String, String> dimensionMap = new LinkedHashMap<>(8);
        for (DynamicObject row : scheme.getDynamicObjectCollection("dimensionentry")) {
            dimensionMap.put(row.getString("dimension"), row.getString("planfield"));
        }
        return dimensionMap;
    }
}
