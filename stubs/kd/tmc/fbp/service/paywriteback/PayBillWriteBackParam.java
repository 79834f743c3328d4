package kd.tmc.fbp.service.paywriteback;

import java.math.BigDecimal;

/**
 * Stand-in for the treasury base library's pay bill write-back parameter.
 */
public class PayBillWriteBackParam {
    private final String operate;
    private final PayBillInfo payBill;

    public PayBillWriteBackParam(String operate, PayBillInfo payBill) {
        this.operate = operate;
        this.payBill = payBill;
    }

    public String getOperate() {
        return operate;
    }

    public PayBillInfo getPayBill() {
        return payBill;
    }

    public static class PayBillInfo {
        private final Long sourceBillId;
        private final Long payBillId;
        private final String payBillNo;
        private final Long currencyId;
        private final BigDecimal amount;

        public PayBillInfo(Long sourceBillId, Long payBillId, String payBillNo, Long currencyId, BigDecimal amount) {
            this.sourceBillId = sourceBillId;
            this.payBillId = payBillId;
            this.payBillNo = payBillNo;
            this.currencyId = currencyId;
            this.amount = amount;
        }

        public Long getSourceBillId() {
            return sourceBillId;
        }

        public Long getPayBillId() {
            return payBillId;
        }

        public String getPayBillNo() {
            return payBillNo;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public BigDecimal getAmount() {
            return amount;
        }
    }
}
