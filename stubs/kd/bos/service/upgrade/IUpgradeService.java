/* Stand-in for the platform's IUpgradeService (the platform is not here); written from how this module calls it. */
package kd.bos.service.upgrade;

public interface IUpgradeService {
    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
