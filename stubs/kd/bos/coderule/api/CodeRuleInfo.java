/* Stand-in for the platform's CodeRuleInfo (the platform is not here): the code rule of one entity. */
package kd.bos.coderule.api;

public class CodeRuleInfo {
    private final String entity;

    public CodeRuleInfo(String entity) {
        this.entity = entity;
    }

    public String getEntity() {
        return entity;
    }
}
