/*
 * Default terminology implementation that returns the source term unchanged, including a null
 * input.
 */
package kd.opmc.pbs.business.domain.common.service;

import kd.opmc.pbs.business.domain.common.ICustomTerminologyService;

/**
 * <p>术语标识</p>
 */
public class CustomTerminologyServiceImpl implements ICustomTerminologyService {

    @Override
    public String getCusTerminology(String srcTerm) {
        return srcTerm;
    }
}
