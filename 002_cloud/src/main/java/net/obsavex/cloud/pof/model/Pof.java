/*
 * Pairs a product name and fund code with optional stock information. getStockCode gives the stock
 * code from that information, or "" when no information was set.
 */
package net.obsavex.cloud.pof.model;

public class Pof {
    private String pofName;
    private String fundCode;
    private PofStockInfo info;

    public String getPofName() {
        return pofName;
    }

    public void setPofName(String pofName) {
        this.pofName = pofName;
    }

    public String getStockCode() {
        if(info!=null) {
            return info.getStockCode();
        }

        return "";
    }

    public String getFundCode() {

        return fundCode;
    }

    /**
     * The fund code and stock information are always set together; passing a null info makes
     * getStockCode return "".
     */
    public void setFundCode(String fundCode,PofStockInfo info) {
        this.fundCode = fundCode;
        this.info=info;
    }
}
