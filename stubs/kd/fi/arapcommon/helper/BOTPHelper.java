// Stand-in for the shared library's conversion push: one unsaved target bill from all the source bills.
package kd.fi.arapcommon.helper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DataStore;

public class BOTPHelper {

    /**
     * Header from the first source, source numbers joined in "sourcebillno"; every source's detail
     * and plan rows copied with new ids, without their locked amounts (no lock state is handed
     * over), and linked back to their source rows.
     */
    public static PushResult pushWithResult(String srcEntity, String targetEntity, String ruleId, List<Long> srcIds, String failMessage) {
        DynamicObject[] sources = BusinessDataServiceHelper.load(srcEntity, "", new QFilter[]{new QFilter("id", "in", srcIds)});
        if (sources.length == 0) {
            throw new KDBizException(failMessage);
        }
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntity);
        copyFields(sources[0], target, "billno");
        target.set("sourcebillno", Arrays.stream(sources).map(s -> s.getString("billno")).collect(Collectors.joining(",")));
        for (DynamicObject source : sources) {
            for (DynamicObject srcRow : source.getDynamicObjectCollection("detailentry")) {
                DynamicObject row = copyRow(srcRow, target.getDynamicObjectCollection("detailentry"), "lockedamt");
                DynamicObject link = row.getDynamicObjectCollection("detailentry_lk").addNew();
                link.set("detailentry_lk_sid", srcRow.getPkValue());
                link.set("detailentry_lk_sbillid", source.getPkValue());
            }
            for (DynamicObject srcRow : source.getDynamicObjectCollection("planentity")) {
                DynamicObject row = copyRow(srcRow, target.getDynamicObjectCollection("planentity"), "planlockedamt");
                row.set("p_sourcebillid", source.getPkValue());
                row.set("p_sourcebillentryid", srcRow.getPkValue());
            }
        }
        return new PushResult(List.of(target), new ConvertOperationResult(ruleId));
    }

    private static DynamicObject copyRow(DynamicObject srcRow, DynamicObjectCollection rows, String lockedField) {
        DynamicObject row = rows.addNew();
        copyFields(srcRow, row, lockedField);
        row.set("id", DataStore.newId());
        return row;
    }

    /** Copies every field but the id, the skipped one and the entry collections. */
    private static void copyFields(DynamicObject from, DynamicObject to, String skipped) {
        for (String field : from.getFieldNames()) {
            Object value = from.get(field);
            if (!"id".equals(field) && !skipped.equals(field) && !(value instanceof DynamicObjectCollection)) {
                to.set(field, value);
            }
        }
    }
}
