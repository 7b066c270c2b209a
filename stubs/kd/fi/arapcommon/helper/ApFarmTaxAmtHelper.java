// Stand-in for the shared library's farm-product tax deduction. Rule: a detail row's `e_findecuamt` is its
// price-tax × its deduction rate `e_deductrate` / 100 (currency precision, 2 by default); the head `findecuamt` is their sum.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class ApFarmTaxAmtHelper {

    public static void setFinDecuAmt(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            int precision = bill.getInt("currency.amtprecision") == 0 ? 2 : bill.getInt("currency.amtprecision");
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection("detailentry")) {
                BigDecimal amt = row.getBigDecimal("e_pricetaxtotal").multiply(row.getBigDecimal("e_deductrate"))
                        .divide(BigDecimal.valueOf(100), precision, RoundingMode.HALF_UP);
                row.set("e_findecuamt", amt);
                total = total.add(amt);
            }
            bill.set("findecuamt", total);
        }
    }
}
