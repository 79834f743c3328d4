/*
 * Runs after an upgrade SQL script to append permission-item authorization for three report forms,
 * passing a fixed parameter table to PermissionServiceHelper.appendPermItemAuthUpgrade and turning
 * its outcome into an UpgradeResult. A failure reported by the helper returns an unsuccessful
 * result carrying the collected process text, while a thrown exception is logged and rethrown.
 */
package kd.tmc.cfm.mservice.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class RptExportAuthUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(RptExportAuthUpgradeService.class);
    /**
     * Each row repeats one report form name, pairs it with the same two fixed codes, and ends with
     * an empty Long array.
     */
    private static List<Object[]> param = Arrays.asList(
            new Object[]{"bdim_loandynsumrpt", "47150e89000000ac", "bdim_loandynsumrpt","4730fc9f000004ae",new Long[0]},
            new Object[]{"bdim_loandyndetailrpt", "47150e89000000ac", "bdim_loandyndetailrpt","4730fc9f000004ae",new Long[0]},
            new Object[]{"bdim_repaymentwarnrpt", "47150e89000000ac", "bdim_repaymentwarnrpt","4730fc9f000004ae",new Long[0]}

    );

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        try {
            result.setLog("process bdim_rpt_export start");
            // The helper writes its progress here, and the text is kept only when the helper
            // reports failure.
            StringBuilder processInfo = new StringBuilder();
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(param, processInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
            	result.setSuccess(false);
                result.setErrorInfo(processInfo.toString());
            }
            result.setLog("process bdim_rpt_export end");
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = "process bdim_rpt_export Exception";
            logger.warn(errorInfo, e);
            // The exception ends the upgrade, with the fixed message followed by the text from
            // printMyStatckTrace.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }

}
