package cn.valvoto.i3pongtester.model;

/**
 * A server's JSON reply, as far as UtilValidate reads it.
 */
public class HandleResult {
    /**
     * Kept as text. UtilValidateTest shows that a numeric 200 also counts as success.
     */
    private String errCode;

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }
}
