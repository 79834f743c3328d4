/*
 * Maintains the link between a repayment bill (cfm_repaymentbill) and the payment bill
 * (cas_paybill) pushed from it. Validation hooks for save, submit and pay all run the same three
 * checks in the same order. Save and submit then store the latest payment bill's number, id and
 * the locked payment amount. Chargeback, delete and renote first run the base handling, then
 * recompute these fields without the affected payment bill. Before a batch, bills that would be
 * merged into one payment bill must share organisation, bank account, currency and, for non-bond
 * bills, creditor text.
 */
package kd.tmc.cfm.mservice.paywriteback;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.helper.CfmBillCommonHelper;
import kd.tmc.cfm.common.helper.PushPayBillVerifyHelper;
import kd.tmc.cfm.common.resource.CfmCommonResourceEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.service.paywriteback.AbstractPayBillWriteBackService;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackOperateEnum;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;

/**
 * 还款单推付款单回写业务实现
 */
public class RepayBillPayBillWriteBackService extends AbstractPayBillWriteBackService {
	
	@Override
	protected void doSaveValidateExecute(PayBillWriteBackParam param, DynamicObject bill) {
		// The repayment-specific check runs before the base validation, and the combined-interest
		// check runs after it, so any error from the first check is raised before the others run.
		addForwardValid(bill);
		super.doSaveValidateExecute(param, bill);
		addDefineOpValid(param, bill);
	}

	@Override
	protected void doSubmitValidateExecute(PayBillWriteBackParam param, DynamicObject bill) {
		// Submit and pay validation both delegate to save validation, so all three operations
		// enforce exactly the same checks.
		doSaveValidateExecute(param, bill);
	}

	@Override
	protected void doPayValidateExecute(PayBillWriteBackParam param, DynamicObject bill) {
		doSaveValidateExecute(param, bill);
	}

	@Override
	protected void doSaveExecute(PayBillWriteBackParam param, DynamicObject bill) {
		writeBackBizDeal(param, bill);
	}

	@Override
	protected void doSubmitExecute(PayBillWriteBackParam param, DynamicObject bill) {
		writeBackBizDeal(param, bill);
	}
	
	@Override
	protected void doChargebackExecute(PayBillWriteBackParam param, DynamicObject bill) {
		super.doChargebackExecute(param, bill);
		// The base chargeback handling runs first, and only then are the link and lock amount
		// rebuilt; delete and renote below follow the same order.
		reverseWriteBackBizDeal(param, bill);
	}
	
	@Override
	protected void doDeleteExecute(PayBillWriteBackParam param, DynamicObject bill) {
		super.doDeleteExecute(param, bill);
		reverseWriteBackBizDeal(param, bill);
	}
	
	@Override
	protected void doRenoteExecute(PayBillWriteBackParam param, DynamicObject bill) {
		super.doRenoteExecute(param, bill);
		reverseWriteBackBizDeal(param, bill);
	}

	/**
	 * 执行回写业务处理
	 * 
     * @param bill 还款单对象
	 */
	private void writeBackBizDeal(PayBillWriteBackParam param, DynamicObject bill) {
		// 付款单号, 关联付款单
		String payBillNo = null;
		Long payBillId = null;
		// Passing null here leaves the lookup without an id set. When no payment bill is found,
		// the number and id come from the payment bill carried in the write-back param instead.
		DynamicObject payBill = getLatestPayBill(bill, null);
		if (payBill == null) {
			PayBillWriteBackParam.PayBillInfo payBillInfo = param.getPayBill();
			payBillNo = payBillInfo.getPayBillNo();
			payBillId = payBillInfo.getPayBillId();
		} else {
			payBillNo = payBill.getString("billno");
			payBillId = payBill.getLong("id");
		}
		bill.set("paybillno", payBillNo);
		
		// The link value is a new cas_paybill object with only its id set; it is not a loaded
		// payment bill.
		DynamicObject payBillObj = TmcDataServiceHelper.newDynamicObject("cas_paybill");
		payBillObj.set("id", payBillId);
		bill.set("paybill", payBillObj); // 关联付款单

		// 锁定付款金额
		BigDecimal dbAllPayAmt = getSourceBillLockPayAmount(bill, null);
		// The recalculated lock amount is set on the bill before DBTxBizUpdate persists the link
		// fields and the amount together.
		bill.set("lockpayamt", dbAllPayAmt);
		
		// 锁定付款金额回写
		this.DBTxBizUpdate(bill);
	}
	
