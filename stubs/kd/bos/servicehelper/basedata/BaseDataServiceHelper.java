// Stand-in for the host platform's base-data service. Rule: base data is shared by all organisations
// (the org is not read); exchange rates are "bd_exrate" records (srccurrency, destcurrency, quotation).
package kd.bos.servicehelper.basedata;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class BaseDataServiceHelper {

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectors) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(DataStore.query(entity, new QFilter[]{filter}));
        return result;
    }

    /** True when a rate of the pair effective on the date is quoted indirectly ("1"). */
    public static boolean getRateConversionConfig(long srcCurrencyId, long destCurrencyId, Date date) {
        QFilter filter = new QFilter("srccurrency", "=", srcCurrencyId);
        filter.and("destcurrency", "=", destCurrencyId).and("quotation", "=", "1");
        return DataStore.query("bd_exrate", new QFilter[]{filter}).stream()
                .anyMatch(rate -> !rate.getDate("effectdate").after(date));
    }
}
