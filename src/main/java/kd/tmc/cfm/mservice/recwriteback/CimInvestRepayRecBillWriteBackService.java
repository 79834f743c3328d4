/*
 * Links a cim_invest_repaybill source bill to its receipt bill, using the same save, submit and
 * delete pattern as the interest bill. The receivable amount differs: it combines the bill's
 * principal with interest from selected loans entry rows. The base class reads that amount and the
 * loan currency through the two getters.
 */
package kd.tmc.cfm.mservice.recwriteback;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;

/**
 * 还本公告单回写收款业务单
 */
public class CimInvestRepayRecBillWriteBackService extends AbstractRecBillWriteBackService {

    /**
     * The loans entry rows are loaded with their combine flag and actual interest so the amount
     * getter can sum them.
     */
    private static final String SELECT_PROP = "id,billno,loancurrency.id,recbillno,amount,recvbill.id,loans,loans.e_combineinst,loans.e_actintamt";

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
        // Submit runs the save hook as well, repeating the base save step and rewriting the link
        // fields.
        doSaveExecute(param, sourceBill);
    }

    @Override
    protected void doDeleteExecute(RecBillWriteBackParam param, DynamicObject sourceBill) {
        super.doDeleteExecute(param, sourceBill);
        sourceBill.set("recbillno", null);
        sourceBill.set("recvbill", null);
        DBTxBizUpdate(sourceBill);
    }

    @Override
    protected DynamicObject getSourceBill(RecBillWriteBackParam param) {
        return TmcDataServiceHelper.loadSingle(param.getRecBill().getSourceBillId(),
                "cim_invest_repaybill", SELECT_PROP);
    }

    @Override
    protected Long getSourceBillCurrencyId(RecBillWriteBackParam param, DynamicObject sourceBill) {
        return sourceBill.getLong("loancurrency.id");
    }

    @Override
    protected BigDecimal getSourceBillRecAmount(RecBillWriteBackParam param, DynamicObject sourceBill) {
        // The receivable is the principal plus the actual interest of only those loans rows whose
        // e_combineinst flag is set. For example, amount 1000 with flagged rows of 30 and 20 and
        // an unflagged row of 50 gives 1000 + 50 = 1050. With no flagged rows the sum stays at
        // BigDecimal.ZERO, so the result is just amount.
        DynamicObjectCollection loans = sourceBill.getDynamicObjectCollection("loans");
        BigDecimal intAmt = loans.stream().filter(o -> o.getBoolean("e_combineinst"))
                .map(o -> o.getBigDecimal("e_actintamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal repayAmt = sourceBill.getBigDecimal("amount");
        return repayAmt.add(intAmt);
    }
}
