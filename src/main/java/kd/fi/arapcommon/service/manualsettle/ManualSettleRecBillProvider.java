/*
 * Receipt bill provider: the settlement organization is read from entry.e_settleorg and the
 * counterparty fields from itempayer.
 */
package kd.fi.arapcommon.service.manualsettle;

/**
 * 收款单手工核销回调服务
 */
public class ManualSettleRecBillProvider extends AbstractManualSettleProvider {

    public ManualSettleRecBillProvider(ManualProviderParam param) {
        super(param, "entry.e_settleorg", "itempayer");
    }
}
