package kd.tmc.fbp.service.paywriteback;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the treasury base library's pay bill write-back base: the cash module calls
 * payBillWriteBack when a pay bill pushed from a source bill changes.
 */
public abstract class AbstractPayBillWriteBackService {
    private List<PayBillWriteBackParam> writeBackParams;

    public void payBillWriteBack(List<PayBillWriteBackParam> writeBackParams) {
        this.writeBackParams = writeBackParams;
        if (!beforePayBillWriteBack(writeBackParams)) {
            return;
        }
        for (PayBillWriteBackParam param : writeBackParams) {
            DynamicObject bill = getSourceBill(param.getPayBill());
            switch (param.getOperate()) {
                case "savevalidate": doSaveValidateExecute(param, bill); break;
                case "submitvalidate": doSubmitValidateExecute(param, bill); break;
                case "payvalidate": doPayValidateExecute(param, bill); break;
                case "save": doSaveExecute(param, bill); break;
                case "submit": doSubmitExecute(param, bill); break;
                case "chargeback": doChargebackExecute(param, bill); break;
                case "delete": doDeleteExecute(param, bill); break;
                case "renote": doRenoteExecute(param, bill); break;
                default: break;
            }
        }
    }

    protected boolean beforePayBillWriteBack(List<PayBillWriteBackParam> writeBackParams) {
        return true;
    }

    protected abstract DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo);

    protected abstract Long getSourceBillCurrencyId(DynamicObject bill);

    protected abstract BigDecimal getSourceBillPayAmount(DynamicObject bill);

    protected void doSaveValidateExecute(PayBillWriteBackParam param, DynamicObject bill) {
        PayBillWriteBackParam.PayBillInfo payBill = param.getPayBill();
        if (!Objects.equals(payBill.getCurrencyId(), getSourceBillCurrencyId(bill))) {
            throw new KDBizException("付款单币种与上游单据币种不一致。");
        }
        BigDecimal amount = payBill.getAmount().add(getSourceBillLockPayAmount(bill, payBill.getPayBillId()));
        if (amount.compareTo(getSourceBillPayAmount(bill)) > 0) {
            throw new KDBizException("付款金额超过上游单据可付金额。");
        }
    }

    protected void doSubmitValidateExecute(PayBillWriteBackParam param, DynamicObject bill) {
        doSaveValidateExecute(param, bill);
    }

    protected void doPayValidateExecute(PayBillWriteBackParam param, DynamicObject bill) {
        doSaveValidateExecute(param, bill);
    }

    protected void doSaveExecute(PayBillWriteBackParam param, DynamicObject bill) {
    }

    protected void doSubmitExecute(PayBillWriteBackParam param, DynamicObject bill) {
    }

    protected void doChargebackExecute(PayBillWriteBackParam param, DynamicObject bill) {
    }

    protected void doDeleteExecute(PayBillWriteBackParam param, DynamicObject bill) {
    }

    protected void doRenoteExecute(PayBillWriteBackParam param, DynamicObject bill) {
    }

    /**
     * The pay bill of the highest id linked to the bill by an entry row, excluded ids left out.
     */
    protected DynamicObject getLatestPayBill(DynamicObject bill, Set<Long> excludePayBillIds) {
        return queryPayBillRows(bill, excludePayBillIds, "id,billno").stream()
                .max(Comparator.comparingLong(r -> r.getLong("id"))).orElse(null);
    }

    protected BigDecimal getSourceBillLockPayAmount(DynamicObject bill, Long excludePayBillId) {
        return batchGetSourceBillLockPayAmount(bill, excludePayBillId == null ? null : Set.of(excludePayBillId));
    }

    protected BigDecimal batchGetSourceBillLockPayAmount(DynamicObject bill, Set<Long> excludePayBillIds) {
        return queryPayBillRows(bill, excludePayBillIds, "entry.e_actamt").stream()
                .map(r -> r.getBigDecimal("entry.e_actamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private DynamicObjectCollection queryPayBillRows(DynamicObject bill, Collection<Long> excludePayBillIds, String fields) {
        QFilter filter = new QFilter("entry.e_sourcebillid", "=", bill.getLong("id"));
        if (excludePayBillIds != null) {
            filter.and("id", "not in", excludePayBillIds);
        }
        return QueryServiceHelper.query("cas_paybill", fields, filter.toArray());
    }

    /**
     * The pay bill ids of every parameter of the current call with the same source bill.
     */
    protected Set<Long> getCachePayBillIds(PayBillWriteBackParam param) {
        return writeBackParams.stream()
                .filter(p -> p.getPayBill().getSourceBillId().equals(param.getPayBill().getSourceBillId()))
                .map(p -> p.getPayBill().getPayBillId()).collect(Collectors.toCollection(HashSet::new));
    }

    protected void DBTxBizUpdate(DynamicObject bill) {
        QueryServiceHelper.save(bill);
    }
}
