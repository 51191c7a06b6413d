/* Stand-in for the platform's VersionChangeRespData (the platform is not here); holds the saved versions for the start to print. */
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.ArrayList;
import java.util.List;

public class VersionChangeRespData {
    private final List<Long> boIds = new ArrayList<>();
    private final List<Long> versionIds = new ArrayList<>();

    public List<Long> getBoIds() { return boIds; }
    public List<Long> getVersionIds() { return versionIds; }
}
