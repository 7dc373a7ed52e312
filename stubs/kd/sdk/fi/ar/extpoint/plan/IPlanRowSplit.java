// Stand-in for the host platform: the extension point that splits a bill form's plan rows.
package kd.sdk.fi.ar.extpoint.plan;

import kd.bos.form.IFormView;

public interface IPlanRowSplit {

    void splitPlanEntry(IFormView view);
}
