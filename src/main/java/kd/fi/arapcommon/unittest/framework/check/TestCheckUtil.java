/*
 * Shared assertion used by every checker: walks a field list against expected values and fails
 * with a message naming the step, entity, row and field display name.
 */
package kd.fi.arapcommon.unittest.framework.check;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.unittest.framework.KDAssert;

/**
 * 校验单据字段值
 */
final class TestCheckUtil {

    private TestCheckUtil() {
    }

    /**
     * 依次校验字段值（金额按数值比较），不符时提示所校验的业务环节、单据行及字段
     */
    static void check(String step, DynamicObject object, String[] fields, Object... expected) {
        // expected must hold at least as many values as there are fields; values pair with fields
        // by position.
        for (int i = 0; i < fields.length; i++) {
            Object actual = object.get(fields[i]);
            // BigDecimal pairs use compareTo so scale is ignored (10 equals 10.00); other values
            // compare by String.valueOf, so Boolean true matches "true" and two nulls match.
            boolean same = actual instanceof BigDecimal && expected[i] instanceof BigDecimal
                    ? ((BigDecimal) actual).compareTo((BigDecimal) expected[i]) == 0 : String.valueOf(expected[i]).equals(String.valueOf(actual));
            // Objects whose type has no seq property get no row label.
            String row = object.getDataEntityType().getProperty("seq") == null ? "" : "第" + object.getInt("seq") + "行";
            KDAssert.assertTrue(String.format("%s：%s%s“%s”应为%s，实际为%s", step, object.getDataEntityType().getName(), row,
                    object.getDataEntityType().getProperty(fields[i]).getDisplayName().getLocaleValue(), expected[i], actual), same);
        }
    }
}
