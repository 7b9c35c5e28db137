/*
 * Stand-in for the platform: the registered resource application: its address, app code, key
 * and target account.
 */
package kd.bos.open.res.model;

public class ThirdAppApplyDto {

    private String targeturl;
    private String thirdcode;
    private String publickey;
    private String targetaccountid;

    public String getTargeturl() {
        return targeturl;
    }

    public void setTargeturl(String targeturl) {
        this.targeturl = targeturl;
    }

    public String getThirdcode() {
        return thirdcode;
    }

    public void setThirdcode(String thirdcode) {
        this.thirdcode = thirdcode;
    }

    public String getPublickey() {
        return publickey;
    }

    public void setPublickey(String publickey) {
        this.publickey = publickey;
    }

    public String getTargetaccountid() {
        return targetaccountid;
    }

    public void setTargetaccountid(String targetaccountid) {
        this.targetaccountid = targetaccountid;
    }
}
