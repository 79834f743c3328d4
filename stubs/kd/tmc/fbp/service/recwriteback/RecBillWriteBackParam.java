package kd.tmc.fbp.service.recwriteback;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Stand-in for the treasury base library's receipt bill write-back parameter.
 */
public class RecBillWriteBackParam {
    private final String operate;
    private final RecBillInfo recBill;

    public RecBillWriteBackParam(String operate, RecBillInfo recBill) {
        this.operate = operate;
        this.recBill = recBill;
    }

    public String getOperate() {
        return operate;
    }

    public RecBillInfo getRecBill() {
        return recBill;
    }

    public static class RecBillInfo {
        private final Long sourceBillId;
        private final Long recBillId;
        private final String recBillNo;
        private final Long currencyId;
        private final BigDecimal amount;
        private Date payeeDate;

        public RecBillInfo(Long sourceBillId, Long recBillId, String recBillNo, Long currencyId, BigDecimal amount, Date payeeDate) {
            this.sourceBillId = sourceBillId;
            this.recBillId = recBillId;
            this.recBillNo = recBillNo;
            this.currencyId = currencyId;
            this.amount = amount;
            this.payeeDate = payeeDate;
        }

        public Long getSourceBillId() {
            return sourceBillId;
        }

        public Long getRecBillId() {
            return recBillId;
        }

        public String getRecBillNo() {
            return recBillNo;
        }

        public Long getCurrencyId() {
            return currencyId;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public Date getPayeeDate() {
            return payeeDate;
        }

        public void setPayeeDate(Date payeeDate) {
            this.payeeDate = payeeDate;
        }
    }
}