	/**
	 * 执行反向回写业务处理
	 * @param param 回写参数
     * @param bill 还款单对象
	 */
	private void reverseWriteBackBizDeal(PayBillWriteBackParam param, DynamicObject bill) {
		// 已被还款单关联的付款单id
		Set<Long> payBillIds = getCachePayBillIds(param);
		
		// The current payment bill id is added to the cached ids so that it is counted in the
		// batch lock-amount calculation.
		Long payBillId = param.getPayBill().getPayBillId();
		payBillIds.add(payBillId);
		
		// 锁定付款金额
		BigDecimal dbAllPayAmt = batchGetSourceBillLockPayAmount(bill, payBillIds);
		bill.set("lockpayamt", dbAllPayAmt);
		
		// For any operation other than delete, the current id is removed again before the
		// latest-bill lookup; for delete it stays in the set passed to that lookup.
		if (!PayBillWriteBackOperateEnum.isDelete(param.getOperate())) {
			payBillIds.remove(payBillId);
		}
		
		// 重新取最新关联的付款单
		DynamicObject payBill = getLatestPayBill(bill, payBillIds);
		
		// When no payment bill remains, the number becomes an empty string and the link becomes
		// null, so the stored fields are cleared.
		String payBillNo = "";
		DynamicObject payBillObj = null;
		if (EmptyUtil.isNoEmpty(payBill)) {
			payBillNo = payBill.getString("billno");
			
			payBillObj = TmcDataServiceHelper.newDynamicObject("cas_paybill");
			payBillObj.set("id", payBill.getLong("id"));
		}
		
		bill.set("paybillno", payBillNo);
		bill.set("paybill", payBillObj);
		
		this.DBTxBizUpdate(bill);
	}
	
	/**
	 * 回写付款单前校验额外校验
	 * 
     * @param bill 还款单对象
	 */
	private void addForwardValid(DynamicObject bill) {
		// The helper returns an error message, and any non-empty message aborts the operation
		// through KDBizException.
		String error = PushPayBillVerifyHelper.verifyRepaymentBill(bill, Boolean.TRUE, Boolean.FALSE);
		if (EmptyUtil.isNoEmpty(error)) {
			throw new KDBizException(error);
		}
	}
	
	/**
	 * 回写付款单前校验额外校验
	 * 1. 借款单不允许即使付息,又合并利息(回写)
	 * 
	 * @param param 回写参数
     * @param bill 还款单对象
	 */
	private void addDefineOpValid(PayBillWriteBackParam param, DynamicObject bill) {
		DynamicObjectCollection loans = bill.getDynamicObjectCollection("loans");
		// Only loan entries with both the pay-interest and combine-interest flags set are checked;
		// if there are none, the method returns without querying.
		List<DynamicObject> entrys = loans.stream()
				.filter(l -> l.getBoolean("e_ispayinst") && l.getBoolean("e_combineinst"))
				.collect(Collectors.toList());
		if (EmptyUtil.isEmpty(entrys)) {
			return;
		}
		
		// 查询利息单
		List<Long> loanBillIds = entrys.stream().map(l -> l.getLong("e_loanbill.id")).collect(Collectors.toList());
		// Matches interest bills raised from these loan bills for this particular repayment bill.
		QFilter instFilter = new QFilter("sourcebillid", "in", loanBillIds)
				.and("repaymentid", "=", bill.getLong("id"));
		DynamicObjectCollection instBills = QueryServiceHelper.query("cfm_interestbill", "id,billno,sourcebillid", instFilter.toArray());
		if (EmptyUtil.isEmpty(instBills)) {
			return;
		}
		// Collectors.toMap throws IllegalStateException if two interest bills share the same
		// sourcebillid.
		Map<Long, DynamicObject> instBillMap = instBills.stream().collect(
				Collectors.toMap(i -> i.getLong("sourcebillid"), i -> i));
		
		// 查询付款单
		QFilter filter = new QFilter("entry.e_sourcebillid", "in", instBills.stream().map(i -> i.getLong("id")).collect(Collectors.toList()))
				.and("billstatus", "not in", Arrays.asList("G", "F"));
		DynamicObjectCollection payBills = QueryServiceHelper.query("cas_paybill", "entry.e_sourcebillid", filter.toArray());
		if (EmptyUtil.isEmpty(payBills)) {
			return;
		}
		Set<Long> sourceBillIds = payBills.stream().map(p -> p.getLong("entry.e_sourcebillid"))
				.collect(Collectors.toSet());
		
		// 判断付款单是否含借款利息
		DynamicObject entry;
		DynamicObject intBill;
		// The loop walks every loan entry, but only entries whose interest bill was matched above
		// can hit. The first hit throws; for example, a hit at index 2 reports row 3.
		for (int i = 0; i < loans.size(); i++) {
			entry = loans.get(i);
			intBill = instBillMap.get(entry.getLong("e_loanbill.id"));
			if (intBill != null && sourceBillIds.contains(intBill.getLong("id"))) {
				PayBillWriteBackOperateEnum e = PayBillWriteBackOperateEnum.getByValue(param.getOperate());
				// Falls back to the raw operate value when it does not map to a known enum
				// constant.
				String operateName = e != null ? e.getName() : param.getOperate();
				
				String error = String.format(ResManager.loadKDString("%1$s失败: 该上游对应的还款单:[%2$s]的提款信息分录中的第[%3$s]行已经勾选付息,并对应的付息单[%4$s]已经生成付款单,不能再勾选合并利息。",
						"RepayBillPayBillWriteBackService_01", "tmc-cfm-mservice", new Object[0]), 
						operateName, bill.getString("billno"), i + 1, intBill.getString("billno"));
				throw new KDBizException(error);
			}
		}
	}

