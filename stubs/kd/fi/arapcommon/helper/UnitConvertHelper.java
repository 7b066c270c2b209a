// Stand-in for the shared library's unit conversion: store entity "bd_measureunitconv" with fields
// "material", "measureunit", "baseunit" and "rate".
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UnitConvertHelper {

    /** The material's rate from one unit to another: 1 for the same unit, null when none is stored. */
    public static BigDecimal getUnitRateConv(Long materialId, Long fromUnitId, Long toUnitId) {
        if (fromUnitId.equals(toUnitId)) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("material", "=", materialId).and("measureunit", "=", fromUnitId).and("baseunit", "=", toUnitId);
        DynamicObject conv = BusinessDataServiceHelper.loadSingle("bd_measureunitconv", "rate", new QFilter[]{filter});
        return conv == null ? null : conv.getBigDecimal("rate");
    }

    /** Quantity times rate, rounded to the base unit's "precision" when it has one. */
    public static BigDecimal getBaseunitqty(BigDecimal qty, BigDecimal rate, DynamicObject baseUnit) {
        BigDecimal baseQty = qty.multiply(rate);
        return baseUnit == null || baseUnit.get("precision") == null ? baseQty
                : baseQty.setScale(baseUnit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
