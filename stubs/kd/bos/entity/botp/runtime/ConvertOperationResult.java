// Stand-in for the host platform's conversion result: the rule that made the target bills.
package kd.bos.entity.botp.runtime;

public class ConvertOperationResult {

    private final String ruleId;

    public ConvertOperationResult(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleId() {
        return ruleId;
    }
}
