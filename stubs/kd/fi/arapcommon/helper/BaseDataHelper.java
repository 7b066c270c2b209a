// Stand-in for the shared library's base-data helper: "bd_exrate" records (exratetable, srccurrency,
// destcurrency, quotation, rate, effectdate). Rule: the latest rate effective on the date.
package kd.fi.arapcommon.helper;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class BaseDataHelper {

    /** The rate of the pair in the table with the given quotation; null when none is effective. */
    public static BigDecimal getExchangeRate(Long exrateTableId, Long srcCurrencyId, Long destCurrencyId,
                                             String quotation, Date date) {
        QFilter filter = new QFilter("exratetable", "=", exrateTableId);
        filter.and("srccurrency", "=", srcCurrencyId).and("destcurrency", "=", destCurrencyId)
                .and("quotation", "=", quotation);
        return DataStore.query("bd_exrate", new QFilter[]{filter}).stream()
                .filter(rate -> !rate.getDate("effectdate").after(date))
                .max(Comparator.comparing(rate -> rate.getDate("effectdate")))
                .map(rate -> rate.getBigDecimal("rate")).orElse(null);
    }
}
