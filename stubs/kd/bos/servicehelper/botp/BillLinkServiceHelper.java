// Stand-in for the host platform: the links between bills, read from the <entry>_lk rows that a pushed
// target row carries (<entry>_lk_stableid: source entity, <entry>_lk_sbillid: source bill, <entry>_lk_sid: source row).
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

public class BillLinkServiceHelper {

    public record Link(String srcEntity, long srcBillId, long srcRowId, String tgtEntity, long tgtBillId, long tgtRowId) {
    }

    /** The links from rows of the source entity to rows of the target entity (of any entity when null). */
    public static List<Link> loadLinks(String srcEntity, String tgtEntity) {
        List<Link> links = new ArrayList<>();
        Map<String, List<DynamicObject>> targets = tgtEntity == null ? DataStore.loadAll()
                : Map.of(tgtEntity, DataStore.load(tgtEntity, new QFilter[0]));
        for (Map.Entry<String, List<DynamicObject>> bills : targets.entrySet()) {
            for (DynamicObject bill : bills.getValue()) {
                for (DynamicProperty entry : bill.getDataEntityType().getProperties()) {
                    String lk = entry.getName() + "_lk";
                    if (!entry.isEntry() || entry.getItemType().getProperty(lk) == null) {
                        continue;
                    }
                    for (DynamicObject row : bill.getDynamicObjectCollection(entry.getName())) {
                        for (DynamicObject link : row.getDynamicObjectCollection(lk)) {
                            if (srcEntity.equals(link.getString(lk + "_stableid"))) {
                                links.add(new Link(srcEntity, link.getLong(lk + "_sbillid"), link.getLong(lk + "_sid"),
                                        bills.getKey(), bill.getLong("id"), row.getLong("id")));
                            }
                        }
                    }
                }
            }
        }
        return links;
    }
}
