/*
 * Request body that GenVoucherActionXh serializes with fastjson and posts to /voucher/save. It
 * carries the ids and serial numbers of the invoices concerned plus one nested VoucherInfo
 * describing the voucher. Every field starts null and is filled through setters. fastjson reads
 * the getters, so each property becomes a key of the JSON body, and by default it leaves out
 * fields still null.
 */
package kd.fi.arapcommon.business.piaozone.info;

import java.util.Date;
import java.util.List;

/**
 * 推送发票云凭证池的请求参数：发票（单据）ID、流水号、凭证信息
 */
public class SaveVoucherRequestParam {

    /**
     * Ids are kept as strings, matching the string expenseId that DeleteActionXh and
     * UpdateActionXh send for a single invoice.
     */
    private List<String> expenseIdArray;

    /**
     * Invoice serial numbers, the same identifier the release and update actions send as serialNo.
     */
    private List<String> serialNoArray;

    private VoucherInfo voucherInfo;

    public List<String> getExpenseIdArray() {
        return expenseIdArray;
    }

    public void setExpenseIdArray(List<String> expenseIdArray) {
        this.expenseIdArray = expenseIdArray;
    }

    public List<String> getSerialNoArray() {
        return serialNoArray;
    }

    public void setSerialNoArray(List<String> serialNoArray) {
        this.serialNoArray = serialNoArray;
    }

    public VoucherInfo getVoucherInfo() {
        return voucherInfo;
    }

    public void setVoucherInfo(VoucherInfo voucherInfo) {
        this.voucherInfo = voucherInfo;
    }

    /**
     * 凭证信息：凭证ID、凭证号、期间、业务日期、记账日期
     */
    public static class VoucherInfo {

        private String vouchId;

        private String vouchNo;

        private String period;

        /**
         * Business and account dates are java.util.Date, so they appear in whatever Date form
         * fastjson is set to write.
         */
        private Date businessDate;

        private Date accountDate;

        public String getVouchId() {
            return vouchId;
        }

        public void setVouchId(String vouchId) {
            this.vouchId = vouchId;
        }

        public String getVouchNo() {
            return vouchNo;
        }

        public void setVouchNo(String vouchNo) {
            this.vouchNo = vouchNo;
        }

        public String getPeriod() {
            return period;
        }

        public void setPeriod(String period) {
            this.period = period;
        }

        public Date getBusinessDate() {
            return businessDate;
        }

        public void setBusinessDate(Date businessDate) {
            this.businessDate = businessDate;
        }

        public Date getAccountDate() {
            return accountDate;
        }

        public void setAccountDate(Date accountDate) {
            this.accountDate = accountDate;
        }
    }
}