	@Override
	protected DynamicObject getSourceBill(PayBillWriteBackParam.PayBillInfo payBillInfo) {
		// Loads the repayment bill with the header, loans and surety fields that the validations,
		// currency lookup and amount helpers read.
		return TmcDataServiceHelper.loadSingle(payBillInfo.getSourceBillId(), "cfm_repaymentbill", 
				"id,isrelcash,isinit,eassrcid,billno,billstatus,confirmstatus,amount,needpayamt,currency,loancurrency,bizdate,paybillno,paybill,lockpayamt,loans,loans.e_ispayinst,loans.e_actintamt,"
				+ "loans.e_combineinst,loans.e_loanbill,issuretyrepay,entry_surety,entry_surety.suretyrepayamt");
	}

	@Override
	protected Long getSourceBillCurrencyId(DynamicObject bill) {
		// The loan currency takes precedence, and the bill currency is used only when it is empty;
		// if both are empty, an exception is thrown.
		DynamicObject loanCurrency = bill.getDynamicObject("loancurrency");
		if (EmptyUtil.isEmpty(loanCurrency)) {
			DynamicObject currency = bill.getDynamicObject("currency");
			if (EmptyUtil.isEmpty(currency)) {
				throw new KDBizException(ResManager.loadKDString("该上游对应的还款单据的币种不能为空。",
						"RepayBillPayBillWriteBackService_02", "tmc-cfm-mservice", new Object[0]));
			}
			return currency.getLong("id");
		} 
		return loanCurrency.getLong("id");
	}

	@Override
	protected BigDecimal getSourceBillPayAmount(DynamicObject bill) {
		// The payable amount is delegated to CfmBillCommonHelper.getNeedPayAmt.
		return CfmBillCommonHelper.getNeedPayAmt(bill);
	}
	
	@Override
	protected boolean beforePayBillWriteBack(List<PayBillWriteBackParam> writeBackParams) {
		// Runs the base pre-check and then the merge check, and always returns true; failures
		// surface only as exceptions.
		super.beforePayBillWriteBack(writeBackParams);
		checkMergePayBillValid(writeBackParams);
		return true;
	}
	
	private void checkMergePayBillValid(List<PayBillWriteBackParam> writeBackParams) {
		// Only the first param's operation decides whether the merge check runs, and it runs only
		// for validate operations.
		if (!PayBillWriteBackOperateEnum.isValidate(writeBackParams.get(0).getOperate())) {
			return;
		}
		
		List<Long> billIds = writeBackParams.stream().map(p -> p.getPayBill().getSourceBillId()).collect(Collectors.toList());
		
		// A single bill has nothing to be merged with, so it is not queried.
		if (billIds.size() > 1) {
			DynamicObjectCollection repayBills = QueryServiceHelper.query("cfm_repaymentbill", 
					"billno,textcreditor,org.id,accountbank.id,currency.id,datasource", new QFilter("id", "in", billIds).toArray());
			Map<String, List<DynamicObject>> map = repayBills.stream().collect(Collectors.groupingBy(this::getKey));
			// More than one grouping key means the bills cannot be merged. The error lists every
			// bill number and uses the bond or non-bond message according to the datasource of the
			// first queried bill.
			if (map.size() > 1) {
				String billnos = repayBills.stream().map(r -> r.getString("billno")).collect(Collectors.joining(", "));
				
				boolean isBond = DataSourceEnum.isBond(repayBills.get(0).getString("datasource"));
				if (isBond) {
					throw new KDBizException(CfmCommonResourceEnum.Push2PayValidator_12.loadKDString(billnos));
				} else {
					throw new KDBizException(CfmCommonResourceEnum.Push2PayValidator_11.loadKDString(billnos));
				}
			}
		}
	}
	
	private String getKey(DynamicObject repayBill) {
		// Bond bills are grouped by organisation, bank account and currency, and other bills also
		// by creditor text. For example, org 1, account 2 and currency 3 give "1_2_3", while
		// adding creditor text X gives "1_X_2_3".
		boolean isBond = DataSourceEnum.isBond(repayBill.getString("datasource"));
		return isBond
				? String.format("%d_%d_%d", repayBill.getLong("org.id"), repayBill.getLong("accountbank.id"), repayBill.getLong("currency.id"))
				: String.format("%d_%s_%d_%d", repayBill.getLong("org.id"), repayBill.getString("textcreditor"), repayBill.getLong("accountbank.id"), repayBill.getLong("currency.id"));
	}

}
