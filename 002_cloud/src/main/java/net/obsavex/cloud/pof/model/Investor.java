/*
 * Holds an investor's name, identity document, contacts, a secondary name and a comma-separated
 * list of product codes. getStockCodes uses a code-to-Pof map to turn that list into a
 * pipe-delimited string of stock codes.
 */
package net.obsavex.cloud.pof.model;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class Investor {

    public String investorName;
    public String idType;
    public String idCode;
    public String email;
    public String mobilePhone;
    public String secName;
    public String pofCodes;

    public String getPofCodes() {
        return pofCodes;
    }

    public void setPofCodes(String pofCodes) {
        this.pofCodes = pofCodes;
    }
    public String getInvestorName() {
        return investorName;
    }

    public void setInvestorName(String investorName) {
        this.investorName = investorName;
    }

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public String getSecName() {
        return secName;
    }

    public void setSecName(String secName) {
        this.secName = secName;
    }

    /**
     * Returns null when pofCodes is null and "" when no code yields a stock code; otherwise each
     * stock code is wrapped in pipes. For example, "A,B,C" with A giving "600001", B having no
     * stock info and C missing from the map gives "|600001|". The map must not be null when there
     * are codes.
     */
    public String getStockCodes(Map<String,Pof> map) {
        // StringUtils.split drops empty tokens, so "A,,B" yields only "A" and "B", and an empty
        // pofCodes yields no codes.
        String codes[]=StringUtils.split(pofCodes,",");
        if(codes==null){return null;}
        String rst="";
        for(String c:codes){
            Pof pof=map.get(c);
            if(pof!=null){
                String code=pof.getStockCode();
                if(!StringUtils.isEmpty(code)){
                    rst+="|"+code;
                }
            }
        }
        if(!StringUtils.isEmpty(rst)){
            rst=rst+"|";
        }
        return rst;
    }
}
