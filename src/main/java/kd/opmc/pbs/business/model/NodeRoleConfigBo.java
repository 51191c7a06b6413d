/*
 * Carries one role's edit permissions as nine nullable Boolean flags plus a rating string. The key
 * names match the JSON that NodeRoleBo.initRoleEditInfo builds, where isscoreconfig and
 * isgradecompute default to true, the other flags to false, and totalrating to A. Here every field
 * starts null until set, and toString prints them all.
 */
package kd.opmc.pbs.business.model;

import java.io.Serializable;

public class NodeRoleConfigBo implements Serializable {
    /**
     * An explicit value keeps the serialized form compatible across recompiles for as long as it
     * is left unchanged.
     */
    private static final long serialVersionUID = 1549635328845899672L;
    /**
     * 是否配置分数权限
     */
    private Boolean isscoreconfig;
    /**
     * 是否能降序分数
     */
    private Boolean isscoredesc;
    /**
     * 分数是否转下一节点
     */
    private Boolean isscorenext;
    /**
     * 等级是否能修改
     */
    private Boolean isgradeedit;
    /**
     * 是否自动计算等级
     */
    private Boolean isgradecompute;
    /**
     * 是否有人工调整等级
     */
    private Boolean isgradelevel;
    /**
     * 等级是否转下一节点
     */
    private Boolean isgradenext;
    /**
     * 是否有评语
     */
    private Boolean isevaluate;
    /**
     * 评语是否转下一节点
     */
    private Boolean isevaluatenext;
    /**
     * 绩效等级
     */
    private String totalrating;

    /**
     * Each getter returns a boxed Boolean that is null until set, so using it directly in a
     * condition throws a NullPointerException on unboxing.
     */
    public Boolean getIsscoreconfig() {
        return isscoreconfig;
    }

    /**
     * Setters store the value exactly as given, null included; no defaults are applied in this
     * class.
     */
    public void setIsscoreconfig(final Boolean isscoreconfig) {
        this.isscoreconfig = isscoreconfig;
    }

    public Boolean getIsscoredesc() {
        return isscoredesc;
    }

    public void setIsscoredesc(final Boolean isscoredesc) {
        this.isscoredesc = isscoredesc;
    }

    public Boolean getIsscorenext() {
        return isscorenext;
    }

    public void setIsscorenext(final Boolean isscorenext) {
        this.isscorenext = isscorenext;
    }

    public Boolean getIsgradeedit() {
        return isgradeedit;
    }

    public void setIsgradeedit(final Boolean isgradeedit) {
        this.isgradeedit = isgradeedit;
    }

    public Boolean getIsgradecompute() {
        return isgradecompute;
    }

    public void setIsgradecompute(final Boolean isgradecompute) {
        this.isgradecompute = isgradecompute;
    }

    public Boolean getIsgradelevel() {
        return isgradelevel;
    }

    public void setIsgradelevel(final Boolean isgradelevel) {
        this.isgradelevel = isgradelevel;
    }

    public Boolean getIsgradenext() {
        return isgradenext;
    }

    public void setIsgradenext(final Boolean isgradenext) {
        this.isgradenext = isgradenext;
    }

    public Boolean getIsevaluate() {
        return isevaluate;
    }

    public void setIsevaluate(final Boolean isevaluate) {
        this.isevaluate = isevaluate;
    }

    public Boolean getIsevaluatenext() {
        return isevaluatenext;
    }

    public void setIsevaluatenext(final Boolean isevaluatenext) {
        this.isevaluatenext = isevaluatenext;
    }

    /**
     * Plain string with no check on its value; initRoleEditInfo uses A as the default.
     */
    public String getTotalrating() {
        return totalrating;
    }

    public void setTotalrating(final String totalrating) {
        this.totalrating = totalrating;
    }

    /**
     * Prints NodeRoleConfigBo{field=value, ...} with booleans raw, totalrating in single quotes
     * and unset fields as null, for example NodeRoleConfigBo{isscoreconfig=true, ...,
     * totalrating='A'}.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("NodeRoleConfigBo{").append("isscoreconfig=").append(this.isscoreconfig)
                .append(", isscoredesc=")
                .append(this.isscoredesc)
                .append(", isscorenext=")
                .append(this.isscorenext)
                .append(", isgradeedit=")
                .append(this.isgradeedit)
                .append(", isgradecompute=")
                .append(this.isgradecompute)
                .append(", isgradelevel=")
                .append(this.isgradelevel)
                .append(", isgradenext=")
                .append(this.isgradenext)
                .append(", isevaluate=")
                .append(this.isevaluate)
                .append(", isevaluatenext=")
                .append(this.isevaluatenext)
                .append(", totalrating")
                .append("='").append(this.totalrating).append('\'')
                .append('}');
        return sb.toString();
    }
}
