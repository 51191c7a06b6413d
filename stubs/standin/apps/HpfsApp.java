/* Stand-in for the hpfs app's services (the app is not here); answers from its rows in the shared store.
 * Reads:
 *  hpfs_chgrecord  id and any fields (the change record's before/after values), replied as field -> value
 */
package standin.apps;

public final class HpfsApp {
    private HpfsApp() {
    }

    public static Object invoke(String service, String method, Object[] a) {
        if ("IHPFSPersonChgService.getChgInfoByRecordId".equals(service + "." + method)) {
            return AppData.map(AppData.row("hpfs_chgrecord", a[0]));
        }
        throw AppData.unknown("hpfs", service, method);
    }
}
