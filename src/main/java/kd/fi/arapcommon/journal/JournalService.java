/*
 * Deletes the journal records generated from the given bills.
 */
package kd.fi.arapcommon.journal;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 应收应付日记账
 */
public class JournalService {

    /**
     * 删除单据自动生成的日记账
     */
    public void deleteJournals(String entity, Long[] billIds) {
        // The AP journal and the AR journal are both cleared with the same source bill type and id
        // filter, using one delete call each.
        for (String journal : new String[] {"ap_journal", "ar_journal"}) {
            QFilter filter = new QFilter("sourcebilltype", "=", entity).and("sourcebillid", "in", billIds);
            DeleteServiceHelper.delete(journal, new QFilter[] {filter});
        }
    }
}
