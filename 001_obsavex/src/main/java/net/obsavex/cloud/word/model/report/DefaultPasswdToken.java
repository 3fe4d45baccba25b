/*
 * Implements PasswdToken by passing strings through AESUtil with the held password. It does so
 * only when pwdType is positive and pwd is non-empty; otherwise both methods return their input as
 * is. A leading '[' or '{' separates plaintext from ciphertext: only text with that lead is
 * encrypted, and only text without it is decrypted.
 */
package net.obsavex.cloud.word.model.report;

import javax.persistence.Transient;

import net.obsavex.cloud.word.util.AESUtil;

import org.springframework.util.StringUtils;

public class DefaultPasswdToken implements PasswdToken {
    
    private String pwd;
    private int pwdType;

    @Override
    @Transient
    public String encrypt(String data) {
        // A null or empty data string is returned as given, which also keeps the following
        // charAt(0) from being reached on it.
        if(getPwdType() > 0 && !StringUtils.isEmpty(getPwd())){
            if(StringUtils.isEmpty(data)){
                return data;
            }
            if(data.charAt(0) != '[' && data.charAt(0) != '{'){  //非json字符串不加密
                return data;
            }
            data = AESUtil.encrypt(data,getPwd());
        }
        return data;
    }

    @Override
    @Transient
    public String decrypt(String data) {
        // Example: with pwdType 1 and a password set, "{...}" comes back untouched, while any
        // other non-empty string goes to AESUtil.decrypt.
        if(getPwdType() > 0 && !StringUtils.isEmpty(getPwd())){
            if(StringUtils.isEmpty(data)){
                return data;
            }
            if(data.charAt(0) == '[' || data.charAt(0) == '{'){  //json字符串
                return data;
            }
            data = AESUtil.decrypt(data,getPwd());
        }
        return data;
    }

    @Override
    public int  getPwdType() {
        return this.pwdType;
    }

    @Override
    public String getPwd() {
        return this.pwd;
    }

    public void setPwd(String value){
        this.pwd = value;
    }
    
    public void setPwdType(int value){
        this.pwdType = value;
    }

}
