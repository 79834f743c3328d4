/*
 * Connects a cfm_loanbill drawdown bill with the receipt bill generated for it. Save and submit
 * store the receipt bill number and id in payeebillno and recvbill. Receive stamps receivedate
 * with the payee date, cancel-receive empties that date, and delete empties all three. After each
 * change the bill goes to DBTxBizUpdate; the base class fetches it through getSourceBill and gets
 * its currency and receivable amount from the two getters.
 */
package kd.tmc.cfm.mservice.recwriteback;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;

/**
 * 提款单回写收款业务单
 */
public class LoanBillRecBillWriteBackService extends AbstractRecBillWriteBackService {

    private static final String SELECT_PROP = "id,billno,currency.id,receivedate,drawamount,payedintamount,payeebillno,recvbill.id";

    @Override
    protected void doSaveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSaveExecute(param, sourceBill);

        sourceBill.set("payeebillno", param.getRecBill().getRecBillNo());
        sourceBill.set("recvbill", param.getRecBill().getRecBillId());
        DBTxBizUpdate(sourceBill);
    }

    @Override
    protected void doSubmitExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSubmitExecute(param, sourceBill);
        // Calling the save hook from submit means the base save step runs too and the link fields
        // are set again.
        doSaveExecute(param, sourceBill);
    }

    @Override
    protected void doReceiveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doReceiveExecute(param, sourceBill);

        RecBillWriteBackParam.RecBillInfo recBill = param.getRecBill();
        // A missing payee date on the param is looked up from the matching cas_recbill row by
        // receipt bill id. It is then cached on RecBillInfo before being written to receivedate.
        if (recBill.getPayeeDate() == null) {
            DynamicObject receiveBill = QueryServiceHelper.queryOne("cas_recbill",
                    "payeedate", new QFilter("id", "=", recBill.getRecBillId()).toArray());
            recBill.setPayeeDate(receiveBill.getDate("payeedate"));
        }
        sourceBill.set("receivedate", recBill.getPayeeDate());
        DBTxBizUpdate(sourceBill);
    }

    @Override
    protected void doCancelReceiveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doCancelReceiveExecute(param, sourceBill);
        // Only receivedate is reset here; payeebillno and recvbill are kept.
        sourceBill.set("receivedate", null);
        DBTxBizUpdate(sourceBill);
    }

    @Override
    protected void doDeleteExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doDeleteExecute(param, sourceBill);
        sourceBill.set("receivedate", null);
        sourceBill.set("payeebillno", null);
        sourceBill.set("recvbill", null);
        DBTxBizUpdate(sourceBill);
    }

    @Override
    protected DynamicObject getSourceBill(RecBillWriteBackParam param) {
        return TmcDataServiceHelper.loadSingle(param.getRecBill().getSourceBillId(),
                "cfm_loanbill", SELECT_PROP);
    }

    @Override
    protected Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill) {
        return sourceBill.getLong("currency.id");
    }

    @Override
    protected BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // Amount expected on the receipt: drawamount minus payedintamount, for example 500 minus
        // 25 gives 475.
        return sourceBill.getBigDecimal("drawamount").subtract(sourceBill.getBigDecimal("payedintamount"));
    }
}
