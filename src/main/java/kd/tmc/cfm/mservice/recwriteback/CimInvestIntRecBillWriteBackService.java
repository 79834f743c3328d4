/*
 * Keeps a cim_invest_interestbill source bill in step with the receipt bill made from it. The base
 * class loads the bill through getSourceBill and reads its currency and amount through the two
 * getters. The save, submit and delete hooks then write or clear the receipt bill number and id on
 * that bill and pass it to DBTxBizUpdate.
 */
package kd.tmc.cfm.mservice.recwriteback;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;

/**
 * 付息公告单回写收款业务单
 */
public class CimInvestIntRecBillWriteBackService extends AbstractRecBillWriteBackService {

    /**
     * Lists the fields the getters read and the hooks write back, including the recbillno and
     * recvbill link fields.
     */
    private static final String SELECT_PROP = "id,billno,currency.id,recbillno,actualinstamt,recvbill.id";

    @Override
    protected void doSaveExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSaveExecute(param, sourceBill);

        sourceBill.set("recbillno", param.getRecBill().getRecBillNo());
        sourceBill.set("recvbill", param.getRecBill().getRecBillId());
        DBTxBizUpdate(sourceBill);
    }

    @Override
    protected void doSubmitExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doSubmitExecute(param, sourceBill);
        // Submit reuses the save hook, so the base save step also runs and the link fields are
        // written again.
        doSaveExecute(param, sourceBill);
    }

    @Override
    protected void doDeleteExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doDeleteExecute(param, sourceBill);
        // Deleting the receipt bill clears both link fields, so the interest bill no longer points
        // at it.
        sourceBill.set("recbillno", null);
        sourceBill.set("recvbill", null);
        DBTxBizUpdate(sourceBill);
    }

    @Override
    protected DynamicObject getSourceBill(RecBillWriteBackParam param) {
        return TmcDataServiceHelper.loadSingle(param.getRecBill().getSourceBillId(),
                "cim_invest_interestbill", SELECT_PROP);
    }

    @Override
    protected Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill) {
        return sourceBill.getLong("currency.id");
    }

    @Override
    protected BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill) {
        return sourceBill.getBigDecimal("actualinstamt");
    }
}
