package kd.tmc.fbp.service.recwriteback;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the treasury base library's receipt bill write-back base: the cash module calls
 * recBillWriteBack when a receipt bill pushed from a source bill changes.
 */
public abstract class AbstractRecBillWriteBackService {

    public void recBillWriteBack(List<RecBillWriteBackParam> writeBackParams) {
        for (RecBillWriteBackParam param : writeBackParams) {
            DynamicObject sourceBill = getSourceBill(param);
            switch (param.getOperate()) {
                case "save": validate(param, sourceBill); doSaveExecute(param, sourceBill); break;
                case "submit": validate(param, sourceBill); doSubmitExecute(param, sourceBill); break;
                case "receive": doReceiveExecute(param, sourceBill); break;
                case "cancelreceive": doCancelReceiveExecute(param, sourceBill); break;
                case "delete": doDeleteExecute(param, sourceBill); break;
                default: break;
            }
        }
    }

    private void validate(RecBillWriteBackParam param, DynamicObject sourceBill) {
        RecBillWriteBackParam.RecBillInfo recBill = param.getRecBill();
        if (!Objects.equals(recBill.getCurrencyId(), getSourceBillCurrencyId(param, sourceBill))) {
            throw new KDBizException("收款单币种与上游单据币种不一致。");
        }
        if (recBill.getAmount().compareTo(getSourceBillRecAmount(param, sourceBill)) > 0) {
            throw new KDBizException("收款金额超过上游单据可收金额。");
        }
    }

    protected abstract DynamicObject getSourceBill(RecBillWriteBackParam param);

    protected abstract Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill);

    protected abstract BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill);

    protected void doSaveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doSubmitExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doReceiveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doCancelReceiveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void doDeleteExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
    }

    protected void DBTxBizUpdate(DynamicObject bill) {
        QueryServiceHelper.save(bill);
    }
}
