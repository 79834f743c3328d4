/*
 * Sets the lender-nature field of loan contracts during an upgrade. beforeExecuteSqlWithResult
 * opens a new transaction, runs upgradeContract, and records timing and any error in the
 * UpgradeResult. upgradeContract reads contract entry rows in id batches and looks up which
 * financial institutions are not linked to an organization and which business partners are
 * internal companies. It then classifies each contract as in-group or out-of-group through
 * getLenderNature and writes the value back with batched updates.
 */
package kd.tmc.cfm.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.cfm.common.enums.DataSourceEnum;
import kd.tmc.cfm.common.enums.LenderNatureEnum;
import kd.tmc.cfm.common.enums.LoanTypeEnum;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.util.ListUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 【合同放贷方性质】升级
 */
public class LenderNatureUpgradeService implements IUpgradeService {
    private final static Log logger = LogFactory.getLog(LenderNatureUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        //默认警告
        result.setEl("warning");
        long beginTime = System.currentTimeMillis();
        boolean withExc = false;
        // Runs in its own transaction. A thrown exception marks it for rollback, sets success to
        // false and stores the message. The finally block logs the total elapsed time in either
        // case.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 放贷机构 更新
                result.setLog("start upgrade contractBill... ");
                long begin = System.currentTimeMillis();
                upgradeContract();
                result.setLog("end upgrade contractBill... ");
                result.setLog(String.format("upgradeContract take up time ：%sms", (System.currentTimeMillis() - begin)));

            } catch (Exception e) {
                withExc = true;
                txHandle.markRollback();
                result.setErrorInfo(e.getMessage());
                result.setSuccess(false);
                logger.info(e.getMessage());
                logger.info(result.getErrorInfo());
            } finally {
                System.clearProperty("javax.net.debug");
                long endTime = System.currentTimeMillis();
                if (withExc) {
                    result.setLog(String.format("LenderNatureUpgradeService Exception take up time ：%sms", (endTime - beginTime)));
                } else {
                    result.setLog(String.format("LenderNatureUpgradeService no Exception take up time ：%sms", (endTime - beginTime)));
                }
            }
        }
        return result;
    }

    /**
     * 更新合同
     */
    private void upgradeContract() {
        // The first set covers every non-bond contract whose creditor type is neither settlement
        // center nor bank.
        String querySql = "select fid, floantype, fcreditortype, fdebtortype, fcreditorid, fdebtorid, fdatasource"
                + " from t_cfm_loancontractbill_e where floantype != 'bond' and fcreditortype != 'settlecenter' and fcreditortype != 'bank'";
        DataSet contractDs = DB.queryDataSet("upgradeContract", DBRouteConst.TMC, querySql);
        // The second set adds bank-creditor contracts of any non-bond loan type other than 'loan',
        // so plain bank loans are the only bank contracts left out.
        querySql = "select fid, floantype, fcreditortype, fdebtortype, fcreditorid, fdebtorid, fdatasource"
                + " from t_cfm_loancontractbill_e where floantype != 'bond' and fcreditortype != 'settlecenter' and fcreditortype = 'bank' and floantype != 'loan'";
        DataSet contractDs_sl = DB.queryDataSet("upgradeContract", DBRouteConst.TMC, querySql);
        // There is nothing to do when both sets are empty; otherwise an empty set is dropped and
        // only two non-empty sets are unioned.
        if (contractDs.isEmpty() && contractDs_sl.isEmpty()) {
            return;
        }
        if (contractDs.isEmpty()) {
            contractDs = contractDs_sl;
        } else if (!contractDs_sl.isEmpty()) {
            contractDs = contractDs.union(contractDs_sl);
        }
        List<Long> contractIds = getIds(contractDs);
        logger.info("upgradeContract: contractIds size = " + contractIds.size());
        // Contracts are handled in id batches of 3000. For each batch, the matching contract rows
        // and their syndicate rows from t_cfm_loancontractbill_ba are loaded. Institution and
        // partner ids are then resolved with one query each rather than one per contract.
        for (List<Long> list : ListUtils.splitList(contractIds, 3000L)) {
            DataSet subDataSet = contractDs.copy().filter("fid in (" + TmcBusinessBaseHelper.idListToString(list) + ")");
            querySql = "select fid, ffinorginfoid from t_cfm_loancontractbill_ba where fid in (" + TmcBusinessBaseHelper.idListToString(list) + ")";
            DataSet banksLoanDs = DB.queryDataSet("banksLoanDs", DBRouteConst.TMC, querySql);
            List<Object[]> paramsList = new ArrayList<>(10);
            Pair<List<Long>, List<Long>> idsPair = getIdsByType(subDataSet);
            List<Long> finOrgIds = getFinOrgIds(idsPair.getLeft());
            List<Long> customIds = getCustomIds(idsPair.getRight());
            for (Row contractObj : subDataSet) {
                String loanType = contractObj.getString("floantype");
                String creditorType = getType(contractObj);
                Long creditorId = getId(contractObj);
                // Each row gets its own filtered copy of the syndicate rows, and getLenderNature
                // closes it.
                String lenderNature = getLenderNature(loanType, creditorType, creditorId, finOrgIds, customIds,
                        banksLoanDs.copy().filter("fid = " + contractObj.getString("fid")));
                Object[] params = {lenderNature, contractObj.getLong("fid")};
                paramsList.add(params);
            }
            // The batch's own DataSets are closed here. contractDs is closed only after the loop,
            // since each batch copies from it.
            subDataSet.close();
            banksLoanDs.close();
            logger.info("upgradeContract: size= " + paramsList.size());
            String updateSql = "update t_cfm_loancontractbill set flendernature = ? where fid = ?";
            // 分批更新
            if (paramsList.size() > 0) {
                // Updates to t_cfm_loancontractbill are sent in batches of 500 parameter pairs,
                // each holding the lender nature and the fid.
                for (List<Object[]> pl : ListUtils.splitList(paramsList, 500L)) {
                    DB.executeBatch(DBRouteConst.TMC, updateSql, pl);
                }
            }
        }
        contractDs.close();
    }

    /**
     * Starts from out-of-group and changes it only for matched types. Inner units and settlement
     * centers are in-group. A bank lender goes through the syndicate check for syndicated loans
     * only. A finorg lender on a non-syndicated loan is out-of-group when getFinOrgIds returned
     * its id. A custom lender is in-group when getCustomIds returned its id. Unknown types and
     * bank lenders on other loan types keep out-of-group.
     */
    private String getLenderNature(String loanType, String type, Long creditorId, List<Long> finOrgIds,
                                   List<Long> customIds, DataSet dataSet) {
        String lenderNature = LenderNatureEnum.OUTGROUP.getValue();
        switch (type) {
            case "innerunit":
            case "settlecenter":
                lenderNature = LenderNatureEnum.INGROUP.getValue();
                break;
            case "bank":
                if (LoanTypeEnum.isBankLoan(loanType)) {
                    lenderNature = LenderNatureEnum.OUTGROUP.getValue();
                } else if (LoanTypeEnum.isBanksLoan(loanType)) {
                    lenderNature = getLenderNatureByBanksLoan(dataSet);
                }
                break;
            case "finorg":
                if (LoanTypeEnum.isBanksLoan(loanType)) {
                    lenderNature = getLenderNatureByBanksLoan(dataSet);
                } else {
                    lenderNature = finOrgIds.contains(creditorId) ? LenderNatureEnum.OUTGROUP.getValue() : LenderNatureEnum.INGROUP.getValue();
                }
                break;
            case "custom":
                lenderNature = customIds.contains(creditorId) ? LenderNatureEnum.INGROUP.getValue() : LenderNatureEnum.OUTGROUP.getValue();
                break;
            case "other":
                lenderNature = LenderNatureEnum.OUTGROUP.getValue();
                break;
            default:
                break;
        }

        // Closes the per-row syndicate DataSet the caller passed in.
        dataSet.close();
        return lenderNature;
    }

    /**
     * With no syndicate rows the result is out-of-group. Otherwise one unlinked institution among
     * the members is enough for out-of-group, and only all-linked members give in-group.
     */
    private String getLenderNatureByBanksLoan(DataSet dataSet) {
        if (dataSet.isEmpty()) {
            return LenderNatureEnum.OUTGROUP.getValue();
        }
        List<Long> finOrgIds = getFinOrgIds(getSLIds(dataSet));
        return finOrgIds.size() > 0 ? LenderNatureEnum.OUTGROUP.getValue() : LenderNatureEnum.INGROUP.getValue();
    }

    /**
     * For investment-sourced linked or entrusted loans the lender is read from the debtor columns,
     * otherwise from the creditor columns. getId follows the same rule, so type and id always come
     * from the same side.
     */
    private String getType(Row contractObj) {
        return isCimInvest(contractObj) ? contractObj.getString("fdebtortype") : contractObj.getString("fcreditortype");
    }

    private Long getId(Row contractObj) {
        return isCimInvest(contractObj) ? contractObj.getLong("fdebtorid") : contractObj.getLong("fcreditorid");
    }

    // 是否为资管投资
    private boolean isCimInvest(Row contractObj) {
        String loanType = contractObj.getString("floantype");
        String dataSource = contractObj.getString("fdatasource");
        return DataSourceEnum.isInvest(dataSource) && (LoanTypeEnum.isLinklend(loanType) || LoanTypeEnum.isEntrustLoan(loanType));
    }

    /**
     * 获取未关联组织（集团外部）的金融机构
     */
    private List<Long> getFinOrgIds(List<Long> ids) {
        // Empty input returns an empty list instead of querying with an empty IN list.
        if (ids.size() == 0) {
            return new ArrayList<>(10);
        }

        // A forgid of 0 marks an institution not linked to an organization. Only such ids from the
        // input are returned, so membership in the result means out-of-group.
        String querySql = "select fid, forgid from t_bd_finorginfo where forgid = 0 and fid in (" + TmcBusinessBaseHelper.idListToString(ids) + ")";
        DataSet finOrgDataSet = DB.queryDataSet("upgradeInitBill", DBRouteConst.SYS, querySql);
        List<Long> finOrgIds = getIds(finOrgDataSet);
        finOrgDataSet.close();
        return finOrgIds;
    }

    /**
     * 获取集团内部往来单位
     */
    private List<Long> getCustomIds(List<Long> ids) {
        if (ids.size() == 0) {
            return new ArrayList<>(10);
        }

        // Only partners with a non-zero internal company id are kept, so membership in the result
        // means in-group.
        String querySql = "select fid, finternalcompanyid from t_bd_bizpartner where finternalcompanyid != 0 and fid in (" + TmcBusinessBaseHelper.idListToString(ids) + ")";
        DataSet customDataSet = DB.queryDataSet("upgradeInitBill", DBRouteConst.SYS, querySql);
        List<Long> customIds = getIds(customDataSet);
        customDataSet.close();
        return customIds;
    }

    /**
     * The left list holds finorg lender ids and the right list custom lender ids; other lender
     * types need no lookup.
     */
    private Pair<List<Long>, List<Long>> getIdsByType(DataSet dataSet) {
        List<Long> ids_loan = new ArrayList<>(10);
        List<Long> ids_custom = new ArrayList<>(10);
        for (Row row : dataSet.copy()) {
            String type = getType(row);
            if (CreditorTypeEnum.FINORG.getValue().equals(type)) {
                // Institution ids are collected for every type but syndicated loans, which are
                // resolved from the syndicate rows instead.
                if (!LoanTypeEnum.isBanksLoan(row.getString("floantype"))) {
                    ids_loan.add(getId(row));
                }
            } else if (CreditorTypeEnum.CUSTOM.getValue().equals(type)) {
                ids_custom.add(getId(row));
            }
        }
        return Pair.of(ids_loan, ids_custom);
    }

    /**
     * Works like getIdsByType but always reads the creditor columns, ignoring the investment rule.
     */
    private Pair<List<Long>, List<Long>> getCreditorIdsByType(DataSet dataSet) {
        List<Long> ids_loan = new ArrayList<>(10);
        List<Long> ids_custom = new ArrayList<>(10);
        for (Row row : dataSet.copy()) {
            String creditorType = row.getString("fcreditortype");
            Long creditorId = row.getLong("fcreditorid");
            if (CreditorTypeEnum.FINORG.getValue().equals(creditorType)) {
                if (!LoanTypeEnum.isBanksLoan(row.getString("floantype"))) {
                    ids_loan.add(creditorId);
                }
            } else if (CreditorTypeEnum.CUSTOM.getValue().equals(creditorType)) {
                ids_custom.add(creditorId);
            }
        }
        return Pair.of(ids_loan, ids_custom);
    }


    /**
     * Collects syndicate member institution ids from ffinorginfoid, iterating a copy of the passed
     * DataSet.
     */
    private List<Long> getSLIds(DataSet dataSet) {
        List<Long> ids = new ArrayList<>(10);
        for (Row row : dataSet.copy()) {
            ids.add(row.getLong("ffinorginfoid"));
        }
        return ids;
    }

    /**
     * Reads fid from a copy of the rows; contractDs is passed here before the batch loop copies
     * and filters it again.
     */
    private List<Long> getIds(DataSet dataSet) {
        List<Long> ids = new ArrayList<>(10);
        for (Row row : dataSet.copy()) {
            ids.add(row.getLong("fid"));
        }
        return ids;
    }

}
