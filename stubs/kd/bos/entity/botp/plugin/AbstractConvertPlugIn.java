// Stand-in for the host platform: a conversion plug-in; the host sets its rule and target type, then raises
// initVariable before the conversion and afterConvert once the target bills are built.
package kd.bos.entity.botp.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRule;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

public abstract class AbstractConvertPlugIn {

    private ConvertRule rule;

    private MainEntityType tgtMainType;

    public void initialize(ConvertRule rule, MainEntityType tgtMainType) {
        this.rule = rule;
        this.tgtMainType = tgtMainType;
    }

    public ConvertRule getRule() {
        return rule;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void initVariable(InitVariableEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
