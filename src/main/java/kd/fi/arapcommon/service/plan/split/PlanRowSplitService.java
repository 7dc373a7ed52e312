/*
 * Exposes plan-row splitting through IPlanRowSplit as a lazily created singleton whose
 * splitPlanEntry passes the form view straight to PlanSplitAndFiller.splitAndFill.
 */
package kd.fi.arapcommon.service.plan.split;

import kd.bos.form.IFormView;
import kd.sdk.fi.ar.extpoint.plan.IPlanRowSplit;

public class PlanRowSplitService implements IPlanRowSplit {

    private static PlanRowSplitService instance;

    public static PlanRowSplitService getInstance() {
        if (instance == null) {
            instance = new PlanRowSplitService();
        }
        return instance;
    }

    @Override
    public void splitPlanEntry(IFormView view) {
        PlanSplitAndFiller.splitAndFill(view);
    }
}
