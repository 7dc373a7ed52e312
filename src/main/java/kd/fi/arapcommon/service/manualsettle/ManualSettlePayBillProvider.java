/*
 * Payment bill provider: the settlement organization is read from entry.settleorg and the
 * counterparty fields from itempayee.
 */
package kd.fi.arapcommon.service.manualsettle;

/**
 * 付款单手工核销回调服务
 */
public class ManualSettlePayBillProvider extends AbstractManualSettleProvider {

    public ManualSettlePayBillProvider(ManualProviderParam param) {
        super(param, "entry.settleorg", "itempayee");
    }
}
